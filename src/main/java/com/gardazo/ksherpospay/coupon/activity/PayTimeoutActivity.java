/*
 * Lets a cashier find out how a timed-out payment ended by querying the order again, then opens
 * the success or failure screen. A query round can start from the check button or from a push
 * message that names this order's solviro order number. A NOTSURE reply also re-queries through a
 * delayed handler message every 2 seconds. All three paths share mCount, which counts the queries
 * in a round and keeps one progress dialog open across them. A SUCCESS reply first reports
 * couponUseIN when it is set, then opens the success screen and finishes.
 */
package com.gardazo.ksherpospay.coupon.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.gardazo.ksherpospay.Application;
import com.gardazo.ksherpospay.Language;
import com.gardazo.ksherpospay.activity.base.PayResultBaseActivity;
import com.gardazo.ksherpospay.dialog.Dialogs;
import com.gardazo.ksherpospay.network.NetworkAPI;
import com.gardazo.ksherpospay.network.entity.QuickPayResult;
import com.gardazo.ksherpospay.utils.MessageManager;
import com.gardazo.ksherpospay.utils.NetUtil;
import com.gardazo.ksherpospay.utils.StringUtil;
import com.gardazo.ksherpospay.utils.Util;
import com.gardazo.ksherpospay.view.ProgressDialog;
import com.gardazo.ksherpospay.view.ViewTransactionInfo;
import com.solviro.ksherboss.R;

/**
 * 支付超时界面
 */
public class PayTimeoutActivity extends PayResultBaseActivity {
    /**
     * Number of queries in the current round. Zero means no round is running and the progress
     * dialog is closed, and it is set back to zero whenever a round ends.
     */
    volatile int mCount = 0;

