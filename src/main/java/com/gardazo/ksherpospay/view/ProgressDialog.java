/*
 * Keeps one process-wide holder for a single MyProgressDialog, so screens can show and close a
 * busy dialog without holding a reference to it. show always replaces the current dialog, and
 * dismiss closes it and forgets it. The Activity overloads post these steps to the UI thread.
 */
package com.gardazo.ksherpospay.view;

import android.app.Activity;
import android.content.Context;

import com.gardazo.ksherpospay.log.Logger;

public class ProgressDialog {
    private static final String TAG = "ProgressDialog";
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static ProgressDialog sProgressDialog;
    private MyProgressDialog mProgressDialog = null;

    private ProgressDialog() {

    }

    public static ProgressDialog getInstance() {
        if (sProgressDialog == null) {
            sProgressDialog = new ProgressDialog();
        }
        return sProgressDialog;
    }

    public void show(Context context, int resid) {
        // Looks up the string resource and shows it as a cancelable dialog.
        show(context, context.getResources().getString(resid));
    }

    public void show(Context context, String msg) {
        show(context, msg, true);
    }

    /**
     * Each call closes the dialog shown before and builds a new one, so dismiss() reaches the only
     * one showing. isClickOk decides whether back or outside touch can cancel it.
     */
    public void show(Context context, String msg, boolean isClickOk) {
        Logger.d("MyProgressDialog", "show：" + msg);
        // Closing the old dialog first keeps only one on screen.
        dismiss();
        mProgressDialog = MyProgressDialog.createDialog(context);
        mProgressDialog.setCancelable(isClickOk);
        mProgressDialog.setMessage(msg);
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    /**
     * Posts to the activity's UI thread, so it can be called from a worker thread; the dialog is
     * cancelable.
     */
    public void showOnUiThread(final Activity activity, final String msg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                show(activity, msg, true);
            }
        });
    }

    public void dismiss() {
        Logger.d("MyProgressDialog", "dismiss");
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
        // Cleared even when nothing was showing, so a second dismiss does nothing.
        mProgressDialog = null;
    }

    public void dismiss(Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        });
    }
}
