/*
 * Holds an order whose outcome is unknown and lets the cashier check it again until the order
 * settles as paid or failed. checkOrder queries the order, and a NOTSURE reply queues another
 * check through mHandler two seconds later, with mCount limiting one round to ten queries. A push
 * message that mentions solviroOrderNo also runs checkOrder, through the MessageManager callback
 * registered in onCreate and removed in onDestroy. A paid order first redeems the coupon passed in
 * by the scan screen and then opens the success screen; a failed one opens the fail screen.
 */
package com.gardazo.ksherpospay.activity;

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
 * 支付超时
 *
 */
public class PayTimeoutActivity extends PayResultBaseActivity {

    /**
     * Counts the queries in the current round. 0 means no round is running, and each ending of a
     * round sets it back to 0.
     */
    volatile int mCount = 0;

    /**
     * Filled from the extras written by the scan screen's payTimeout. With an empty code,
     * paySuccess goes straight to the success screen.
     */
    protected String mCouponCode;
    protected long mCouponTotalFee;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pay_timeout);

        setCenterTitle(getString(R.string.collection));

        ViewTransactionInfo viewTransactionInfo = findViewById(R.id.viewInfo);
        showViewTransactionInfo(viewTransactionInfo);
        viewTransactionInfo.getViewMdr().setVisibility(View.GONE);
        viewTransactionInfo.getViewTransAmount().setVisibility(View.GONE);
        // Only the total row is shown; the transaction-amount and MDR rows are hidden.
        viewTransactionInfo.getTotalAmount().setText(Language.getString(Language.StringID.FEE_CHAR) + " " + StringUtil.double2Str2(amount));

        Intent intent = getIntent();
        if (intent != null) {
            mCouponCode = intent.getStringExtra("coupon_code");
            mCouponTotalFee = intent.getLongExtra("coupon_total_fee", 0);
        }

        MessageManager.getInstance().registerMessageCallback(messageCallback); // 可能订单已经完成了，但是没有查询到
    }

    public void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.btn_check:
                checkOrder();
                break;
            case R.id.btn_cancel:
                exitDialog();
                break;
        }
    }

    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                checkOrder();
            }
        }
    };

    private void checkOrder() {
        // The progress dialog opens only on the first query of a round, so queries that are queued
        // again keep the same dialog.
        if (mCount == 0) {
            ProgressDialog.getInstance().show(PayTimeoutActivity.this, getString(R.string.checking), false);
        }
        mCount++;
        // With NOTSURE every time, queries 1 to 10 run two seconds apart. The 11th call closes the
        // dialog, resets the count and stops without changing screen.
        if (mCount > 10) {
            ProgressDialog.getInstance().dismiss();
            mCount = 0;
            return;
        }
        NetworkAPI.getInstance().orderQueryEdc(payChannel, orderNo, solviroOrderNo, channelOrderNo, new NetworkAPI.NetworkCallback() {
            @Override
            public void onError(int code, final String errmsg) {
                // Online, an error ends the round with a toast of the message, or of
                // request_failed when it is empty. Offline, the network error is shown instead.
                if (NetUtil.isConnected(PayTimeoutActivity.this)) {
                    // The dialog and toast work is posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ProgressDialog.getInstance().dismiss();
                            mCount = 0;
                            Toast.makeText(Application.getInstance(), TextUtils.isEmpty(errmsg) ? getString(R.string.request_failed) : errmsg, Toast.LENGTH_SHORT).show();
                        }

                    });
                } else {
                    ProgressDialog.getInstance().dismiss(PayTimeoutActivity.this);
                    mCount = 0;
                    Util.showNetworkError(PayTimeoutActivity.this, errmsg);
                }
            }

            @Override
            public void onSuccess(int code, final String content) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        QuickPayResult result = new QuickPayResult();
                        if (result.parse(content)) {
                            // Each readable reply overwrites both order numbers.
                            solviroOrderNo = result.solviro_order_no;
                            channelOrderNo = result.channel_order_no;
                            // Returning here leaves the dialog open and mCount unchanged, so the
                            // queued check continues the same round.
                            if ("NOTSURE".equalsIgnoreCase(result.result)) {// 不确定状态，重新查询
                                Toast.makeText(Application.getInstance(), Application.getInstance().getString(R.string.user_is_paying), Toast.LENGTH_SHORT).show();
                                Message message = Message.obtain();
                                message.what = 1;
                                mHandler.sendMessageDelayed(message, 2000);
                                return;
                            } else if ("SUCCESS".equalsIgnoreCase(result.result)) {
                                paySuccess(result.time_end, result.err_msg, content);
                            } else {
                                payResult(false, result.time_end, result.err_msg, "");
                            }
                        } else {
                            // An unreadable reply ends the round with a toast of the raw text, or
                            // of request_failed when it is empty.
                            Toast.makeText(Application.getInstance(), TextUtils.isEmpty(content) ? getString(R.string.request_failed) : content, Toast.LENGTH_SHORT).show();
                        }
                        ProgressDialog.getInstance().dismiss();
                        mCount = 0;
                    }
                });
            }
        });
    }

    private void paySuccess(final String time_end, final String errmsg, final String paydata) {
        if (!TextUtils.isEmpty(mCouponCode)) {
            // 使用核销码
            NetworkAPI.getInstance().couponUse(mCouponCode, mCouponTotalFee, solviroOrderNo, new NetworkAPI.NetworkCallback() {
                @Override
                public void onError(int code, String content) {
                    payResult(true, time_end, errmsg, paydata);
                }

                @Override
                public void onSuccess(int code, String content) {
                    payResult(true, time_end, errmsg, paydata);
                }
            });
        } else {
            payResult(true, time_end, errmsg, paydata);
        }
    }

    /**
     * time_end is passed as received, with no fallback to a local time.
     */
    private void payResult(boolean isSuccess, String time_end, String errmsg, String paydata) {
        Intent intent = new Intent(this, isSuccess ? PaySuccessActivity.class : PayFailActivity.class);
        PayResultBaseActivity.writeExtra(intent, payChannel, orderNo, solviroOrderNo, channelOrderNo, amount, time_end, errmsg, paydata);
        startActivity(intent);
        finish();
    }

    /**
     * A positive answer opens MainActivity; any other answer only closes the dialog.
     */
    private void exitDialog() {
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
        exitDialog();
    }

    @Override
    protected void onDestroy() {
        // Dropping queued checks and the push callback keeps checkOrder from running for a
        // destroyed screen.
        mHandler.removeMessages(1);
        MessageManager.getInstance().unregisterMessageCallback(messageCallback);
        super.onDestroy();
    }

    private MessageManager.MessageCallback messageCallback = new MessageManager.MessageCallback() {
        @Override
        public void onNewMessage(final String content) {
            // The push is matched by substring on the Solviro order number.
            if (!TextUtils.isEmpty(content) && content.contains(solviroOrderNo)) {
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
