/*
 * Builds a confirmation dialog from dialog_layout, with a title, a message or custom content, and
 * up to two buttons. Setters called before the first show store text, views and flags in fields.
 * onCreate then runs onCreateTitleView, onCreateContentView and onCreateButtons in that order, and
 * each one hides its area when it has nothing to show. All button clicks pass through one wrapper,
 * which reports BUTTON_POSITIVE or BUTTON_NEGATIVE to the listener from setOnClickListener.
 * setMessage, setButton, setView, setCustomTitle, setMsgGravity and SetBtnColor only take effect
 * when onCreate reads them, while setTitle, setTitleColor and setButtonEnabled can also update
 * live views.
 */
package com.gardazo.ksherpospay.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardazo.ksherpospay.log.Logger;
import com.gardazo.ksherpospay.utils.Util;
import com.solviro.ksherboss.R;

public class Dialog extends android.app.Dialog {
    /**
     * Kept alongside the framework's own copy so that the back-key handler in Dialogs can call the
     * cancel listener directly.
     */
    protected DialogInterface.OnCancelListener mCalcellistener;
    protected CharSequence mTitleText;
    private int mTitleColor = 0xff333333;
    protected CharSequence mMessageText;
    protected CharSequence mPositiveButtonText;
    protected CharSequence mNegativeButtonText;
    protected DialogInterface.OnClickListener mOnClickListener;
    protected FrameLayout mTitleContainer;
    protected FrameLayout mContentContainer;
    protected LinearLayout mButtonContainer;

    protected TextView mTitleView;
    protected TextView mMessageView;
    protected Button mPositiveButton;
    protected Button mNegativeButton;

    protected View mCustomTitle;
    protected View mView;
    protected ViewGroup.LayoutParams mParams;
    /**
     * Read by onCreateButtons; setButtonEnabled writes these only while the buttons do not exist
     * yet.
     */
    protected boolean mPositiveButtonEnabled = true;
    protected boolean mNegativeButtonEnabled = true;
    protected View mButtonDivider;
    /**
     * Set true once onCreateButtons finds a button without text; when exactly one button is shown,
     * this selects the full-width single-button style.
     */
    protected boolean mbSiglnbtn = false;
    /**
     * CENTER_VERTICAL is the default and means the layout's own gravity is kept; only a different
     * value is applied to the message view.
     */
    protected int nMsgGravity = Gravity.CENTER_VERTICAL;
    protected int mclrbtn_p = 0;
    protected int mclrbtn_n = 0;
    /**
     * These flags, not the colour values, decide whether a colour is applied, so SetBtnColor with
     * 0 still sets a transparent text colour.
     */
    protected boolean mbSetBtnColor_p = false;
    protected boolean mbSetBtnColor_n = false;

    public Dialog(Context context) {
        // Uses the app's Theme_Dialog style; the second constructor takes any other theme.
        super(context, R.style.Theme_Dialog);
    }

