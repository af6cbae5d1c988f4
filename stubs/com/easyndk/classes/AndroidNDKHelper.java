// Stand-in for the EasyNDK bridge to the native game, which is not here. Messages sent to native
// are written to the log under TAG; receiveCppMessage is the entry the native side calls Java by.
package com.easyndk.classes;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;

public class AndroidNDKHelper {
    public static final String TAG = "AndroidNDKHelper";

    private static Object receiver = null;

    public static void SetNDKReceiver(Object receiver) {
        AndroidNDKHelper.receiver = receiver;
    }

    public static void SendMessageWithParameters(String methodName, JSONObject parameters) {
        Log.i(TAG, "to native: " + methodName + " " + parameters);
    }

    // Calls the receiver's public method of that name with the parameters, on the main thread.
    public static void receiveCppMessage(final String methodName, final JSONObject parameters) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    receiver.getClass().getMethod(methodName, JSONObject.class).invoke(receiver, parameters);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e.getCause());
                } catch (ReflectiveOperationException e) {
                    Log.e(TAG, "no handler " + methodName, e);
                }
            }
        });
    }
}
