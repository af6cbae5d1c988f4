// Stand-in for the Chartboost ad SDK, an ad service that is not rebuilt. It does the work locally
// and at once, inside the call: no network. Loads need a started session (onStart to onStop).
package com.chartboost.sdk;

import android.app.Activity;
import android.util.Log;

import com.chartboost.sdk.Model.CBError;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Chartboost {
    static final String TAG = "Chartboost";
    static final String MORE_APPS = "more apps";

    private static ChartboostDelegate delegate = new ChartboostDelegate() {};
    private static boolean sessionStarted = false;
    private static String activityState = "";
    private static String onScreen = null;
    private static final Set<String> cached = new HashSet<String>();
    private static final Map<String, Boolean> settings = new HashMap<String, Boolean>();

    public static void startWithAppId(Activity activity, String appId, String appSignature) {
        Log.i(TAG, "app " + appId);
        sessionStarted = false;
        onScreen = null;
        cached.clear();
    }

    public static void onCreate(Activity activity) { activityState = "created"; }
    public static void onResume(Activity activity) { activityState = "resumed"; }
    public static void onPause(Activity activity) { activityState = "paused"; }
    public static void onDestroy(Activity activity) { activityState = "destroyed"; }

    public static void onStart(Activity activity) {
        activityState = "started";
        sessionStarted = true;
        Log.i(TAG, "session started");
    }

    public static void onStop(Activity activity) {
        activityState = "stopped";
        sessionStarted = false;
        Log.i(TAG, "session ended");
    }

    public static void setDelegate(ChartboostDelegate chartboostDelegate) { delegate = chartboostDelegate; }

    public static void setImpressionsUseActivities(boolean value) { settings.put("impressionsUseActivities", value); }
    public static void setShouldRequestInterstitialsInFirstSession(boolean value) { settings.put("requestInterstitialsInFirstSession", value); }
    public static void setShouldDisplayLoadingViewForMoreApps(boolean value) { settings.put("displayLoadingViewForMoreApps", value); }
    public static void setShouldPrefetchVideoContent(boolean value) { settings.put("prefetchVideoContent", value); }
    public static void setShouldPauseClickForConfirmation(boolean value) { settings.put("pauseClickForConfirmation", value); }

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
