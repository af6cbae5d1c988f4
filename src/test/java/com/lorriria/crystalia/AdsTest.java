/*
 * Robolectric tests that drive the ad code through Launcher.send, with a method name and JSON
 * arguments, and then check the Chartboost cache, log lines under the Chartboost tag and the
 * entries collected by Launcher.toNative. The interstitialAds argument picks a location by index
 * into LOCATIONS, and each location shows on its own count of calls.
 */
package com.lorriria.crystalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.chartboost.sdk.Chartboost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * The order matters: the tests rely on interstitialAds 0 to 3 naming these locations in this
     * order, e.g. 2 is level_quit.
     */
    static final String[] LOCATIONS = {"start_game", "level_start", "level_quit", "retry"};

    static Launcher session(boolean enable) throws Exception {
        Launcher app = new Launcher().launch();
        app.send("enableAds", "{\"enable\":" + enable + "}");
        app.send("startChartboostSession", "{}");
        return app;
    }

    /**
     * Counts every matching log line so far; callers compare the count before and after one send,
     * so earlier shows don't affect the result.
     */
    static long interstitialsShown() {
        return ShadowLog.getLogsForTag("Chartboost").stream().filter(l -> l.msg.startsWith("interstitial on screen")).count();
    }

    static boolean shown(Launcher app, int interstitialAds) throws Exception {
        long before = interstitialsShown();
        app.send("showInterstitial", "{\"interstitialAds\":" + interstitialAds + "}");
        return interstitialsShown() > before;
    }

    @Test
    public void theSessionCachesTheFourLocationsOnlyWithAdsOn() throws Exception {
        session(false);
        for (String location : LOCATIONS) assertFalse(Chartboost.hasInterstitial(location));
        Launcher app = session(true);
        for (String location : LOCATIONS) assertTrue(Chartboost.hasInterstitial(location));
        app.send("initAdsController", "{}");
        // Even with every location cached, a start_game call after initAdsController shows
        // nothing.
        assertFalse(shown(app, 0));
    }

    @Test
    public void interstitialsShowOnEveryStartGameFifthLevelStartAndThirdRetry() throws Exception {
        Launcher app = session(true);
        // level_start (index 1) shows nothing on calls one to four and shows on the fifth; retry
        // (index 3) shows on its third call; start_game shows at once.
        for (int call = 1; call <= 4; call++) assertFalse(shown(app, 1));
        assertTrue(shown(app, 1));
        assertFalse(shown(app, 3));
        assertFalse(shown(app, 3));
        assertTrue(shown(app, 3));
        assertTrue(shown(app, 0));
    }

    @Test
    public void anUncachedLocationIsCachedAndTheCallNotCounted() throws Exception {
        Launcher app = session(false);
        // Trace for level_quit: three calls with ads off and three after enabling show nothing,
        // then the location is cached, and the seventh call shows.
        for (int call = 1; call <= 3; call++) assertFalse(shown(app, 2));
        app.send("enableAds", "{\"enable\":true}");
        assertFalse(shown(app, 2));
        assertFalse(shown(app, 2));
        assertFalse(shown(app, 2));
        assertTrue(Chartboost.hasInterstitial("level_quit"));
        assertTrue(shown(app, 2));
    }

    @Test
    public void backClosesTheAdOnScreenAndCachesItAgainElseLeaves() throws Exception {
        Launcher app = session(true);
        // Showing start_game uses up its cached ad, so the location reads as uncached until back
        // closes the ad and caches it again.
        assertTrue(shown(app, 0));
        assertFalse(Chartboost.hasInterstitial("start_game"));
        app.activity.onBackPressed();
        assertFalse(app.activity.isFinishing());
        assertTrue(Chartboost.hasInterstitial("start_game"));
        // With no ad on screen, back reaches the activity and finishes it.
        app.activity.onBackPressed();
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void moreGamesFailsToNativeWithoutASession() throws Exception {
        Launcher app = new Launcher().launch();
        app.send("moreGames", "{}");
        // Without a session the failure is the first toNative entry; with a session nothing more
        // is sent, and only a log line marks the received apps.
        assertEquals("moreAppsLoadFailed {}", Launcher.toNative().get(0));
        app.send("startChartboostSession", "{}");
        app.send("moreGames", "{}");
        assertEquals(1, Launcher.toNative().size());
        assertTrue(ShadowLog.getLogsForTag("ADS CONTROLLER").stream().anyMatch(l -> l.msg.contains("More apps received")));
    }

    @Test
    public void linkAdsReportTheirAvailabilityAndOpen() throws Exception {
        Launcher app = session(true);
        app.send("startRevMobSession", "{}");
        app.send("loadBannerAds", "{\"bannerAds\":2}");
        // There are six banner slots: loading slot 2 marks only that slot available, and loading
        // all of them marks all six.
        assertEquals("updateBannersAvailability {\"bannersAvailability\":[false,false,true,false,false,false]}", Launcher.toNative().get(0));
        app.send("loadAllBannerAds", "{}");
        assertEquals("updateBannersAvailability {\"bannersAvailability\":[true,true,true,true,true,true]}", Launcher.toNative().get(1));
        app.send("openBanner", "{\"bannerAds\":2}");
        // screens index 0 exists before any send, so the banner's page is index 1.
        assertTrue(app.screens.get(1).getDataString().endsWith("YOUR_REVMOB_PAUSE_MENU_PLACEMENT_ID"));
    }
}
