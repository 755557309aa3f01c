package com.gardazo.ksherpospay.coupon.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.gardazo.ksherpospay.utils.Util;

/**
 * Dialog whose content is one inflated layout. Everything is set up through Builder: the layout is
 * inflated by view(), so the text and click setters must come after it in the chain.
 */
public class BaseDialog extends Dialog {

    protected BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class Builder {
        protected final Context mContext;
        protected boolean mCancelTouchout;
        /**
         * 0 leaves the platform's default dialog theme.
         */
        protected int mStyle;
        /**
         * Sizes in dp; 0 keeps the size the theme and layout give.
         */
        protected int mHeightDp;
        protected int mWidthDp;
        protected View mView;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder cancelTouchout(boolean cancelTouchout) {
            mCancelTouchout = cancelTouchout;
            return this;
        }

        public Builder style(int styleRes) {
            mStyle = styleRes;
            return this;
        }

        public Builder heightdp(int heightDp) {
            mHeightDp = heightDp;
            return this;
        }

        public Builder widthdp(int widthDp) {
            mWidthDp = widthDp;
            return this;
        }

        /**
         * Inflated at once, so the calls after this one can reach its views by id.
         */
        public Builder view(int layoutRes) {
            mView = LayoutInflater.from(mContext).inflate(layoutRes, null);
            return this;
        }

        public Builder setText(int viewId, String text) {
            ((TextView) mView.findViewById(viewId)).setText(text);
            return this;
        }

        /**
         * Same as setText; a Button is a TextView.
         */
        public Builder setBtnText(int viewId, String text) {
            ((TextView) mView.findViewById(viewId)).setText(text);
            return this;
        }

        /**
         * The listener does not close the dialog; it must call dismiss() itself.
         */
        public Builder addViewOnclick(int viewId, View.OnClickListener listener) {
            mView.findViewById(viewId).setOnClickListener(listener);
            return this;
        }

        public BaseDialog build() {
            BaseDialog dialog = new BaseDialog(mContext, mStyle);
            apply(dialog);
            return dialog;
        }

        /**
         * The window size is set after setContentView, because a floating dialog window resets
         * its size to wrap content when its content is installed.
         */
        protected void apply(Dialog dialog) {
            dialog.setContentView(mView);
            dialog.setCanceledOnTouchOutside(mCancelTouchout);
            Window window = dialog.getWindow();
            if (window != null && (mWidthDp > 0 || mHeightDp > 0)) {
                WindowManager.LayoutParams params = window.getAttributes();
                if (mWidthDp > 0) {
                    params.width = (int) Util.dp2px(mContext, mWidthDp);
                }
                if (mHeightDp > 0) {
                    params.height = (int) Util.dp2px(mContext, mHeightDp);
                }
                window.setAttributes(params);
            }
        }
    }
}
