/*
 * Keeps one shared Play Games client for an activity and routes sign-in and the leaderboard
 * through it. setup builds the client with this object as both the connection and the failure
 * callback, and the activity forwards its onStart, onStop and onActivityResult here. Sign-in runs
 * as a loop: a failed connect that has a resolution starts the sign-in screen under
 * SIGN_IN_REQ_CODE, and a RESULT_OK for that code connects again. setup must run before any other
 * instance method, since each of them reads m_Client or m_Activity.
 */
package com.lorriria.crystalia;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

public class GoogleServiceController implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    static final String TAG = "GOOGLE SERVICE CONTROLLER";
    static final String LEADERBOARD_HIGHSCORE_ID = "YOUR_LEADERBOARD_HIGHSCORE_ID";

    public static int SIGN_IN_REQ_CODE = 9001;
    public static int LEADERBOARD_REQ_CODE = 9002;

    /**
     * Created lazily by getInstance; the protected constructor leaves m_Activity and m_Client null
     * until setup runs.
     */
    private static GoogleServiceController instance = null;

    private Activity m_Activity;
    private GoogleApiClient m_Client;
    /**
     * Set by signInOnStart; without it onStart never connects, so sign-in waits until
     * showLeaderboardHighscore calls connect.
     */
    private boolean m_SignInOnStart = false;

    public static GoogleServiceController getInstance()
    {
        if(instance == null){
            instance = new GoogleServiceController();
        }
        return instance;
    }

    protected GoogleServiceController() {

    }

    void log(String message) {
        Log.i(TAG, message);
    }

    public void setup(Activity activity)
    {
        m_Activity = activity;
        m_Client = new GoogleApiClient.Builder(activity, this, this)
                .addApi(Games.API)
                .build();
    }

    public void signInOnStart() {
        m_SignInOnStart = true;
    }

    /*********************************************************************
     *  activity callbacks
     *********************************************************************/

    public void onStart() {
        if (m_SignInOnStart) m_Client.connect();
    }

    public void onStop() {
        // Runs even when no connect was made; after it, the leaderboard calls find the client
        // disconnected and either do nothing or reconnect.
        m_Client.disconnect();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the sign-in screen's result is handled here; a LEADERBOARD_REQ_CODE result or any
        // other code returns without touching the client.
        if (requestCode != SIGN_IN_REQ_CODE) return;

        if (resultCode == Activity.RESULT_OK) {
            m_Client.connect();
        }
        else {
            log("Sign-in cancelled, the player stays signed out.");
        }
    }

    /*********************************************************************
     *  connection
     *********************************************************************/

    @Override
    public void onConnected(Bundle connectionHint) {
        log("Signed in.");
    }

    @Override
    public void onConnectionSuspended(int cause) {
        log("Connection suspended: " + cause);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Without a resolution there is no screen to show, so the failure is only logged and the
        // player stays signed out.
        if (!result.hasResolution()) {
            log("Sign-in failed: " + result.getErrorCode());
            return;
        }
        try {
            // the sign-in screen, answered in onActivityResult
            result.startResolutionForResult(m_Activity, SIGN_IN_REQ_CODE);
        }
        catch (IntentSender.SendIntentException e) {
            // If the screen can't be started, connecting again is the retry, and that attempt may
            // come back through this same method.
            m_Client.connect();
        }
    }

    /*********************************************************************
     *  leaderboard
     *********************************************************************/

    public void submitToLeaderboardHighscore(int value) {
        // A score sent while signed out is dropped, not queued for later.
        if (!m_Client.isConnected()) return;
        Games.Leaderboards.submitScore(m_Client, LEADERBOARD_HIGHSCORE_ID, value);
    }

    public void showLeaderboardHighscore() {
        // While signed out, the first call only starts sign-in; the leaderboard opens only on a
        // later call, once the client is connected.
        if (!m_Client.isConnected()) {
            m_Client.connect();
            return;
        }
        m_Activity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(m_Client, LEADERBOARD_HIGHSCORE_ID), LEADERBOARD_REQ_CODE);
    }
}
