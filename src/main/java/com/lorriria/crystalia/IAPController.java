/*
 * Bridges the native game code to Google Play in-app billing through a single IabHelper. setup
 * must run first, because it creates the helper and the private preferences store. Every public
 * entry point returns early, or reports failure to the native side, once onDestroy has cleared the
 * helper. Each operation is an asynchronous chain: a public method starts a query, purchase or
 * consume on the helper, and a listener field receives the outcome and sends a named JSON message
 * back through AndroidNDKHelper. The multiplicator product is kept for good and its ownership
 * cached in preferences, while every other registered product is consumed after purchase so it can
 * be bought again.
 */
package com.lorriria.crystalia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.easyndk.classes.AndroidNDKHelper;
import com.lorriria.inapbilling.util.IabHelper;
import com.lorriria.inapbilling.util.IabResult;
import com.lorriria.inapbilling.util.Inventory;
import com.lorriria.inapbilling.util.Purchase;
import com.lorriria.inapbilling.util.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IAPController {
    static final String TAG = "IAP CONTROLLER";
    static final String SKU_ANDROID_TEST_PURCHASED = "android.test.purchased";
    /**
     * Product that is never consumed; the same string is also the preferences key for its cached
     * ownership flag.
     */
    static final String SKU_MULTIPLICATOR = "com.lorriria.crystalia.iapmultiplicatorduplicator";

    /**
     * Created on the first getInstance call and never reset, not even by onDestroy, so the same
     * object serves every later activity.
     */
    private static IAPController instance = null;

    /**
     * Null before setup and after onDestroy; every listener checks it first because billing
     * callbacks can arrive after disposal.
     */
    private IabHelper m_Helper;
    private Activity m_Activity;

    /**
     * When true, buyProduct buys the reserved Android test product instead of the requested one,
     * and the consume listener reports m_CurIdentifier rather than the product actually bought.
     */
    boolean m_StaticTest = false;
    /**
     * Product the game asked for in the latest static-test purchase; it is read only while
     * m_StaticTest is true.
     */
    String m_CurIdentifier = SKU_ANDROID_TEST_PURCHASED;
    /**
     * Products registered by the native side; it is a plain list, so registering the same
     * identifier twice keeps both entries. requestProducts and consumePastPurchase both iterate
     * it.
     */
    List<String> m_SKU_Identifiers = new ArrayList<String>();

    private SharedPreferences m_IAPPreferences;
    private String m_IAPPreferencesName = "IAPController";

    /**
     * Request code for the purchase activity; MainActivity offers every activity result to this
     * class first.
     */
    public static int BUY_PRODUCT_REQ_CODE = 3001;

    public static IAPController getInstance()
    {
        if(instance == null){
            instance = new IAPController();
        }
        return instance;
    }

    /**
     * Protected so that code outside the package gets the object through getInstance.
     */
    protected IAPController() {

    }

    public boolean isStaticTest() {
        return m_StaticTest;
    }

    // Init billing
    public void setup(Activity activity)
    {
        // Order matters: the activity is needed for both the preferences and the helper, and the
        // helper must exist before startSetup is called on it.
        m_Activity = activity;
        m_IAPPreferences = m_Activity.getSharedPreferences(m_IAPPreferencesName, Context.MODE_PRIVATE);
        m_Helper = new IabHelper(m_Activity, m_Base64EncodedPublicKey);
        m_Helper.enableDebugLogging(false);

        // Start setup
        m_Helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result)
            {
                if (result.isSuccess() && m_Helper != null) {
                }
            }
        });
    }

    public void onDestroy(){
        // Clearing the field turns later public calls into no-ops and makes pending listeners bail
        // out.
        if (m_Helper != null) m_Helper.dispose();
        m_Helper = null;
    }

    /*********************************************************************
     *  activity callback
     *********************************************************************/

    public boolean resultFromIAPActivity(int requestCode, int resultCode, Intent data) {
        // Returns false after onDestroy, so MainActivity hands the result to its own handlers
        // instead.
        if (m_Helper == null) return false;
        return m_Helper.handleActivityResult(requestCode, resultCode, data);
    }

    /*********************************************************************
     *  helper
     *********************************************************************/

    void log(String message) {
        Log.i(TAG, message);
    }

    /*********************************************************************
     *  store
     *********************************************************************/

    /** Preferences **/
    // --------------------------------------
    // IAP Status
    public boolean isMultiplicatorStatus() {
        // Defaults to false when nothing was written yet; it is set by a purchase, a restore, or
        // updateMultiplicatorStatus from the native side.
        return m_IAPPreferences.getBoolean(SKU_MULTIPLICATOR,false);
    }
    public void setMultiplicatorStatus(boolean input){
        // apply writes to disk in the background, but later reads through the same preferences
        // already see the new value.
        m_IAPPreferences.edit().putBoolean(SKU_MULTIPLICATOR, input).apply();
    }

    /** Products **/
    // -----------------------------------------
    public void addSKUIdentifiers(String identifier) { m_SKU_Identifiers.add(identifier); }

    /*********************************************************************
     *  request products
     *********************************************************************/

    public void requestProducts()
    {
        if (m_Helper == null) return;
        // The true flag asks for product details as well as purchases; the listener needs those
        // details for prices.
        m_Helper.queryInventoryAsync(true, m_SKU_Identifiers, m_RequestProductsListener);
    }
    IabHelper.QueryInventoryFinishedListener m_RequestProductsListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            log("Query inventory finished. (Request Products)");

            if (m_Helper == null) {
                // Even on failure an empty object is sent as productsFetched, so the native side
                // always gets an answer.
                AndroidNDKHelper.SendMessageWithParameters("productsFetched", new JSONObject());
                return;
            }

            if (result.isFailure()) {
                log("Failed to request products: " + result);
                AndroidNDKHelper.SendMessageWithParameters("productsFetched", new JSONObject());
                return;
            }

            log("Query inventory was successful. (Request Products)");

            // Get price
            JSONObject productData = new JSONObject();
            try {
                // Products the store returned no details for are left out; with identifiers A and
                // B and only A known, the message is {"A":{"price":...}}.
                for (String identifier : m_SKU_Identifiers) {
                    JSONObject product = new JSONObject();
                    SkuDetails skuDetail = inventory.getSkuDetails(identifier);
                    if (skuDetail != null) {
                        product.put("price",skuDetail.getPrice());
                        productData.put(identifier,product);
                    }
                }
            }catch (JSONException e) { }

            // Send message back
            AndroidNDKHelper.SendMessageWithParameters("productsFetched", productData);
        }
    };

    /*********************************************************************
     *  consume past purchase - transaction block
     *********************************************************************/

    public void consumePastPurchase()
    {
        if (m_Helper == null) return;
        m_Helper.queryInventoryAsync(m_QueryPastPurchaseListener);
    }

    IabHelper.QueryInventoryFinishedListener m_QueryPastPurchaseListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            log("Query inventory finished. (Consume Past Purchase)");

            if (m_Helper == null) return;

            if (result.isFailure()) {
                log("Failed to query past purchase: " + result);
                return;
            }

            log("Query inventory was successful. (Consume Past Purchase)");

            // consume past purchase
            List<Purchase> consumablePurchases = new ArrayList<Purchase>();
            for (String identifier : m_SKU_Identifiers) {

                // Skipping the multiplicator keeps a permanent purchase from ever being consumed
                // here.
                if (identifier.equals(SKU_MULTIPLICATOR)) continue;

                Purchase purchase = inventory.getPurchase(identifier);
                boolean purchased = inventory.hasPurchase(identifier);
                // Because of short-circuit evaluation, verifyDeveloperPayload runs only when a
                // purchase exists.
                if (purchased && verifyDeveloperPayload(purchase)) {
                    consumablePurchases.add(purchase);
                }
            }

            // check static test
            if (m_StaticTest && inventory.hasPurchase(SKU_ANDROID_TEST_PURCHASED)) {
                consumablePurchases.add(inventory.getPurchase(SKU_ANDROID_TEST_PURCHASED));
            }

            // consume
            if (!consumablePurchases.isEmpty()) {
                m_Helper.consumeAsync(consumablePurchases, m_ConsumePastPurchaseListener);
            }
        }
    };

    IabHelper.OnConsumeMultiFinishedListener m_ConsumePastPurchaseListener = new IabHelper.OnConsumeMultiFinishedListener() {
        @Override
        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
            log("Consume Purchases finished. (Consume Past Purchase)");

            if (m_Helper == null) return;

            // A single failed consume ends the listener, so pastPurchaseConsumed is not sent even
            // for items that did succeed.
            for (IabResult result : results ) {
                if (result.isFailure()) {
                    // Handle failure
                    log("Failed to consume past purchase: " + result);
                    return;
                }
            }

            log("Consume Purchases was successful. (Consume Past Purchase)");


            // Collect items
            List<String> identifiers = new ArrayList<String>();
            // Reports every purchase handed to the listener, including the test product in
            // static-test mode.
            for (Purchase item : purchases) {
                identifiers.add(item.getSku());
            }


            // report consumed items
            pastPurchaseConsumed(identifiers);
        }
    };

    /*********************************************************************
     *  Buy Product
     *********************************************************************/

    public void buyProduct(String identifier)
    {
        // Every purchase is started with an empty developer payload.
        String payload = "";

        if (m_Helper == null) return;

        // In static-test mode the requested identifier is remembered here, since the purchase that
        // comes back carries the test product's SKU.
        if (m_StaticTest) {
            m_CurIdentifier = identifier;
            m_Helper.launchPurchaseFlow(m_Activity, SKU_ANDROID_TEST_PURCHASED, BUY_PRODUCT_REQ_CODE, m_PurchaseFinishedListener, payload);
        }
        else {
            m_Helper.launchPurchaseFlow(m_Activity, identifier, BUY_PRODUCT_REQ_CODE, m_PurchaseFinishedListener, payload);
        }

    }

    IabHelper.OnIabPurchaseFinishedListener m_PurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            log("Purchase finished: " + result + ", purchase: " + purchase);

            if (m_Helper == null)  {
                purchaseFailed();
                return;
            }

            if (result.isFailure()) {
                log("Error purchasing: " + result);
                purchaseFailed();
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                log("Error purchasing. Authenticity verification failed.");
                purchaseFailed();
                return;
            }

            log("Purchase successful.");

            // The multiplicator is not consumed: its flag is cached and success is reported at
            // once.
            if (purchase.getSku().equals(SKU_MULTIPLICATOR)) {
                log(purchase.getSku() + " is active");

                // set status
                setMultiplicatorStatus(true);
                purchaseSuccessful(SKU_MULTIPLICATOR);
            }
            else {
                log(purchase.getSku() + " is purchased. Starting consumption.");
                // Any other product is reported only after consumption succeeds, in
                // m_ConsumeFinishedListener.
                m_Helper.consumeAsync(purchase, m_ConsumeFinishedListener);
            }
        }
    };

    IabHelper.OnConsumeFinishedListener m_ConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result)
        {
            log("Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (m_Helper == null) return;

            if (result.isSuccess()) {
                // successfully consumed, so we report the purchased item
                log("Consumption successful. Provisioning.");

                //
                // check static test
                //
                if (m_StaticTest){

                    // set multiplicator status
                    if (m_CurIdentifier.equals(SKU_MULTIPLICATOR)){

                        log(purchase.getSku() + " is active");

                        // set status
                        setMultiplicatorStatus(true);
                    }

                    // Reports the product the game asked for, not the test SKU actually bought,
                    // and returns before the end-of-flow log.
                    purchaseSuccessful(m_CurIdentifier);
                    return;
                }
                purchaseSuccessful(purchase.getSku());
            }
            else {
                // A failed consume only logs; no message is sent to the native side.
                log("Error while consuming: " + result);
            }
            log("End consumption flow.");
        }
    };

    /*********************************************************************
     *  Restore Completed Transactions
     *********************************************************************/

    public void restorePurchase()
    {
        if (m_Helper == null) return;

        // if not bought try to restore via google
        if (!isMultiplicatorStatus()) {
            m_Helper.queryInventoryAsync(m_RestorePurchaseListener);
        }
        else {
            purchaseSuccessful("default");
        }
    }

    IabHelper.QueryInventoryFinishedListener m_RestorePurchaseListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            log("Query inventory finished.");

            if (m_Helper == null) {
                purchaseFailed();
                return;
            }

            if (result.isFailure()) {
                log("Failed to query inventory: " + result);
                purchaseFailed();
                return;
            }

            // has multiplicator
            Purchase multiplicatorPurchase = inventory.getPurchase(SKU_MULTIPLICATOR);
            // hasPurchase is evaluated first, so verifyDeveloperPayload is skipped when no
            // purchase exists.
            boolean purchased = inventory.hasPurchase(SKU_MULTIPLICATOR) && verifyDeveloperPayload(multiplicatorPurchase);


            // check if bought
            if (!purchased) {
                purchaseFailed();
                return;
            }

            log(SKU_MULTIPLICATOR + " is active");
            // Caching ownership here lets the next restorePurchase answer without a store query.
            setMultiplicatorStatus(true);

            purchaseSuccessful(SKU_MULTIPLICATOR);
        }
    };

    /*********************************************************************
     *  AndroidNDKHelper Communication
     *********************************************************************/

    void pastPurchaseConsumed(List<String> identifiers) {
        // Builds {"identifiers":[...]}; for consumed products a and b the message is
        // {"identifiers":["a","b"]}.
        JSONObject jsonData = new JSONObject();

        JSONArray  jsonArray = new JSONArray();
        for (String identifier: identifiers) {
            jsonArray.put(identifier);
        }

        try {
            jsonData.put("identifiers",jsonArray);
        } catch (JSONException e) { }

        AndroidNDKHelper.SendMessageWithParameters("pastPurchaseConsumed", jsonData);
    }

    /**
     * Sends {"identifier":id} as productPurchased, for new purchases and restores alike.
     */
    void purchaseSuccessful(String identifier) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("identifier", identifier);
        } catch (JSONException e) { }

        AndroidNDKHelper.SendMessageWithParameters("productPurchased", jsonData);
    }

    void purchaseFailed() {
        // The message carries no reason for the failure; its only field is the fixed status
        // string.
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("status", "OK");
        } catch (JSONException e) { }

        AndroidNDKHelper.SendMessageWithParameters("productPurchaseFailed", jsonData);
    }

    /*********************************************************************
     *  verify
     *********************************************************************/

    boolean verifyDeveloperPayload(Purchase p) {
        p.getDeveloperPayload();

        // we are not checking any payload to this moment
        return true;
    }

    /*********************************************************************
     *  inapp billing
     *********************************************************************/

    private String m_Base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
}
