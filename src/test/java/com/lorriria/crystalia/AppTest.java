/*
 * Robolectric tests for the launched activity: the engine view's setup, lifecycle forwarding, URL
 * and store links sent through Launcher.send, and the AndroidHelper dialogs and toasts. Each test
 * starts from a fresh Launcher().launch(). app.screens records the started activities and already
 * holds index 0 before any send, so a test's first opened page is index 1.
 */
package com.lorriria.crystalia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lorriria.helper.AndroidHelper;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import javax.microedition.khronos.egl.EGL10;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The full-screen flag set the engine view must carry; with sticky immersive, bars that a
     * swipe brings out hide again on their own.
     */
    static final int IMMERSIVE = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    static View engineView(Launcher app) {
        // The engine view is taken as the first child of the content frame, so a view added before
        // it would break every test that uses this.
        return ((ViewGroup) app.activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void launchShowsTheEngineViewImmersiveWithItsEglConfig() throws Exception {
        Launcher app = new Launcher().launch();
        View view = engineView(app);
        assertTrue(view instanceof Cocos2dxGLSurfaceView);
        assertEquals(IMMERSIVE, view.getSystemUiVisibility());
        // Reads the private config chooser's spec by reflection: 5-6-5 colour bits, no alpha,
        // 16-bit depth and an 8-bit stencil, ended by EGL_NONE.
        int[] spec = ReflectionHelpers.getField(ReflectionHelpers.getField(view, "mEGLConfigChooser"), "mConfigSpec");
        assertArrayEquals(new int[] {EGL10.EGL_RED_SIZE, 5, EGL10.EGL_GREEN_SIZE, 6, EGL10.EGL_BLUE_SIZE, 5,
                EGL10.EGL_ALPHA_SIZE, 0, EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_STENCIL_SIZE, 8, EGL10.EGL_NONE}, spec);
    }

    @Test
    public void lifecycleReachesTheControllersAndFocusHidesTheSystemUiAgain() throws Exception {
        Launcher app = new Launcher().launch();
        // Clearing the flags first shows that regaining focus, not the launch, sets them again.
        engineView(app).setSystemUiVisibility(0);
        app.activity.onWindowFocusChanged(true);
        assertEquals(IMMERSIVE, engineView(app).getSystemUiVisibility());

        app.controller.pause().stop();
        // Sent while the activity is stopped, the highscore leaves no score log; after start, the
        // same send logs score 5.
        app.send("sendHighscore", "{\"value\":5}");
        assertTrue(ShadowLog.getLogsForTag("Play games").stream().noneMatch(l -> l.msg.startsWith("score")));
        app.controller.start();
        app.send("sendHighscore", "{\"value\":5}");
        assertTrue(ShadowLog.getLogsForTag("Play games").stream().anyMatch(l -> l.msg.startsWith("score 5")));

        app.controller.resume().pause().stop().destroy();
        // After destroy exactly one service connection has been unbound; no unbind, or a second
        // one, fails the test.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void openUrlAddsHttpWhenThereIsNoScheme() throws Exception {
        Launcher app = new Launcher().launch();
        // A url without a scheme gets http prepended and an https one is kept, while a call with
        // no url opens nothing, which is why three sends leave three screens counting index 0.
        app.send("openURL", "{\"url\":\"example.org\"}");
        app.send("openURL", "{\"url\":\"https://example.org/a\"}");
        app.send("openURL", "{}");
        assertEquals(3, app.screens.size());
        assertEquals("http://example.org", app.screens.get(1).getDataString());
        assertEquals("https://example.org/a", app.screens.get(2).getDataString());
    }

    @Test
    public void rateAndOpenGameOpenTheStoreAppElseTheWebPage() throws Exception {
        Launcher app = new Launcher().launch();
        app.send("rate", "{}");
        app.send("openGame", "{\"packageName\":\"com.example.game\"}");
        // By default the store intent resolves, so rate opens the store page for the app's own
        // package and openGame opens it for the given package.
        assertEquals("market://details?id=com.lorriria.crystalia", app.screens.get(1).getDataString());
        assertEquals("market://details?id=com.example.game", app.screens.get(2).getDataString());

        // no store app: only a browser opens web pages
        Application application = RuntimeEnvironment.getApplication();
        ComponentName browser = new ComponentName("org.example.browser", "Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(browser, web);
        // With activity checking on, only the browser registered above can resolve a view intent,
        // so the market intent fails and both calls fall back to the Play web page over http.
        shadowOf(application).checkActivities(true);
        app.send("rate", "{}");
        app.send("openGame", "{\"packageName\":\"com.example.game\"}");
        assertEquals("http://play.google.com/store/apps/details?id=com.lorriria.crystalia", app.screens.get(3).getDataString());
        assertEquals("http://play.google.com/store/apps/details?id=com.example.game", app.screens.get(4).getDataString());
    }

    @Test
    public void androidHelperShowsAlertToastsAndOneSpinnerAtATime() throws Exception {
        Launcher app = new Launcher().launch();
        AndroidHelper helper = AndroidHelper.getInstance();
        helper.showAlertOK(app.activity, "Saved");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Saved", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        helper.showToastLong(app.activity, "long");
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        helper.showToastShort(app.activity, "short");
        assertEquals("short", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());

        helper.startSpinProgressDialog(app.activity, "one");
        android.app.Dialog first = ShadowDialog.getLatestDialog();
        helper.startSpinProgressDialog(app.activity, "two");
        // Starting a second spinner dismisses the first, so at most one shows at a time.
        assertFalse(first.isShowing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        helper.stopSpinProgressDialog();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The second stop, with nothing showing, has no assert; the test passes only if it doesn't
        // throw.
        helper.stopSpinProgressDialog();
    }
}
