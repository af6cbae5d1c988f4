// Stand-in for Google Play services' client, a sign-in service that is not served and not rebuilt.
// It keeps the device's state in the app's preferences: the first connect fails with the sign-in
// screen as its resolution; once that screen has been shown, connect succeeds.
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private final ConnectionCallbacks callbacks;
        private final OnConnectionFailedListener failedListener;

        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
            this.context = context;
            this.callbacks = callbacks;
            this.failedListener = failedListener;
        }

        /**
         * The Api is ignored here; the real builder enables only the APIs added.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Builder builder;
    private boolean connected = false;

    GoogleApiClient(Builder builder) {
        this.builder = builder;
    }

    public Context getContext() {
        return builder.context;
    }

    /**
     * Calls back before returning, whereas the real client connects asynchronously.
     */
    public void connect() {
        if (!getContext().getSharedPreferences(ConnectionResult.PREFERENCES, Context.MODE_PRIVATE).getBoolean(ConnectionResult.SIGN_IN_SHOWN, false)) {
            Log.i("Play games", "connection failed: sign-in required");
            builder.failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
                    new Intent(ConnectionResult.SIGN_IN_ACTION)));
            return;
        }
        connected = true;
        Log.i("Play games", "connected");
        builder.callbacks.onConnected(null);
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }
}
