/*
 * Extends the shared pay base with coupon data: onCreate copies a serialized CouponUseIN from the
 * launch intent into mCouponUseIN for subclasses. Every showPay overload and showCouponPay leads
 * to the eight-argument showPay. The shorter ones fill in an empty coupon code, a zero coupon fee,
 * PayScanActivity as the target, or no CouponUseIN. That full showPay opens the target at once
 * when no channel is chosen. Otherwise it first fetches MDR fee info over the network behind a
 * loading dialog and adds the returned amounts to the extras.
 */
package com.gardazo.ksherpospay.coupon.activity.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.gardazo.ksherpospay.coupon.activity.PayScanActivity;
import com.gardazo.ksherpospay.coupon.data.CouponUseIN;
import com.gardazo.ksherpospay.network.NetworkAPI;
import com.gardazo.ksherpospay.network.PayChannel;
import com.gardazo.ksherpospay.network.entity.MdrInfo;
import com.gardazo.ksherpospay.utils.Util;
import com.gardazo.ksherpospay.view.ProgressDialog;
import com.solviro.ksherboss.R;

public class BasePayActivity extends com.gardazo.ksherpospay.activity.base.BasePayActivity {
    public static final String EXTRA_COUPON_USEIN = "coupon_used_in";
    /**
     * Null when the intent carries no coupon extra.
     */
    protected CouponUseIN mCouponUseIN;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            mCouponUseIN = (CouponUseIN) intent.getSerializableExtra(EXTRA_COUPON_USEIN);
        }
    }

    /**
     * Launches without an MDR lookup. A null channel is written as an empty string, so the channel
     * extra is always present.
     */
    public static void show(Context context, Class<?> activityClass,
                            final double amount, final PayChannel channel, String couponCode, long couponTotalFee, CouponUseIN couponUseIN) {
        Intent intent = new Intent(context, activityClass);
        intent.putExtra(EXTRA_AMOUNT, amount);
        intent.putExtra(EXTRA_CHANNEL, channel == null ? "" : channel.toString());
        intent.putExtra(EXTRA_COUPON_CODE, couponCode);

        intent.putExtra(EXTRA_COUPON_TOTAL_FEE, couponTotalFee);

        intent.putExtra(EXTRA_COUPON_USEIN, couponUseIN);
        context.startActivity(intent);
    }


    public static void showPay(final Class activityClass,final Activity activity,
                               final double amount, final PayChannel channel, final boolean closeCaller) {
        showPay(activityClass,activity,amount, channel, "", 0, closeCaller);
    }

    public static void showPay(final Activity activity,
                               final double amount, final PayChannel channel, final boolean closeCaller) {
        showPay(activity,amount, channel, "", 0, closeCaller);
    }

    public static void showPay(final Activity activity,
                               final double amount, final PayChannel channel,
                               final boolean closeCaller, final CouponUseIN couponUseIN) {
        showPay(PayScanActivity.class,activity, amount, channel, "", 0, closeCaller, couponUseIN);
    }

    /**
     * Delegates exactly like the showPay overload above: PayScanActivity, an empty coupon code and
     * a zero fee.
     */
    public static void showCouponPay(final Activity activity,
                                     final double amount, final PayChannel channel,
                                     final boolean closeCaller, final CouponUseIN couponUseIN) {
        showPay(PayScanActivity.class,activity, amount, channel, "", 0, closeCaller, couponUseIN);
    }

    public static void showPay(final Activity activity,
                               final double amount, final PayChannel channel, final String couponCode, final long couponTotalFee, final boolean closeCaller) {
        showPay(PayScanActivity.class,activity, amount, channel, couponCode, couponTotalFee, closeCaller);
    }

    public static void showPay(final Class activityClass,final Activity activity,
                               final double amount, final PayChannel channel, final String couponCode, final long couponTotalFee, final boolean closeCaller) {
        showPay(activityClass,activity, amount, channel, couponCode, couponTotalFee, closeCaller, null);
    }

    public static void showPay(final Class activityClass,final Activity activity,
                               final double amount, final PayChannel channel, final String couponCode, final long couponTotalFee, final boolean closeCaller, CouponUseIN couponUseIN) {
        // With no channel (null or UNSET) there is no fee to look up, so the target opens at once
        // without MDR or RMB amounts.
        if (channel == null || channel == PayChannel.UNSET) {
            show(activity,activityClass, amount, channel, couponCode, couponTotalFee,couponUseIN);
            if (closeCaller) {
                activity.finish();
            }

            return;
        }

        // Both callbacks dismiss this dialog. On error, no screen is started, the caller stays
        // open and the error text is shown.
        ProgressDialog.getInstance().show(activity, activity.getString(R.string.loading), false);
        NetworkAPI.getInstance().getMdrInfo(channel, amount, new NetworkAPI.NetworkCallback() {
            @Override
            public void onError(int code, String errString) {
                Util.dismissLoading(activity);
                Util.showNetworkError(activity, errString);
            }

            @Override
            public void onSuccess(int code, String content) {
                Util.dismissLoading(activity);
                MdrInfo mdr = new MdrInfo(content);
                Intent intent = new Intent(activity, activityClass);
                intent.putExtra(EXTRA_AMOUNT, amount);
                intent.putExtra(EXTRA_CHANNEL, channel.toString());
                intent.putExtra(EXTRA_COUPON_CODE, couponCode);
                // local_total_fee is cast to double before dividing by 100, so 12345 becomes
                // 123.45; integer division would give 123.
                intent.putExtra(EXTRA_AMOUNT_MDR, (double) mdr.local_total_fee / 100);
                intent.putExtra(EXTRA_COUPON_TOTAL_FEE, couponTotalFee);
                intent.putExtra(EXTRA_COUPON_USEIN, couponUseIN);
                intent.putExtra(EXTRA_AMOUNT_RMB, mdr.rmb_total_fee);
                activity.startActivity(intent);
                // The caller is finished only after the new screen has started, so a failed lookup
                // leaves it in place.
                if (closeCaller) {
                    activity.finish();
                }
            }
        });
    }


}
