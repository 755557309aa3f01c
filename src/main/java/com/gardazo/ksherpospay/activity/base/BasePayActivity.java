/*
 * Carries a payment's amount, channel and coupon between screens as intent extras. The static show
 * and showPay methods write them under the EXTRA_ keys, and onCreate reads them back into the
 * protected fields of the screen that was started. When a real channel is chosen, showPay first
 * fetches MDR info from NetworkAPI and adds the resulting amounts before it opens PayScanActivity.
 */
package com.gardazo.ksherpospay.activity.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.gardazo.ksherpospay.activity.PayScanActivity;
import com.gardazo.ksherpospay.network.NetworkAPI;
import com.gardazo.ksherpospay.network.PayChannel;
import com.gardazo.ksherpospay.network.entity.MdrInfo;
import com.gardazo.ksherpospay.utils.Util;
import com.gardazo.ksherpospay.view.ProgressDialog;
import com.solviro.ksherboss.R;

public class BasePayActivity extends ViewHeaderActivity {

    /**
     * These keys are shared by the writers in this class and the reader in onCreate; renaming one
     * side alone makes the reader fall back to its default.
     */
    public static final String EXTRA_AMOUNT = "amount";
    public static final String EXTRA_AMOUNT_MDR = "amount_mdr";
    public static final String EXTRA_CHANNEL = "channel";
    public static final String EXTRA_COUPON_CODE = "coupon_code";
    public static final String EXTRA_COUPON_TOTAL_FEE = "coupon_total_fee";
    public static final String EXTRA_AMOUNT_RMB = "amount_rmb";


    /**
     * Both stay 0 when the extras are absent, because getDoubleExtra returns the given default.
     */
    protected double mAmount = 0;
    protected double mAmountMdr = 0;

    protected PayChannel mPayChannel;
    protected String mCouponCode;
    protected long mCouponTotalFee;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            mAmount = intent.getDoubleExtra(EXTRA_AMOUNT, 0);
            mAmountMdr = intent.getDoubleExtra(EXTRA_AMOUNT_MDR, 0);
            // PayChannel.from parses the string written by show, which is empty when no channel
            // was given.
            mPayChannel = PayChannel.from(intent.getStringExtra(EXTRA_CHANNEL));
            mCouponCode = intent.getStringExtra(EXTRA_COUPON_CODE);
            mCouponTotalFee = intent.getLongExtra(EXTRA_COUPON_TOTAL_FEE, 0);
        }
    }

    /**
     * 显示扫一扫页面
     */
    public static void show(Context context, Class<?> clazz, double amount, PayChannel payChannel) {
        // Passes an empty coupon code and a zero coupon fee, so the full overload always writes
        // all four extras.
        show(context, clazz, amount, payChannel, "", 0);
    }

    public static void show(Context context, Class<?> clazz, double amount, PayChannel payChannel,
                            String couponCode, long couponTotalFee) {
        Intent intent = new Intent(context, clazz);
        intent.putExtra(EXTRA_AMOUNT, amount);
        // A null channel is written as an empty string rather than left out, so the reader still
        // gets a string to parse.
        intent.putExtra(EXTRA_CHANNEL, payChannel == null ? "":payChannel.toString());
        intent.putExtra(EXTRA_COUPON_CODE, couponCode);
        intent.putExtra(EXTRA_COUPON_TOTAL_FEE, couponTotalFee);
        // No EXTRA_AMOUNT_MDR is written on this path, so the started screen's mAmountMdr stays 0.
        context.startActivity(intent);
    }

    public static void showPay(final Activity activity, final double amount, final PayChannel payChannel,
                               final boolean finish) {
        // Uses the same coupon defaults as show: an empty code and a zero fee.
        showPay(activity, amount, payChannel, "", 0, finish);
    }

    public static void showPay(final Activity activity, final double amount, final PayChannel payChannel,
                               final String couponCode, final long couponTotalFee,
                               final boolean finish) {
        // Only a chosen channel gets an MDR lookup; null or UNSET skips the network and opens the
        // scan page at once through show.
        if (payChannel != null && payChannel != PayChannel.UNSET) {
            // The loading dialog stays up until one of the two callbacks dismisses it.
            ProgressDialog.getInstance().show(activity, activity.getString(R.string.loading),
                    false);
            NetworkAPI.getInstance().getMdrInfo(payChannel, amount, new NetworkAPI.NetworkCallback() {
                @Override
                public void onError(int errcode, String errmsg) {
                    Util.dismissLoading(activity);
                    // On error the caller is not finished, so the user stays on the current
                    // screen.
                    Util.showNetworkError(activity,errmsg);
                }

                @Override
                public void onSuccess(int httpCode, String json) {
                    Util.dismissLoading(activity);
                    MdrInfo mdrInfo = new MdrInfo(json);
                    Intent intent = new Intent(activity, PayScanActivity.class);
                    intent.putExtra(EXTRA_AMOUNT, amount);
                    intent.putExtra(EXTRA_CHANNEL, payChannel.toString());
                    intent.putExtra(EXTRA_COUPON_CODE, couponCode);
                    intent.putExtra(EXTRA_COUPON_TOTAL_FEE, couponTotalFee);
                    // local_total_fee is in hundredths and is scaled to units, so 12345 becomes
                    // 123.45 in EXTRA_AMOUNT_MDR.
                    intent.putExtra(EXTRA_AMOUNT_MDR, mdrInfo.local_total_fee / 100d);
                    intent.putExtra(EXTRA_AMOUNT_RMB,mdrInfo.rmb_total_fee);
                    activity.startActivity(intent);
                    // The caller is finished only after the next screen has been started, and only
                    // when finish is true.
                    if (finish) {
                        activity.finish();
                    }
                }
            });
        } else {
            show(activity, PayScanActivity.class, amount, payChannel, couponCode, couponTotalFee);
            if (finish) {
                activity.finish();
            }
        }
    }

}
