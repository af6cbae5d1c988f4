// Stand-in for the Chartboost ad SDK, an ad service that is not rebuilt. It does the work locally
// and at once, inside the call: no network. Loads need a started session (onStart to onStop).
// The other lifecycle calls and the display settings have nothing to act on here.
package com.chartboost.sdk;

import android.app.Activity;
import android.util.Log;

import com.chartboost.sdk.Model.CBError;

import java.util.HashSet;
import java.util.Set;

public class Chartboost {
    static final String TAG = "Chartboost";
    static final String MORE_APPS = "more apps";

    private static ChartboostDelegate delegate = new ChartboostDelegate() {};
    private static boolean sessionStarted = false;
    private static String onScreen = null;
    private static final Set<String> cached = new HashSet<String>();

    /**
     * appSignature is ignored here, while the SDK sends it with appId to identify the app.
     */
    public static void startWithAppId(Activity activity, String appId, String appSignature) {
        Log.i(TAG, "app " + appId);
        sessionStarted = false;
        onScreen = null;
        cached.clear();
    }

    public static void onCreate(Activity activity) { }
    public static void onResume(Activity activity) { }
    public static void onPause(Activity activity) { }
    public static void onDestroy(Activity activity) { }

    public static void onStart(Activity activity) {
        sessionStarted = true;
        Log.i(TAG, "session started");
    }

    public static void onStop(Activity activity) {
        sessionStarted = false;
        Log.i(TAG, "session ended");
    }

    public static void setDelegate(ChartboostDelegate chartboostDelegate) { delegate = chartboostDelegate; }

    public static void setImpressionsUseActivities(boolean value) { }
    public static void setShouldRequestInterstitialsInFirstSession(boolean value) { }
    public static void setShouldDisplayLoadingViewForMoreApps(boolean value) { }
    public static void setShouldPrefetchVideoContent(boolean value) { }
    public static void setShouldPauseClickForConfirmation(boolean value) { }

    public static void cacheInterstitial(String location) {
        if (!sessionStarted) {
            Log.i(TAG, "interstitial not loaded, no session: " + location);
            delegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.SESSION_NOT_STARTED);
            return;
        }
        cached.add(location);
        Log.i(TAG, "interstitial cached: " + location);
        delegate.didCacheInterstitial(location);
    }

    public static boolean hasInterstitial(String location) {
        return cached.contains(location);
    }

    public static void showInterstitial(String location) {
        if (cached.remove(location)) {
            onScreen = location;
            Log.i(TAG, "interstitial on screen: " + location);
        }
    }

    public static void showMoreApps(String location) {
        if (!sessionStarted) {
            Log.i(TAG, "more apps not loaded, no session");
            delegate.didFailToLoadMoreApps(location, CBError.CBImpressionError.SESSION_NOT_STARTED);
            return;
        }
        delegate.didCacheMoreApps(location);
        onScreen = MORE_APPS;
        Log.i(TAG, "more apps page on screen");
    }

    // Closes what is on screen; false when nothing is.
    public static boolean onBackPressed() {
        if (onScreen == null) return false;
        String closed = onScreen;
        onScreen = null;
        Log.i(TAG, "closed: " + closed);
        if (!closed.equals(MORE_APPS)) delegate.didDismissInterstitial(closed);
        return true;
    }
}
