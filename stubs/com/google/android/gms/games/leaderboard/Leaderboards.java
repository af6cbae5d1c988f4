// Stand-in for Google Play games' leaderboards (see GoogleApiClient.java): each leaderboard keeps
// its best score in the app's preferences; a lower score doesn't replace it.
package com.google.android.gms.games.leaderboard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Keeps each leaderboard's best score only in local preferences, where Play games services submit
 * scores to Google's servers and show their own leaderboard screen.
 */
public class Leaderboards {
    public static final String VIEW_ACTION = "com.google.android.gms.games.VIEW_LEADERBOARD";

    public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
        SharedPreferences scores = client.getContext().getSharedPreferences(ConnectionResult.PREFERENCES, Context.MODE_PRIVATE);
        if (score > scores.getLong(leaderboardId, Long.MIN_VALUE)) scores.edit().putLong(leaderboardId, score).apply();
        Log.i("Play games", "score " + score + " submitted to " + leaderboardId);
    }

    public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
        if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
        long best = client.getContext().getSharedPreferences(ConnectionResult.PREFERENCES, Context.MODE_PRIVATE).getLong(leaderboardId, 0);
        return new Intent(VIEW_ACTION).putExtra("leaderboardId", leaderboardId).putExtra("bestScore", best);
    }
}