    public Dialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public void setOnClickListener(DialogInterface.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    @Override
    public void setOnCancelListener(OnCancelListener listener) {
        mCalcellistener = listener;
        // Also registered with the framework, so an ordinary cancel still reaches the listener.
        super.setOnCancelListener(listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The three builders must run after setContentView, because each one looks up its
        // container inside dialog_layout.
        setContentView(R.layout.dialog_layout);
        onCreateTitleView();
        onCreateContentView();
        onCreateButtons();
    }

    /**
     * 标题
     */
    protected void onCreateTitleView() {
        mTitleContainer = (FrameLayout) findViewById(R.id.title_container);
        // A custom title takes priority over text. A null or empty title hides the whole title
        // area, as with the setTitle("") calls in Dialogs.
        if (null == mCustomTitle) {
            if (TextUtils.isEmpty(mTitleText)) {
                mTitleContainer.setVisibility(View.GONE);
            } else {
                mTitleView = (TextView) mTitleContainer.findViewById(R.id.title);
                if (mTitleView != null &&!TextUtils.isEmpty(mTitleText)) {
                    mTitleView.setText(mTitleText);
                    mTitleView.setTextColor(mTitleColor);
                }
            }
        } else {
            mTitleContainer.removeAllViews();
            ViewGroup.LayoutParams layoutParams = mCustomTitle.getLayoutParams();
            if (layoutParams == null) {
                // Without layout params, the custom title spans the full width at the
                // dialog_title_height dimension.
                layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getContext().getResources().getDimensionPixelSize(R.dimen.dialog_title_height));
            }
            mTitleContainer.addView(mCustomTitle, layoutParams);
        }
    }

    protected void onCreateContentView() {
        mContentContainer = (FrameLayout) findViewById(R.id.content_container);
        // A custom view replaces the layout's message view, because removeAllViews drops that
        // view.
        if (null == mView) {
            if (TextUtils.isEmpty(mMessageText)) {
                mContentContainer.setVisibility(View.GONE);
            } else {
                mMessageView = (TextView) mContentContainer.findViewById(R.id.message);
                mMessageView.setText(mMessageText);
                if (nMsgGravity != Gravity.CENTER_VERTICAL) {
                    mMessageView.setGravity(nMsgGravity);
                }
            }
        } else {
            mContentContainer.removeAllViews();
            if (null != mParams) {
                mContentContainer.addView(mView, mParams);
            } else {
                mContentContainer.addView(mView);
            }
        }

    }

    /**
     * Valid only after onCreate; it returns null once setView has replaced the content.
     */
    public TextView getMessageView() {
        return (TextView) mContentContainer.findViewById(R.id.message);
    }

    /**
     * The exists flag records whether any button has text. With both texts set, both buttons show
     * in the default layout. With only the positive or only the negative text set, that button
     * becomes mSingleBtn. With neither set, the whole button row is hidden.
     */
    protected void onCreateButtons() {
        mButtonContainer = (LinearLayout) findViewById(R.id.button_container);
        mButtonDivider = findViewById(R.id.button_divider);
        boolean exists = false;
        mPositiveButton = (Button) mButtonContainer.findViewById(android.R.id.button1);
        if (!TextUtils.isEmpty(mPositiveButtonText)) {
            exists = true;
            mPositiveButton.setText(mPositiveButtonText);
            mPositiveButton.setOnClickListener(mOnClickListenerWrapper);
            mPositiveButton.setEnabled(mPositiveButtonEnabled);
        } else {
            mPositiveButton.setVisibility(View.GONE);
            mbSiglnbtn = true;
        }
        // SetBtnColor colours are applied here, but a lone button is recoloured white further
        // down.
        if (mbSetBtnColor_p) {
            mPositiveButton.setTextColor(mclrbtn_p);
        }
        mNegativeButton = (Button) mButtonContainer.findViewById(android.R.id.button2);
        if (mbSetBtnColor_n) {
            mNegativeButton.setTextColor(mclrbtn_n);
        }
        Button mSingleBtn = null;
        if (!TextUtils.isEmpty(mNegativeButtonText)) {
            exists = true;
            mNegativeButton.setText(mNegativeButtonText);
            mNegativeButton.setOnClickListener(mOnClickListenerWrapper);
            mNegativeButton.setEnabled(mNegativeButtonEnabled);
            if (mbSiglnbtn) mSingleBtn = mNegativeButton;
        } else {
            mNegativeButton.setVisibility(View.GONE);
            if (!mbSiglnbtn) {
                mbSiglnbtn = true;
                mSingleBtn = mPositiveButton;
            }
        }
        if (!exists) {
            mButtonContainer.setVisibility(View.GONE);
            mButtonDivider.setVisibility(View.GONE);
            View dt = findViewById(R.id.button_divider_top);
            dt.setVisibility(View.VISIBLE);
        } else if (mbSiglnbtn) {
            // A single visible button gets a full-width style
            mButtonDivider.setVisibility(View.GONE);
            View dt = findViewById(R.id.button_divider_top);
            dt.setVisibility(View.VISIBLE);
            View ds = findViewById(R.id.button_divider_split);
            ds.setVisibility(View.GONE);
            if (exists) {
                if (mSingleBtn != null) {
                    mSingleBtn.setTextColor(Color.WHITE);
                    // The lone button becomes 44 dp tall and the row gets 15 dp of padding on
                    // every side; both values are converted to pixels and truncated to int.
                    mSingleBtn.getLayoutParams().height = (int) Util.dp2px(mButtonContainer.getContext(), 44);
                    float px = Util.dp2px(mButtonContainer.getContext(), 15);
                    mButtonContainer.setPadding((int) px, (int) px, (int) px, (int) px);
                }
            }
        }
    }

    /**
     * Does not dismiss the dialog; the listener has to do that. Any view id other than button1 is
     * reported as BUTTON_NEGATIVE, and with a null listener a click does nothing.
     */
    private View.OnClickListener mOnClickListenerWrapper = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOnClickListener != null) {
                mOnClickListener.onClick(Dialog.this, v.getId() == android.R.id.button1 ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
            }
        }
    };


    public void setButton(int which, int id) {
        setButton(which, getContext().getString(id));
    }

    /**
     * Only stores the text, so it shows only if set before onCreate builds the buttons. Empty text
     * hides that button, and any which other than positive or negative throws.
     */
    public void setButton(int which, CharSequence text) {
        if (which == BUTTON_POSITIVE) {
            mPositiveButtonText = text;
        } else if (which == BUTTON_NEGATIVE) {
            mNegativeButtonText = text;
        } else {
            throw new IllegalArgumentException("invalid which parameter");
        }
    }

    /**
     * Before onCreate the flag is stored for onCreateButtons; afterwards the button itself is
     * changed. Other which values are ignored.
     */
    public void setButtonEnabled(int which, boolean enabled) {
        if (which == android.content.DialogInterface.BUTTON_POSITIVE) {
            if (null != mPositiveButton) {
                mPositiveButton.setEnabled(enabled);
            } else {
                mPositiveButtonEnabled = enabled;
            }
        } else if (which == android.content.DialogInterface.BUTTON_NEGATIVE) {
            if (null != mNegativeButton) {
                mNegativeButton.setEnabled(enabled);
            } else {
                mNegativeButtonEnabled = enabled;
            }
        }
    }

    @Override
    public void setTitle(int id) {
        setTitle(getContext().getString(id));
    }

    @Override
    public void setTitle(CharSequence text) {
        // mTitleView exists only if the title was non-empty at creation, so a title set later on a
        // dialog created without one is only stored. Setting empty text afterwards does not hide
        // the title area.
        mTitleText = text;
        if (null != mTitleView) {
            mTitleView.setText(text);
        }
    }

    public void setTitleColor(int color) {
        this.mTitleColor = color;
        if (null != mTitleView) {
            mTitleView.setTextColor(color);
        }
    }

    public TextView getTitleView() {
        return mTitleView;
    }

    public void setMessage(int id) {
        setMessage(getContext().getString(id));
    }

    public void setMessage(CharSequence text) {
        mMessageText = text;
    }

    /**
     * The view is inflated without a parent, so its layout params are null and onCreateTitleView
     * falls back to its default height.
     */
    public void setCustomTitle(int id) {
        setCustomTitle(LayoutInflater.from(getContext()).inflate(id, null, false));
    }

    public void setCustomTitle(View customTitle) {
        mCustomTitle = customTitle;
    }

    public void setView(int id) {
        setView(LayoutInflater.from(getContext()).inflate(id, null, false));
    }

    /**
     * params is used when onCreateContentView adds the view; setView(View) leaves any earlier
     * params in place.
     */
    public void setView(View view, ViewGroup.LayoutParams params) {
        mView = view;
        mParams = params;
    }

    public void setView(View view) {
        mView = view;
    }

    public View getView() {
        return mView;
    }

    @Override
    public void show() {
        // Exceptions from super.show are logged at debug level and swallowed, so callers are not
        // told whether the dialog appeared.
        try {
            super.show();
        } catch (Exception e) {
            Logger.d("dialog.show", e.toString());
        }

    }


    public int getMsgGravity() {
        return nMsgGravity;
    }

    public void setMsgGravity(int gravity) {
        nMsgGravity = gravity;
    }

    /**
     * Any button value other than positive or negative is ignored, and the colour applies only if
     * set before onCreateButtons runs.
     */
    public void SetBtnColor(int button, int color) {
        if (button == android.content.DialogInterface.BUTTON_POSITIVE) {
            mclrbtn_p = color;
            mbSetBtnColor_p=true;
        } else if (button == android.content.DialogInterface.BUTTON_NEGATIVE) {
            mclrbtn_n = color;
            mbSetBtnColor_n=true;
        }
    }

}
