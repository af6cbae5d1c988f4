// Stand-in for Google Play services' failed connection (see GoogleApiClient.java): its resolution
// is the sign-in screen.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;

public class ConnectionResult {
    public static final int SIGN_IN_REQUIRED = 4;
    public static final String SIGN_IN_ACTION = "com.google.android.gms.games.SIGN_IN";
    public static final String PREFERENCES = "play-games-stand-in";
    public static final String SIGN_IN_SHOWN = "signInShown";

    private final int errorCode;
    private final Intent resolution;

    public ConnectionResult(int errorCode, Intent resolution) {
        this.errorCode = errorCode;
        this.resolution = resolution;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean hasResolution() {
        return resolution != null;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        // Unlike the real class, which starts a PendingIntent, this records SIGN_IN_SHOWN in
        // preferences and starts the Intent directly.
        activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(SIGN_IN_SHOWN, true).apply();
        activity.startActivityForResult(resolution, requestCode);
    }
}
