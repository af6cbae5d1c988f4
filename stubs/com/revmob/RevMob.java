// Stand-in for the RevMob ad SDK, an ad service that is not served and not rebuilt. Link ads load
// locally and at once, inside the call: no network.
package com.revmob;

import android.app.Activity;
import android.util.Log;

import com.revmob.ads.link.RevMobLink;

public class RevMob {
    static final String TAG = "RevMob";

    public static RevMob start(Activity activity) {
        Log.i(TAG, "session started");
        return new RevMob();
    }

    public RevMobLink createAdLink(Activity activity, String placementId, RevMobAdsListener listener) {
        if (placementId == null || placementId.isEmpty()) {
            Log.i(TAG, "no link ad: empty placement id");
            listener.onRevMobAdNotReceived("empty placement id");
            return new RevMobLink(activity, null, listener);
        }
        Log.i(TAG, "link ad loaded: " + placementId);
        listener.onRevMobAdReceived();
        return new RevMobLink(activity, "https://ads.example.com/link/" + placementId, listener);
    }
}
