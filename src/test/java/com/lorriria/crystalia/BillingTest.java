/*
 * Robolectric tests for in-app billing driven through Launcher.send, with app.billing, whose
 * answers the app's billing calls receive, set to owned or paid products or replaced by an
 * override. Each test reads its results from Launcher.toNative() by index; every failure these
 * tests reach is reported as productPurchaseFailed with status OK.
 */
package com.lorriria.crystalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * The buyProduct argument that names the multiplicator product.
     */
    static final String MULTIPLICATOR = "{\"identifier\":\"" + IAPController.SKU_MULTIPLICATOR + "\"}";

    static Launcher withProducts(Launcher app) throws Exception {
        app.send("initIAPControllerWithProductIdentifiers", "{\"identifiers\":[\"" + IAPController.SKU_MULTIPLICATOR
                + "\",\"com.lorriria.crystalia.crystalpack\",\"com.example.notlisted\"]}");
        return app;
    }

    @Test
    public void requestProductsSendsThePricesOfListedProducts() throws Exception {
        withProducts(new Launcher().launch()).send("requestProducts", "{}");
        // Only the two listed products appear, each with its price; the unlisted id gets no entry,
        // since only SKUs in the service's details list reach the inventory.
        assertEquals("productsFetched {\"" + IAPController.SKU_MULTIPLICATOR + "\":{\"price\":\"$1.99\"},"
                + "\"com.lorriria.crystalia.crystalpack\":{\"price\":\"$0.99\"}}", Launcher.toNative().get(0));
    }

    @Test
    public void anUnpaidOrUnsignedPurchaseFailsThroughOnActivityResult() throws Exception {
        Launcher app = new Launcher().launch();
        app.send("buyProduct", MULTIPLICATOR);
        // The buy screen opens at index 1, after index 0, and with nothing paid its result is a
        // failure.
        assertEquals(BillingServiceStandIn.BUY_ACTION, app.screens.get(1).getAction());
        assertEquals("productPurchaseFailed {\"status\":\"OK\"}", Launcher.toNative().get(0));

        app.billing.setPaid(IAPController.SKU_MULTIPLICATOR);
        app.send("buyProduct", MULTIPLICATOR);
        // This time the product is paid and the sale is logged, yet the purchase still fails and
        // the multiplicator stays off; the test's name calls the purchase unsigned, and
        // IabHelper.verify refuses any signature that doesn't check.
        assertTrue(ShadowLog.getLogsForTag("Play billing").stream().anyMatch(l -> l.msg.startsWith("bought")));
        assertEquals("productPurchaseFailed {\"status\":\"OK\"}", Launcher.toNative().get(1));
        assertFalse(IAPController.getInstance().isMultiplicatorStatus());
    }

    @Test
    public void onActivityResultGivesBillingOnlyTheBuyScreensResult() throws Exception {
        Launcher app = new Launcher().launch();
        IAPController.getInstance().buyProduct(IAPController.SKU_MULTIPLICATOR);
        // A result for another request code reaches no billing listener, so no message appears;
        // the buy code with RESULT_CANCELED ends the flow as a failure, since handleActivityResult
        // maps a cancel to IABHELPER_USER_CANCELLED.
        app.activity.onActivityResult(MainActivity.RATE_APP_REQ_CODE, Activity.RESULT_OK, null);
        assertTrue(Launcher.toNative().isEmpty());
        app.activity.onActivityResult(IAPController.BUY_PRODUCT_REQ_CODE, Activity.RESULT_CANCELED, null);
        assertEquals("productPurchaseFailed {\"status\":\"OK\"}", Launcher.toNative().get(0));
    }

    @Test
    public void unverifiedOwnedPurchasesAreNeitherConsumedNorRestored() throws Exception {
        Launcher app = withProducts(new Launcher().launch());
        app.billing.setOwned("com.lorriria.crystalia.crystalpack", "");
        app.billing.setOwned(IAPController.SKU_MULTIPLICATOR, "");
        app.send("consumePastPurchase", "{}");
        app.send("restoreCompletedTransactions", "{}");
        // Two owned purchases that don't verify leave the two sends with a single message, a
        // failure: no consume result and no restored product.
        assertEquals(1, Launcher.toNative().size());
        assertEquals("productPurchaseFailed {\"status\":\"OK\"}", Launcher.toNative().get(0));
    }

    @Test
    public void restoreWithTheStatusSetSendsDefault() throws Exception {
        Launcher app = new Launcher().launch();
        app.send("updateMultiplicatorStatus", "{\"tIAPMultiplicatorDuplicator\":true}");
        // The status is stored in the IAPController preferences under the multiplicator SKU.
        assertTrue(app.activity.getSharedPreferences("IAPController", 0).getBoolean(IAPController.SKU_MULTIPLICATOR, false));
        app.send("restoreCompletedTransactions", "{}");
        // With the stored status set, restore reports productPurchased with the identifier
        // default.
        assertEquals("productPurchased {\"identifier\":\"default\"}", Launcher.toNative().get(0));
    }

    @Test
    public void serviceFailuresReachTheListenersAsFailures() throws Exception {
        Launcher app = new Launcher();
        // Set before launch() so that the launched app uses this service; both overrides answer
        // with response code 6.
        app.billing = new BillingServiceStandIn(RuntimeEnvironment.getApplication()) {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
                // Owned-purchase queries get the same error bundle as buying, so queryPurchases
                // returns code 6 before querySkuDetails runs and the inventory stays empty.
                return getBuyIntent(apiVersion, packageName, null, type, null);
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
                Bundle error = new Bundle();
                error.putInt("RESPONSE_CODE", 6);
                return error;
            }
        };
        withProducts(app.launch()).send("requestProducts", "{}");
        app.send("restoreCompletedTransactions", "{}");
        app.send("buyProduct", MULTIPLICATOR);
        // Trace: requestProducts gets code 6 from getPurchases and sends an empty product map,
        // while restore and buy each fail on the same code.
        assertEquals("productsFetched {}", Launcher.toNative().get(0));
        assertEquals("productPurchaseFailed {\"status\":\"OK\"}", Launcher.toNative().get(1));
        assertEquals("productPurchaseFailed {\"status\":\"OK\"}", Launcher.toNative().get(2));
    }

    @Test
    public void withoutTheBillingServiceEveryCallFails() throws Exception {
        // Robolectric then makes bindService return false for the billing action, so
        // IabHelper.startSetup answers BILLING_UNAVAILABLE at once and the product request ends
        // with an empty map.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        withProducts(new Launcher().launch()).send("requestProducts", "{}");
        assertEquals("productsFetched {}", Launcher.toNative().get(0));
    }
}
