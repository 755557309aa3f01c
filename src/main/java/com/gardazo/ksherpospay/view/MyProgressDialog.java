package com.gardazo.ksherpospay.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.solviro.ksherboss.R;

/**
 * The static field always holds the latest dialog from createDialog. The instance methods act on
 * this dialog, so an older reference still reaches its own dialog.
 */
public class MyProgressDialog extends Dialog {

    private static MyProgressDialog customProgressDialog = null;

    public MyProgressDialog(Context context) {
        super(context);
    }

    public MyProgressDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * The layout needs a Loading view with id loading. Without it, show() and dismiss() hit a
     * swallowed exception and the window never appears or closes.
     */
    public static MyProgressDialog createDialog(Context context, int layout) {
        customProgressDialog = new MyProgressDialog(context, R.style.MyProgressDialog);
        customProgressDialog.setContentView(layout);
        customProgressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        customProgressDialog.setCanceledOnTouchOutside(false);
        return customProgressDialog;
    }

    public static MyProgressDialog createDialog(Context context) {
        customProgressDialog = new MyProgressDialog(context, R.style.MyProgressDialog);
        customProgressDialog.setContentView(R.layout.view_loading_dlg);
        customProgressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        customProgressDialog.setCanceledOnTouchOutside(false);
        return customProgressDialog;

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    // Shows the message without the spinner, then closes the dialog after two seconds
    public void dismiss(String str){
        TextView messageView = findViewById(R.id.txtMessage);
        if (messageView != null) {
            messageView.setText(str);
        }
        View loading = findViewById(R.id.loading);
        if (loading != null) {
            loading.setVisibility(View.GONE);
        }
        MyProgressDialog.this.show();
        // The Handler binds to the calling thread's looper, so this must run on a looper thread
        // such as the main thread. The static field is cleared once the dialog is gone, unless a
        // newer dialog has taken it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    MyProgressDialog.this.dismiss();
                    if (customProgressDialog == MyProgressDialog.this) {
                        customProgressDialog = null;
                    }
                }catch (Exception e){

                }
            }
        }, 2000);
    }

    public MyProgressDialog setMessage(String str) {
        TextView messageView = findViewById(R.id.txtMessage);
        if (messageView != null) {
            messageView.setText(str);
        }
        // Returns this dialog so calls can be chained.
        return this;
    }

    @Override
    public void dismiss() {
        try {
            ((Loading)findViewById(R.id.loading)).stop();
            super.dismiss();
        }catch (Exception ignored){

        }
    }

    @Override
    public void show() {
        try {
            ((Loading)findViewById(R.id.loading)).start();
            super.show();
        }catch (Throwable e){

        }

    }
}
