/*
 * Shows Android alert dialogs, toasts and a spinner progress dialog from one lazily created shared
 * instance, logging each at info level. Each two-argument overload uses the helper's own log tag
 * in place of a caller-supplied one. At most one spinner is tracked at a time: starting one
 * dismisses the previous, and stopping clears both the dialog and its tag.
 */
package com.lorriria.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.util.Log;
import android.widget.Toast;

public class AndroidHelper {

    private static AndroidHelper instance = null;

    protected AndroidHelper() {
        // Exists only to defeat instantiation.
    }
    /**
     * The instance is created on the first call and the same object is returned after that.
     */
    public static AndroidHelper getInstance() {
        if(instance == null) {
            instance = new AndroidHelper();
        }
        return instance;
    }

    String TAG = "ANDROID HELPER";
    void log(String msg)
    {
        Log.i(TAG, msg);
    }

    // Alert Dialog
    // ____________
    public void showAlertOK(Activity activity, String tag, String msg)
    {
        AlertDialog.Builder bld = new AlertDialog.Builder(activity);
        bld.setMessage(msg);
        // A null listener leaves the button with only its default behaviour of closing the dialog.
        bld.setNeutralButton("OK", null);
        Log.i(tag, "Showing alert dialog: " + msg);
        bld.create().show();
    }
    public void showAlertOK(Activity activity, String msg)
    {
        showAlertOK(activity, TAG, msg);
    }

    // Toast
    // ______
    public void showToastLong(Activity activity, String tag, String msg)
    {
        Log.i(tag,"Showing toast: " + msg);
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
    }
    public void showToastLong(Activity activity, String msg)
    {
        showToastLong(activity, TAG, msg);
    }
    public void showToastShort(Activity activity, String tag, String msg)
    {
        Log.i(tag,"Showing toast: " + msg);
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }
    public void showToastShort(Activity activity, String msg)
    {
        showToastShort(activity, TAG, msg);
    }

    // Progress Dialog
    ProgressDialog m_spinProgressDialog = null;
    /**
     * Remembered so the dismissal is logged under the same tag as the start.
     */
    String m_SpinProgressDialogTag = "";
    public void startSpinProgressDialog(Activity activity, String tag, String msg)
    {
        // Dismisses any spinner still shown, so its reference is not overwritten while it stays on
        // screen.
        stopSpinProgressDialog();
        m_spinProgressDialog = new ProgressDialog(activity);
        m_spinProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        m_spinProgressDialog.setMessage(msg);
        // The user cannot back out, so only stopSpinProgressDialog closes it.
        m_spinProgressDialog.setCancelable(false);

        m_SpinProgressDialogTag = tag;

        Log.i(m_SpinProgressDialogTag, "Showing progress dialog: " + msg);
        m_spinProgressDialog.show();
    }

    public void startSpinProgressDialog(Activity activity, String msg)
    {
        startSpinProgressDialog(activity, TAG, msg);
    }
    public void stopSpinProgressDialog()
    {
        // A stop with no spinner showing does nothing, so repeated calls are harmless.
        if(m_spinProgressDialog != null)
        {
            Log.i(m_SpinProgressDialogTag, "Progress dialog dismissed");
            m_spinProgressDialog.dismiss();
            m_SpinProgressDialogTag = "";
            m_spinProgressDialog = null;
        }
    }
}