    /**
     * Read from the coupon_code and coupon_total_fee extras of the launching intent; the fee
     * defaults to 0 when that extra is absent.
     */
    protected String mCouponCode;
    protected long   mCouponTotalFee;
    /**
     * Runs checkOrder for messages with what == 1, which is the delayed re-check posted after a
     * NOTSURE reply; onDestroy removes any such message still pending.
     */
    Handler          mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                checkOrder();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_pay_timeout);
        setCenterTitle(getString(R.string.collection));
        ViewTransactionInfo viewInfo = findViewById(R.id.viewInfo);
        showViewTransactionInfo(viewInfo);
        // The mdr and transaction amount rows are hidden, so only the total shows, with the fee
        // character in front.
        viewInfo.getViewMdr().setVisibility(View.GONE);
        viewInfo.getViewTransAmount().setVisibility(View.GONE);
        viewInfo.getTotalAmount()
                .setText(Language.getString(Language.StringID.FEE_CHAR) + " " + StringUtil.double2Str2(amount));
        Intent intent = getIntent();
        if (intent != null) {
            mCouponCode = intent.getStringExtra("coupon_code");
            mCouponTotalFee = intent.getLongExtra("coupon_total_fee", 0L);
        }

        // Registered here and unregistered in onDestroy, so a push can start a check only while
        // this screen exists.
        MessageManager.getInstance().registerMessageCallback(messageCallback);
    }

    public void onViewClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_cancel) {
            exitDialog();
        }
        else if (id == R.id.btn_check) {
            checkOrder();
        }
    }


    /**
     * Sends one order query and handles the reply. Together with the limit check below, a round
     * makes at most 10 queries. Example: if every reply is NOTSURE, queries 1 to 10 run about 2
     * seconds apart. The re-check after the tenth raises mCount to 11, closes the dialog, resets
     * the count and returns with no message and no query.
     */
    private void checkOrder() {
        // Only the first call of a round opens the dialog; later re-checks reuse it.
        if (mCount == 0) {
            ProgressDialog.getInstance().show(this, getString(R.string.checking), false);
        }
        mCount++;
        if (mCount > 10) {
            ProgressDialog.getInstance().dismiss();
            mCount = 0;
            return;
        }
        NetworkAPI.getInstance().orderQueryEdc(payChannel, orderNo, solviroOrderNo, //
                channelOrderNo, new NetworkAPI.NetworkCallback() {
                    @Override
                    public void onError(int code, String errmsg) {
                        // Either way the dialog is closed and the round ends. Only when the device
                        // is online is the error shown here. When it is offline,
                        // Util.showNetworkError shows it.
                        if (NetUtil.isConnected(PayTimeoutActivity.this)) {
                            // An empty errmsg falls back to the request_failed string.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ProgressDialog.getInstance().dismiss();
                                    mCount = 0;
                                    Toast.makeText(Application.getInstance(),
                                            TextUtils.isEmpty(errmsg) ?
                                                    getString(R.string.request_failed) :
                                                    errmsg, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        else {
                            ProgressDialog.getInstance().dismiss(PayTimeoutActivity.this);
                            mCount = 0;
                            Util.showNetworkError(PayTimeoutActivity.this, errmsg);
                        }
                    }

                    @Override
                    public void onSuccess(int code, String content) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                QuickPayResult result = new QuickPayResult();
                                // If parsing fails, the raw content is shown, or request_failed
                                // when it is empty, and the round ends.
                                if (result.parse(content)) {
                                    // Keep the numbers from the reply so that the next query and
                                    // the push filter in messageCallback use them.
                                    solviroOrderNo = result.solviro_order_no;
                                    channelOrderNo = result.channel_order_no;
                                    // NOTSURE means the customer is still paying: schedule another
                                    // checkOrder in 2 seconds without closing the dialog or
                                    // resetting the count.
                                    if ("NOTSURE".equalsIgnoreCase(result.result)) {
                                        Toast.makeText(Application.getInstance(),
                                                Application.getInstance()
                                                        .getString(R.string.user_is_paying),
                                                Toast.LENGTH_SHORT).show();
                                        Message msg = Message.obtain();
                                        msg.what = 1;
                                        mHandler.sendMessageDelayed(msg, 2000);
                                        // keep the progress dialog and retry count for the delayed re-check
                                        return;
                                    }
                                    else if ("SUCCESS"
                                            .equalsIgnoreCase(result.result)) {
                                        paySuccess(result.time_end, result.err_msg, content);
                                    }
                                    else {
                                        payResult(false, result.time_end, result.err_msg, "");
                                    }
                                }
                                else {
                                    Toast.makeText(Application.getInstance(),
                                            TextUtils.isEmpty(content) ?
                                                    getString(R.string.request_failed) :
                                                    content, Toast.LENGTH_SHORT).show();
                                }
                                // Reached for every outcome except NOTSURE, and ends the round.
                                // After SUCCESS or a failure result, payResult has already called
                                // finish.
                                ProgressDialog.getInstance().dismiss();
                                mCount = 0;
                            }
                        });
                    }
                });
    }

    /**
     * When couponUseIN is set, coupon use is reported first. The success screen opens whether that
     * call fails or succeeds, so a coupon error never blocks the payment result.
     */
    private void paySuccess(final String timeEnd, final String errMsg, final String payData) {
        if (couponUseIN != null) {
            NetworkAPI.getInstance().couponUse(couponUseIN, new NetworkAPI.NetworkCallback() {
                @Override
                public void onError(int code, String msg) {
                    payResult(true, timeEnd, errMsg, payData);
                }

                @Override
                public void onSuccess(int code, String msg) {
                    payResult(true, timeEnd, errMsg, payData);
                }
            });
        }
        else {
            payResult(true, timeEnd, errMsg, payData);
        }
    }

    /**
     * Picks PaySuccessActivity or PayFailActivity, copies the order data into the intent with
     * writeExtra, and finishes this screen so that back does not return to it.
     */
    private void payResult(boolean isSuccess, String timeEnd, String errMsg, String payData) {
        Intent payResultIntent = new Intent(this,
                isSuccess ? PaySuccessActivity.class : PayFailActivity.class);
        writeExtra(payResultIntent, payChannel, orderNo, solviroOrderNo, channelOrderNo, amount,
                timeEnd, errMsg, payData, couponUseIN);
        startActivity(payResultIntent);
        finish();
    }

    private void exitDialog() {
        // Only the positive button goes to MainActivity; any other button just closes the dialog
        // and stays on this screen.
        Dialogs.showCloseScanPayDialog(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    startActivity(new Intent(PayTimeoutActivity.this, MainActivity.class));
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation instead of leaving straight away.
        exitDialog();
    }

    @Override
    protected void onDestroy() {
        // Drops a pending re-check so that checkOrder does not run after the screen is gone.
        mHandler.removeMessages(1);
        MessageManager.getInstance().unregisterMessageCallback(messageCallback);
        super.onDestroy();
    }

    private MessageManager.MessageCallback messageCallback = new MessageManager.MessageCallback() {
        @Override
        public void onNewMessage(String message) {
            // Only pushes that mention this order's solviro order number trigger a check. Callbacks
            // are moved to the UI thread.
            if (!TextUtils.isEmpty(message) && message.contains(solviroOrderNo)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        checkOrder();
                    }
                });
            }
        }
    };
}
