/*
 * Parses the service's purchase JSON once, at construction, and keeps the raw string and the
 * signature for IabHelper.verify and the token for consuming.
 */
package com.lorriria.inapbilling.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it: its JSON data and the signature over that data.
 */
public class Purchase {
    String m_Sku;
    String m_DeveloperPayload;
    String m_Token;
    String m_OriginalJson;
    String m_Signature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        m_OriginalJson = jsonPurchaseInfo;
        m_Signature = signature;
        // productId is required, so JSON without it throws JSONException; the payload and the
        // token fall back to empty strings when absent.
        m_Sku = o.getString("productId");
        m_DeveloperPayload = o.optString("developerPayload");
        m_Token = o.optString("purchaseToken");
    }

    public String getSku() { return m_Sku; }
    public String getDeveloperPayload() { return m_DeveloperPayload; }

    @Override
    public String toString() {
        return "PurchaseInfo:" + m_OriginalJson;
    }
}
