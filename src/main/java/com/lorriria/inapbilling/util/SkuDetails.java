/*
 * Built from one DETAILS_LIST entry by IabHelper.querySkuDetails, which stores it under its
 * productId.
 */
package com.lorriria.inapbilling.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the billing service lists them (one JSON object).
 */
public class SkuDetails {
    String m_Sku;
    String m_Price;
    String m_Json;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        m_Json = json;
        // A missing productId throws JSONException; a missing price gives an empty string.
        m_Sku = o.getString("productId");
        m_Price = o.optString("price");
    }

    public String getSku() { return m_Sku; }
    public String getPrice() { return m_Price; }

    @Override
    public String toString() {
        return "SkuDetails:" + m_Json;
    }
}
