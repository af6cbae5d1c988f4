// Stand-in for Google Play's in-app billing service (v3), which is not rebuilt. It answers unpaid:
// products come from products.json beside it, nothing is owned and the buy screen comes back
// cancelled. Only a test's own call to setPaid or setOwned makes a purchase paid or owned, and it
// signs none. The host binds it as Play's service and hands the buy screen to answer().
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
    public static final String BUY_ACTION = "com.android.vending.billing.PURCHASE";
    static final String TAG = "Play billing";
    static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ITEM_NOT_OWNED = 8;

    private final Context context;
    private final JSONArray products;
    private final Set<String> paid = new HashSet<String>();
    private final Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>(); // by token

    public BillingServiceStandIn(Context context) throws IOException, JSONException {
        this.context = context;
        try (InputStream in = BillingServiceStandIn.class.getResourceAsStream("products.json")) {
            products = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    public void setPaid(String sku) {
        paid.add(sku);
    }

    public String setOwned(String sku, String developerPayload) {
        String token = "token-" + (owned.size() + 1) + "-" + sku;
        JSONObject data = new JSONObject();
        try {
            data.put("orderId", "order-" + token).put("packageName", context.getPackageName())
                    .put("productId", sku).put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0).put("developerPayload", developerPayload).put("purchaseToken", token);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        owned.put(token, data);
        return data.toString();
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only "inapp" is accepted here, whereas Play's v3 service can also answer OK for "subs".
        return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> ids = skusBundle.getStringArrayList("ITEM_ID_LIST");
        ArrayList<String> details = new ArrayList<String>();
        for (String id : ids) {
            JSONObject product = product(id);
            if (product != null) details.add(product.toString());
        }
        Bundle response = response(OK);
        response.putStringArrayList("DETAILS_LIST", details);
        return response;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // An item that is already owned is not rejected here; Play answers ITEM_ALREADY_OWNED (7)
        // in that case.
        if (product(sku) == null) return response(ITEM_UNAVAILABLE);
        Intent buyScreen = new Intent(BUY_ACTION).putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        Bundle response = response(OK);
        response.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buyScreen, PendingIntent.FLAG_IMMUTABLE));
        return response;
    }

    // The buy screen's result: cancelled unless a test set the product as paid.
    public ActivityResult answer(Intent buyScreen) {
        String sku = buyScreen.getStringExtra("sku");
        if (!paid.remove(sku)) {
            Log.i(TAG, "buy screen cancelled: " + sku);
            return new ActivityResult(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", USER_CANCELED));
        }
        Log.i(TAG, "bought: " + sku);
        return new ActivityResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", OK)
                .putExtra("INAPP_PURCHASE_DATA", setOwned(sku, buyScreen.getStringExtra("developerPayload")))
                .putExtra("INAPP_DATA_SIGNATURE", ""));
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (JSONObject purchase : owned.values()) {
            skus.add(purchase.optString("productId"));
            data.add(purchase.toString());
            signatures.add("");
        }
        Bundle response = response(OK);
        response.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return response;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }

    private JSONObject product(String sku) {
        for (int i = 0; i < products.length(); i++) {
            if (products.optJSONObject(i).optString("productId").equals(sku)) return products.optJSONObject(i);
        }
        return null;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
