package com.lorriria.crystalia;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation.ActivityResult;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;

import com.android.vending.billing.BillingServiceStandIn;
import com.easyndk.classes.AndroidNDKHelper;
import com.google.android.gms.common.ConnectionResult;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The start. Robolectric plays Android, the host: it starts MainActivity, binds the billing
 * stand-in as Google Play's service and answers the screens started for result (the buy screen as
 * the stand-in says, the sign-in screen with signInAnswer). Standard input plays the native game:
 * each line "handlerName {json}" goes to the native bridge's entry, and "back" presses the back key.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /**
     * Runs this class's own run test, so the program reads commands until end of input; failure
     * traces go to standard error, and the exit status is 1 on any failure, else 0.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    ActivityController<MainActivity> controller;
    MainActivity activity;
    BillingServiceStandIn billing;
    int signInAnswer = Activity.RESULT_OK;
    /**
     * Never cleared, so after a second launch the indices keep counting from the first one.
     */
    final List<Intent> screens = new ArrayList<Intent>();

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        launch();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            System.out.println("> " + line);
            if (line.equals("back")) {
                activity.onBackPressed();
                settle();
            } else {
                // Only the first space splits: "sendHighscore {"value": 10}" gives handler
                // sendHighscore and the rest as its JSON, while a bare "leaderboard" gets "{}".
                int space = line.indexOf(' ');
                send(space < 0 ? line : line.substring(0, space), space < 0 ? "{}" : line.substring(space + 1));
            }
        }
        controller.pause().stop().destroy();
        settle();
    }

    // A new app process: the controllers' singletons start over.
    Launcher launch() throws Exception {
        // setStaticField fails if a controller has no static field named instance; without this
        // reset a second launch in the same JVM would find the instances made by the first.
        for (Class<?> singleton : new Class<?>[] {AdsController.class, IAPController.class, GoogleServiceController.class}) {
            ReflectionHelpers.setStaticField(singleton, "instance", null);
        }
        Application application = RuntimeEnvironment.getApplication();
        // Created once and kept, so purchases made owned stay owned across a later launch.
        if (billing == null) billing = new BillingServiceStandIn(application);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
        controller = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
        activity = controller.get();
        settle();
        return this;
    }

    void send(String handler, String json) throws Exception {
        // receiveCppMessage only posts the call, so nothing runs until settle idles the looper;
        // malformed JSON throws here, before anything is posted.
        AndroidNDKHelper.receiveCppMessage(handler, new JSONObject(json));
        settle();
    }

    // Lets the main thread run; shows each screen the app started and answers it as the host does.
    void settle() {
        shadowOf(getMainLooper()).idle();
        ShadowActivity shadow = shadowOf(activity);
        // An answered screen can start another, so the loop polls until none is left, idling after
        // each answer so that follow-on screens are queued before the next poll.
        for (ShadowActivity.IntentForResult started; (started = shadow.getNextStartedActivityForResult()) != null; ) {
            screens.add(started.intent);
            Log.i("Host", "screen started: " + started.intent.toUri(0));
            if (BillingServiceStandIn.BUY_ACTION.equals(started.intent.getAction())) {
                ActivityResult result = billing.answer(started.intent);
                // The buy screen comes through the PendingIntent from getBuyIntent, so its request
                // code is taken from the last intent-sender request rather than from started.
                shadow.callOnActivityResult(shadow.getLastIntentSenderRequest().requestCode, result.getResultCode(), result.getResultData());
            } else if (ConnectionResult.SIGN_IN_ACTION.equals(started.intent.getAction())) {
                // Sign-in gets signInAnswer and no data; any other screen, such as the
                // leaderboard, is recorded but never answered.
                shadow.callOnActivityResult(started.requestCode, signInAnswer, null);
            }
            shadowOf(getMainLooper()).idle();
        }
    }

    // The messages the app sent to native, as "name {json}".
    static List<String> toNative() {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AndroidNDKHelper.TAG)) {
            // Relies on AndroidNDKHelper's "to native: " prefix: a line "to native: x {}" yields
            // "x {}".
            messages.add(item.msg.substring("to native: ".length()));
        }
        return messages;
    }
}
