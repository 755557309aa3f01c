package com.gardazo.ksherpospay.coupon.dialog;

import android.content.Context;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Date picker dialog. Its layout holds a DatePicker that initDataPicker sets to today.
 */
public class DataDialog extends BaseDialog {

    protected DataDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * The setters the caller chains return this Builder, so initDataPicker can follow them.
     */
    public static class Builder extends BaseDialog.Builder {

        public Builder(Context context) {
            super(context);
        }

        @Override
        public Builder cancelTouchout(boolean cancelTouchout) {
            super.cancelTouchout(cancelTouchout);
            return this;
        }

        @Override
        public Builder style(int styleRes) {
            super.style(styleRes);
            return this;
        }

        @Override
        public Builder heightdp(int heightDp) {
            super.heightdp(heightDp);
            return this;
        }

        @Override
        public Builder widthdp(int widthDp) {
            super.widthdp(widthDp);
            return this;
        }

        @Override
        public Builder view(int layoutRes) {
            super.view(layoutRes);
            return this;
        }

        /**
         * Shows today's date. The listener is called for every date the user changes to.
         */
        public Builder initDataPicker(int datePickerId, DatePicker.OnDateChangedListener listener) {
            DatePicker datePicker = (DatePicker) mView.findViewById(datePickerId);
            Calendar calendar = Calendar.getInstance();
            datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH), listener);
            return this;
        }

        @Override
        public DataDialog build() {
            DataDialog dialog = new DataDialog(mContext, mStyle);
            apply(dialog);
            return dialog;
        }
    }
}
