package com.gardazo.ksherpospay.coupon.dialog;

import android.content.Context;
import android.view.View;

import com.gardazo.ksherpospay.network.PayChannel;
import com.gardazo.ksherpospay.network.entity.DeviceInitResult;

/**
 * Channel chooser. Each channel view is shown only when the device init data enables that
 * channel; the layout should keep channel views and the "other" view hidden by default, so a
 * view no setter names stays hidden.
 */
public class PayDialog extends BaseDialog {

    protected PayDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * The setters the callers chain return this Builder, so the channel setters can follow them.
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
        public Builder view(int layoutRes) {
            super.view(layoutRes);
            return this;
        }

        @Override
        public Builder addViewOnclick(int viewId, View.OnClickListener listener) {
            super.addViewOnclick(viewId, listener);
            return this;
        }

        /**
         * A disabled channel's view is hidden and gets no listener.
         */
        public Builder setPayChannelButton(PayChannel channel, int viewId, View.OnClickListener listener) {
            View view = mView.findViewById(viewId);
            if (isChannelEnabled(channel)) {
                view.setVisibility(View.VISIBLE);
                view.setOnClickListener(listener);
            } else {
                view.setVisibility(View.GONE);
            }
            return this;
        }

        /**
         * The "other" view (settle without a channel) is shown whenever a listener is given.
         */
        public Builder addOtherViewOnclick(int viewId, View.OnClickListener listener) {
            View view = mView.findViewById(viewId);
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(listener);
            return this;
        }

        @Override
        public PayDialog build() {
            PayDialog dialog = new PayDialog(mContext, mStyle);
            apply(dialog);
            return dialog;
        }

        /**
         * Same flags as the collection screen's channel buttons; UNSET is never enabled.
         */
        private static boolean isChannelEnabled(PayChannel channel) {
            DeviceInitResult result = DeviceInitResult.loadLocalData();
            switch (channel) {
                case WECHAT:
                    return result.use_wechat;
                case ALIPAY:
                    return result.use_alipay;
                case PROMPTPAY:
                    return result.use_promptpay;
                case TRUEMONEY:
                    return result.use_truemoney;
                case JKOPAY:
                    return result.use_jkopay;
                case ALIPAYPLUS:
                    return result.use_alipayplus;
                default:
                    return false;
            }
        }
    }
}
