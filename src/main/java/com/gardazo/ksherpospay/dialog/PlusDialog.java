/*
 * Shows a dialog from dialog_plus_layout whose title, message, top and bottom content lines and
 * two buttons are set directly on their views. The constructor sets the content view and looks up
 * every view at once, so the setters work right after construction, before show. Each text setter
 * also makes its view visible, and refresh hides the four text views again without touching the
 * buttons. Button listeners are attached straight to the views, and nothing here dismisses the
 * dialog on a click.
 */
package com.gardazo.ksherpospay.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.gardazo.ksherpospay.log.Logger;
import com.solviro.ksherboss.R;

public class PlusDialog extends android.app.Dialog {
    protected TextView mTitleView;
    protected TextView mCenTopView;
    protected TextView mCenBottomView;
    protected TextView mMessageView;
    protected Button mPositiveButton;
    protected Button mNegativeButton;

    private FrameLayout mTitleCon;

    /**
     * Exposes the title container so callers can change it directly.
     */
    public FrameLayout getmTitleCon() {
        return mTitleCon;
    }

    public PlusDialog(Context context) {
        super(context, R.style.Theme_Dialog);
        // Called in the constructor rather than in onCreate, so the views below exist as soon as
        // the dialog is built.
        setContentView(R.layout.dialog_plus_layout);
        mMessageView = findViewById(R.id.message);
        mPositiveButton =  findViewById(R.id.button1);
        mNegativeButton =  findViewById(R.id.button2);
        mTitleView =  findViewById(R.id.title);
        mCenTopView =  findViewById(R.id.centent_top);
        mCenBottomView =  findViewById( R.id.centetn_bottom);
        mTitleCon = findViewById(R.id.title_container);
    }

    public TextView setTitleText(@StringRes int redId) {
        mTitleView.setVisibility(View.VISIBLE);
        mTitleView.setText(redId);
        return mTitleView;
    }

    public TextView setTitleText(String str) {
        mTitleView.setVisibility(View.VISIBLE);
        mTitleView.setText(str);
        return mTitleView;
    }

    public void refresh() {
        mMessageView.setVisibility(View.GONE);
        mTitleView.setVisibility(View.GONE);
        mCenTopView.setVisibility(View.GONE);
        mCenBottomView.setVisibility(View.GONE);
    }

    public void setContentTop(CharSequence s) {
        mCenTopView.setVisibility(View.VISIBLE);
        mCenTopView.setText(s);
    }

    public void setContentBottom(CharSequence s) {
        mCenBottomView.setVisibility(View.VISIBLE);
        mCenBottomView.setText(s);
    }

    public void setContent(CharSequence s) {
        mMessageView.setVisibility(View.VISIBLE);
        mMessageView.setText(s);
    }


    /**
     * Also shows the split divider, whereas setNegativeBtnText shows only its own button.
     */
    public Button setPositiveBtnText(CharSequence s) {
        findViewById(R.id.button_divider_split).setVisibility(View.VISIBLE);
        mPositiveButton.setVisibility(View.VISIBLE);
        mPositiveButton.setText(s);
        return mPositiveButton;
    }

    /**
     * Clicks reach the listener unchanged, and the listener decides whether to dismiss.
     */
    public Button setPositiveBtnOnClickCallBack(View.OnClickListener listener) {
        mPositiveButton.setOnClickListener(listener);
        return mPositiveButton;
    }


    public Button setNegativeBtnText(CharSequence s) {
        mNegativeButton.setVisibility(View.VISIBLE);
        mNegativeButton.setText(s);
        return mNegativeButton;
    }

    public Button setNegativeBtnOnClickCallBack(View.OnClickListener listener) {
        mNegativeButton.setOnClickListener(listener);
        return mNegativeButton;
    }


    @Override
    public void show() {
        // As in Dialog, errors from show are logged at debug level and swallowed.
        try {
            super.show();
        } catch (Exception e) {
            Logger.d("dialog.show", e.toString());
        }
    }

}
