/*
 * Robolectric tests of Play Games sign-in and the leaderboard, driven through Launcher: each test
 * launches the app, sends native messages, then checks the recorded screens, in start order, and
 * the logged sign-ins.
 */
package com.lorriria.crystalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.leaderboard.Leaderboards;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GamesTest {

    static long signIns() {
        return ShadowLog.getLogsForTag(GoogleServiceController.TAG).stream().filter(l -> l.msg.equals("Signed in.")).count();
    }

    @Test
    public void launchSignsInThroughTheSignInScreen() throws Exception {
        Launcher app = new Launcher().launch();
        assertEquals(ConnectionResult.SIGN_IN_ACTION, app.screens.get(0).getAction());
        assertEquals(1, signIns());
    }

    @Test
    public void aCancelledSignInStaysSignedOutUntilTheLeaderboardSignsIn() throws Exception {
        Launcher app = new Launcher();
        // Set before launch, which already answers the startup sign-in screen.
        app.signInAnswer = Activity.RESULT_CANCELED;
        app.launch();
        app.send("sendHighscore", "{\"value\":10}");
        assertEquals(0, signIns());
        app.send("leaderboard", "{}");
        assertEquals(1, app.screens.size());
        assertEquals(1, signIns());
    }

    @Test
    public void theLeaderboardShowsTheBestScoreSent() throws Exception {
        Launcher app = new Launcher().launch();
        app.send("sendHighscore", "{\"value\":120}");
        // 80 is below the stored 120, so the best score stays 120; index 0 is the sign-in screen
        // from launch.
        app.send("sendHighscore", "{\"value\":80}");
        app.send("leaderboard", "{}");
        assertEquals(Leaderboards.VIEW_ACTION, app.screens.get(1).getAction());
        assertEquals(120, app.screens.get(1).getLongExtra("bestScore", 0));
    }
}
