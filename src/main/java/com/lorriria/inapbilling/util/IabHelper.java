/*
 * Binds the billing service, reports its isBillingSupported answer to the setup listener and then
 * serves every other call through m_Service. Each call checks m_Service and answers
 * IABHELPER_NOT_SET_UP while it is null. A purchase spans two calls: launchPurchaseFlow stores the
 * request code and the listener, and handleActivityResult, fed by the host activity's
 * onActivityResult, takes them back and clears the listener so that a result is answered once.
 * Inventory queries and consumes are posted to the main-thread handler and call the service from
 * there; dispose unbinds and drops the service and any pending purchase listener.
 */
package com.lorriria.inapbilling.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (API version 3): binds it, queries products and
 * purchases, starts the buy screen and consumes purchases. Every purchase, bought or owned, is
 * verified against the app's public key (an X.509 RSA key in base64, SHA1withRSA); one that fails
 * is refused. The async calls answer their listeners on the main thread.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * Negative codes mark failures raised on this side, such as a remote exception, unreadable
     * data or a refused signature, as opposed to an answer from the service.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_NOT_SET_UP = -1007;

    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String RESPONSE_CODE = "RESPONSE_CODE";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    String TAG = "IabHelper";
    boolean m_DebugLog = false;

    Context m_Context;
    String m_Base64PublicKey;
    /**
     * Bound to the main looper, so work posted by the async methods runs on the main thread
     * whatever thread calls them; the blocking service calls inside that work run there too.
     */
    Handler m_Handler = new Handler(Looper.getMainLooper());
    /**
     * Null until onServiceConnected, and null again after a disconnect or dispose; the methods
     * below check it so they report notSetUp instead of throwing.
     */
    IInAppBillingService m_Service;
    /**
     * Kept so that dispose can unbind; it is null when binding failed or after dispose, which
     * makes dispose skip unbindService.
     */
    ServiceConnection m_ServiceConnection;

    // The purchase flow under way, answered through handleActivityResult.
    int m_PurchaseRequestCode;
    /**
     * Non-null only while a buy screen is open; handleActivityResult checks it as well as the
     * code, so a result that arrives with no flow under way is passed over.
     */
    OnIabPurchaseFinishedListener m_PurchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        // The application context outlives any one activity, so the binding and the package name
        // don't depend on the caller's activity staying alive.
        m_Context = context.getApplicationContext();
        m_Base64PublicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        m_DebugLog = enable;
    }

    void logDebug(String message) {
        if (m_DebugLog) Log.d(TAG, message);
    }

    /*********************************************************************
     *  setup
     *********************************************************************/

    public void startSetup(final OnIabSetupFinishedListener listener) {
        // On a successful bind the listener is answered only from onServiceConnected, so it hears
        // nothing until the service actually connects.
        m_ServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                m_Service = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    // The service's answer goes to the listener unchanged, and m_Service stays set
                    // whatever that answer is.
                    response = m_Service.isBillingSupported(API_VERSION, m_Context.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                logDebug("Billing supported: " + response);
                listener.onIabSetupFinished(new IabResult(response, "Setup finished."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Dropping the service makes later calls fail with IABHELPER_NOT_SET_UP until the
                // system connects it again through onServiceConnected, which would call the setup
                // listener once more.
                m_Service = null;
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // The explicit package limits the bind to the Play Store app's billing service; newer
        // Android versions refuse to bind a service by its action alone.
        serviceIntent.setPackage("com.android.vending");
        // A false return means nothing will connect, so the listener is answered at once with
        // BILLING_UNAVAILABLE and the connection is dropped so that dispose won't unbind it.
        if (!m_Context.bindService(serviceIntent, m_ServiceConnection, Context.BIND_AUTO_CREATE)) {
            m_ServiceConnection = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    static IabResult notSetUp() {
        return new IabResult(IABHELPER_NOT_SET_UP, "Billing is not set up.");
    }

    public void dispose() {
        // A second call finds the connection null and only clears the fields again.
        if (m_ServiceConnection != null) m_Context.unbindService(m_ServiceConnection);
        m_ServiceConnection = null;
        m_Service = null;
        m_PurchaseListener = null;
    }

    /*********************************************************************
     *  purchase
     *********************************************************************/

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        // Fails through the listener with a null purchase, rather than throwing, when setup hasn't
        // connected.
        if (m_Service == null) {
            listener.onIabPurchaseFinished(notSetUp(), null);
            return;
        }
        IabResult failure;
        try {
            // extraData is the developer payload; it comes back in the purchase JSON and can be
            // read through Purchase.getDeveloperPayload.
            Bundle buyIntentBundle = m_Service.getBuyIntent(API_VERSION, m_Context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent buyIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // Stored before the screen starts, because its result can only arrive after this
                // method has returned.
                m_PurchaseRequestCode = requestCode;
                m_PurchaseListener = listener;
                // The empty Intent and the zero flags change nothing in the buy intent; the result
                // comes to the activity's onActivityResult under requestCode.
                activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            failure = new IabResult(response, "Unable to buy item " + sku + ".");
        } catch (IntentSender.SendIntentException e) {
            // The screen never opened, so the stored listener is cleared and answered below
            // instead of through handleActivityResult.
            m_PurchaseListener = null;
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send the buy intent.");
        } catch (RemoteException e) {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting the purchase flow.");
        }
        listener.onIabPurchaseFinished(failure, null);
    }

    // Takes the result of the buy screen started by launchPurchaseFlow; false for any other.
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Callers can pass every result here and act on a false return; a matching code with no
        // stored listener, as after dispose or a second delivery, also gives false.
        if (requestCode != m_PurchaseRequestCode || m_PurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = m_PurchaseListener;
        // Cleared before the listener is called, so a repeated result for the same code is
        // ignored.
        m_PurchaseListener = null;

        IabResult result;
        Purchase purchase = null;
        // A missing RESPONSE_CODE extra, or missing data altogether, counts as 0, which leaves
        // resultCode to decide. For example, RESULT_OK with null data takes the first branch and
        // ends as IABHELPER_BAD_RESPONSE.
        int response = data == null ? BILLING_RESPONSE_RESULT_OK : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
            try {
                // A missing data string or signature reuses the JSON-error branch and gives the
                // same IABHELPER_BAD_RESPONSE as unparsable JSON.
                if (purchaseData == null || signature == null) throw new JSONException("no purchase data");
                purchase = new Purchase(purchaseData, signature);
                // A purchase that fails verification is still passed to the listener, together
                // with the failure result.
                result = verify(purchase) ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful.")
                        : new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for " + purchase.getSku() + ".");
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to read the purchase data.");
            }
        } else if (resultCode == Activity.RESULT_OK) {
            // RESULT_OK with a nonzero service code passes that code on; a 7 from the service, for
            // instance, reaches the listener as a failure with response 7.
            result = new IabResult(response, "Problem purchasing item.");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User cancelled.");
        } else {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /*********************************************************************
     *  inventory
     *********************************************************************/

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        // Queries owned purchases only, with no product details.
        queryInventoryAsync(false, null, listener);
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        // Posted rather than run inline, so the listener is always answered in a later main-thread
        // turn, even when the caller is already on the main thread.
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                // The inventory reaches the listener even on failure, holding whatever was filled
                // in before the failing step.
                Inventory inventory = new Inventory();
                IabResult result;
                try {
                    result = queryPurchases(inventory);
                    // Details are fetched only after the purchase query succeeds, because the SKU
                    // list starts from the owned purchases.
                    if (result.isSuccess() && querySkuDetails) result = querySkuDetails(inventory, moreSkus);
                } catch (RemoteException e) {
                    // The checked exceptions from either query become results here, so they still
                    // reach the listener.
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing the inventory.");
                }
                listener.onQueryInventoryFinished(result, inventory);
            }
        });
    }

    IabResult queryPurchases(Inventory inventory) throws RemoteException, JSONException {
        if (m_Service == null) return notSetUp();
        Bundle owned = m_Service.getPurchases(API_VERSION, m_Context.getPackageName(), ITEM_TYPE_INAPP, null);
        int response = owned.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) return new IabResult(response, "Error querying owned items.");
        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        // The two lists are read in step by index: the i-th signature belongs to the i-th data
        // string.
        if (data == null || signatures == null) return new IabResult(IABHELPER_BAD_RESPONSE, "Owned items missing.");
        for (int i = 0; i < data.size(); i++) {
            Purchase purchase = new Purchase(data.get(i), signatures.get(i));
            // A purchase that fails verification is skipped, so hasPurchase stays false for it; a
            // later purchase with the same SKU replaces an earlier one in the map.
            if (verify(purchase)) inventory.m_PurchaseMap.put(purchase.getSku(), purchase);
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    IabResult querySkuDetails(Inventory inventory, List<String> moreSkus) throws RemoteException, JSONException {
        // Owned SKUs come first, then the entries of moreSkus not already listed; owned [a] with
        // moreSkus [a, b] queries [a, b].
        ArrayList<String> skus = new ArrayList<String>(inventory.m_PurchaseMap.keySet());
        if (moreSkus != null) {
            for (String sku : moreSkus) if (!skus.contains(sku)) skus.add(sku);
        }
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skus);
        Bundle details = m_Service.getSkuDetails(API_VERSION, m_Context.getPackageName(), ITEM_TYPE_INAPP, query);
        int response = details.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) return new IabResult(response, "Error querying product details.");
        ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
        if (list == null) return new IabResult(IABHELPER_BAD_RESPONSE, "Product details missing.");
        // Only SKUs named in the answer get an entry, so getSkuDetails returns null for the rest.
        for (String json : list) {
            SkuDetails skuDetails = new SkuDetails(json);
            inventory.m_SkuMap.put(skuDetails.getSku(), skuDetails);
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /*********************************************************************
     *  consume
     *********************************************************************/

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        // The single-purchase form is wrapped in a one-element list so the shared runner can
        // answer the single listener with the first, and only, purchase and result.
        consumeAsync(Collections.singletonList(purchase), listener, null);
    }

    public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
        consumeAsync(purchases, null, listener);
    }

    /**
     * The public forms each pass exactly one non-null listener; the results line up with the
     * purchases by index.
     */
    void consumeAsync(final List<Purchase> purchases, final OnConsumeFinishedListener singleListener,
                      final OnConsumeMultiFinishedListener multiListener) {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                List<IabResult> results = new ArrayList<IabResult>();
                // Each consume runs even after an earlier one fails, so one failure doesn't stop
                // the rest.
                for (Purchase purchase : purchases) results.add(consume(purchase));
                if (singleListener != null) singleListener.onConsumeFinished(purchases.get(0), results.get(0));
                if (multiListener != null) multiListener.onConsumeMultiFinished(purchases, results);
            }
        });
    }

    /**
     * Returns a result instead of throwing, so consumeAsync collects one result per purchase.
     */
    IabResult consume(Purchase purchase) {
        if (m_Service == null) return notSetUp();
        try {
            // The purchase token names what to consume; a purchase parsed without one carries an
            // empty token, from optString.
            int response = m_Service.consumePurchase(API_VERSION, m_Context.getPackageName(), purchase.m_Token);
            return new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Consumed " : "Error consuming ") + purchase.getSku() + ".");
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku() + ".");
        }
    }

    /*********************************************************************
     *  verify
     *********************************************************************/

    // True only when the signature over the purchase data verifies against the app's key; a key
    // or signature that can't be read refuses the purchase.
    boolean verify(Purchase purchase) {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(m_Base64PublicKey, Base64.DEFAULT))));
            // The signature covers the exact JSON string the service sent, which is why Purchase
            // keeps m_OriginalJson instead of rebuilding it from the parsed object.
            signature.update(purchase.m_OriginalJson.getBytes());
            if (signature.verify(Base64.decode(purchase.m_Signature, Base64.DEFAULT))) return true;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            logDebug("Purchase not verified: " + e);
        }
        // Reached both on a failed check and on any caught exception, so every refusal is logged
        // as a warning, whether or not debug logging is on.
        Log.w(TAG, "Purchase refused, signature verification failed: " + purchase.getSku());
        return false;
    }
}
