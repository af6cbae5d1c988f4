/*
 * IabHelper's package-private queries write straight into the two maps, and callers read them by
 * product id through the getters, which return null for an id that isn't present.
 */
package com.lorriria.inapbilling.util;

import java.util.HashMap;
import java.util.Map;

/**
 * What an inventory query found: product details and owned purchases, by product id.
 */
public class Inventory {
    Map<String, SkuDetails> m_SkuMap = new HashMap<String, SkuDetails>();
    Map<String, Purchase> m_PurchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) { return m_SkuMap.get(sku); }
    public Purchase getPurchase(String sku) { return m_PurchaseMap.get(sku); }
    public boolean hasPurchase(String sku) { return m_PurchaseMap.containsKey(sku); }
}
