/*
 * Collection screen that shows the amount, the enabled wallet logos and an optional CNY estimate,
 * then reads a customer QR code and charges it. Steps pass through mHandler as messages: a found
 * code starts a quick pay, and its reply either ends the payment or starts order queries. Queries
 * repeat one second apart until the order settles or the query limit is reached. mPaying, the
 * three order numbers, mTimeStamp and queryCount are shared across these messages. Settled
 * outcomes open a success, fail or timeout screen and finish this one.
 */
package com.gardazo.ksherpospay.japan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardazo.ksherpospay.Constants;
import com.gardazo.ksherpospay.Language;
import com.gardazo.ksherpospay.activity.base.PayResultBaseActivity;
import com.gardazo.ksherpospay.coupon.activity.PayFailActivity;
import com.gardazo.ksherpospay.coupon.activity.PaySuccessActivity;
import com.gardazo.ksherpospay.coupon.activity.PayTimeoutActivity;
import com.gardazo.ksherpospay.coupon.activity.base.ScanViewActivity;
import com.gardazo.ksherpospay.network.NetworkAPI;
import com.gardazo.ksherpospay.network.entity.DeviceInitResult;
import com.gardazo.ksherpospay.network.entity.QuickPayResult;
import com.gardazo.ksherpospay.utils.LoginManager;
import com.gardazo.ksherpospay.utils.NetUtil;
import com.gardazo.ksherpospay.utils.StatusBarUtil;
import com.gardazo.ksherpospay.utils.StringUtil;
import com.gardazo.ksherpospay.utils.Util;
import com.gardazo.ksherpospay.view.ProgressDialog;
import com.google.zxing.Result;
import com.solviro.ksherboss.R;

public class PayScanActivity extends ScanViewActivity {
    /**
     * 字符串内容
     */
    public static final String EXTRA_CONTENT = "content";
    /**
     * 二维码获取成功
     */
    private static final int MSG_QRCODE_FOUND = 100;
    /**
     * 支付请求成功
     */
    private static final int MSG_PAY_RESULT_SUCCESS = 101;
    /**
     * 支付请求失败
     */
    private static final int MSG_PAY_RESULT_ERROR = 102;
    /**
     * 订单查询成功
     */
    private static final int MSG_ORDER_QUERY_SUCCESS = 103;
    /**
     * 订单查询失败
     */
    private static final int MSG_ORDER_QUERY_FAIL = 104;
    /**
     * 订单查询
     */
    private static final int MSG_ORDER_QUERY = 106;
    private TextView mTextAmount;
    /**
     * Filled only when use_wechat is set and the login asks to display RMB; otherwise it keeps
     * what the layout gives it.
     */
    private TextView mTextAmountCNY;
    private TextView mTextFeeName;
    /**
     * 是否在支付过程中
     */
    private boolean mPaying = false;
    /**
     * 支付前生成的订单号
     */
    private String mOrderNo = "";
    /**
     * SOLVIRO 订单号
     */
    private String mSolviroOrderNo = "";
    /**
     * 渠道订单号
     */
    private String mChannelOrderNo = "";
    /**
     * 支付的时间戳
     */
    private long mTimeStamp = 0;
    /**
     * 查询状态次数
     */
    private int queryCount = 0;
    /**
     * 查询的次数
     */
    private static final int QUERY_COUNT = 5;
    /**
     * 延迟设置
     */
    private static final int QUERY_DELAY_TIME = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payscan_coupon_japan);
        setCenterTitle(getString(R.string.collection));
        enableBackButton();

        // Without a positive inherited mAmount there is nothing to collect, so the screen closes
        // before any scan view is created.
        if (mAmount > 0) {
            init();
        } else {
            finish();
        }
    }

    private void init() {
        // The scan view is created only here, after the amount check has passed.
        createScanView((ViewGroup) findViewById(R.id.scanViewContainer));
        mTextAmount = findViewById(R.id.tv_amount);
        mTextFeeName = findViewById(R.id.tv_fee_name);
        mTextAmountCNY = findViewById(R.id.tv_amount_cny);

        mTextAmount.setText(Language.getString(Language.StringID.FEE_CHAR) + " " + StringUtil.double2Str(mAmount));
        mTextFeeName.setText(Language.getString(Language.StringID.FEE_NAME));
        StatusBarUtil.setColor(PayScanActivity.this, Constants.Color.MAIN, 0);
        DeviceInitResult deviceInitResult = DeviceInitResult.loadLocalData();
        // With all four wallets enabled a combined header is shown; otherwise the common header
        // shows one logo for each enabled wallet.
        if (deviceInitResult.use_wechat && deviceInitResult.use_alipay && deviceInitResult.use_jkopay && deviceInitResult.use_alipayplus) {
            findViewById(R.id.view_top_common).setVisibility(View.GONE);
            findViewById(R.id.view_top_all).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.view_top_common).setVisibility(View.VISIBLE);
            findViewById(R.id.view_top_all).setVisibility(View.GONE);
            findViewById(R.id.logo_wechat).setVisibility(deviceInitResult.use_wechat ? View.VISIBLE : View.GONE);
            findViewById(R.id.logo_alipay).setVisibility(deviceInitResult.use_alipay ? View.VISIBLE : View.GONE);
            findViewById(R.id.logo_alipayplus).setVisibility(deviceInitResult.use_alipayplus ? View.VISIBLE : View.GONE);
            findViewById(R.id.logo_jkopay).setVisibility(deviceInitResult.use_jkopay ? View.VISIBLE : View.GONE);
        }
        if (deviceInitResult.use_wechat && LoginManager.getInstance().isDisplayRMB()) {      // 显示人民币折合值
            // amount_rmb is in hundredths, so 1234 gives 12.34; when the extra is absent or zero,
            // the estimate is converted from mAmount instead.
            long amountRMB = getIntent().getLongExtra("amount_rmb", 0L);

            String money;
            if (amountRMB > 0) {
                money = StringUtil.double2Str2(amountRMB / 100.0f);
            } else {
                money = StringUtil.double2Str2(Util.localmoney2rmb(mAmount));
            }
            String amountRmbHtml = "<font color='#f76270'>≈ ¥ " + money + "</font> CNY";
            Spanned textRmb = Html.fromHtml(amountRmbHtml);
            mTextAmountCNY.setText(textRmb);
        }
    }

    /**
     * Handler() binds to the looper of the thread that builds it, here the activity's construction
     * thread, so the steps below run there one at a time in posting order.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MSG_QRCODE_FOUND:
                    // A code that arrives while a charge is in progress is dropped; this also
                    // drops the second of two scans posted close together.
                    if (mPaying) {
                        return;
                    }

                    String content = msg.getData().getString(EXTRA_CONTENT);

                    // The dialog cannot be cancelled and stays up until an error path or a query
                    // result dismisses it.
                    ProgressDialog.getInstance().show(PayScanActivity.this, getString(R.string.loading), false);
                    mPaying = true;
                    mTimeStamp = System.currentTimeMillis(); // 获取了二维码之后才开始计时
                    // mOrderNo is returned at once, before the callback. Later order queries send
                    // it together with the Solviro and channel order numbers.
                    mOrderNo = NetworkAPI.getInstance().quickPayEdc(mPayChannel, mAmount, content, new NetworkAPI.NetworkCallback() {
                        @Override
                        public void onError(int code, String result) {
                            mPaying = false;
                            // A request error while online goes to the timeout screen, not the
                            // fail screen. In both cases mPaying is cleared first, so a new scan
                            // is accepted again; offline, the loading goes too.
                            if (NetUtil.isConnected(PayScanActivity.this)) {
                                sendMessageWithText(MSG_PAY_RESULT_ERROR, EXTRA_CONTENT, result);
                            } else {
                                ProgressDialog.getInstance().dismiss(PayScanActivity.this);
                                Util.showNetworkError(PayScanActivity.this, result);
                            }
                        }

                        @Override
                        public void onSuccess(int code, String result) {
                            // mPaying stays set: the order is being settled, and each way out of
                            // it leaves this screen.
                            sendMessageWithText(MSG_PAY_RESULT_SUCCESS, EXTRA_CONTENT, result);
                        }
                    });
                    break;
                case MSG_PAY_RESULT_SUCCESS:
                    String quickpayChargeResult = msg.getData().getString(EXTRA_CONTENT);
                    QuickPayResult quickPayResult = new QuickPayResult();

                    // The order numbers from the reply are kept so that later queries and the
                    // result screens can name the order.
                    if (quickPayResult.parse(quickpayChargeResult)) {
                        mSolviroOrderNo = quickPayResult.solviro_order_no;
                        mChannelOrderNo = quickPayResult.channel_order_no;

                        // 如果直接请求参数直接是SUCCESS，也需要再次主动查询订单，避免丢单情况
                        if (quickPayResult.isSuccess()) {
                            sendMessageWithText(MSG_ORDER_QUERY, EXTRA_CONTENT, "");
                        } else if ("NOTSURE".equalsIgnoreCase(quickPayResult.result)) {  //待查询模式
                            sendMessageWithText(MSG_ORDER_QUERY, EXTRA_CONTENT, "");
                        } else { //如果不成功、报交易失败
                            payResult(false, quickPayResult.time_end, getErrMsg(quickPayResult), quickpayChargeResult);
                        }
                    } else {
                        // If parsing fails, the reply text itself becomes the error shown; an
                        // empty reply falls back to request_failed.
                        payResult(false, "", TextUtils.isEmpty(quickpayChargeResult) ? getString(R.string.request_failed) : quickpayChargeResult, "");
                    }
                    break;
                // Reached after a quick-pay error while online or a query error while offline; in
                // both cases the order state is unknown, so it ends on the timeout screen.
                case MSG_PAY_RESULT_ERROR:
                    ProgressDialog.getInstance().dismiss();
                    payTimeout();
                    break;
                // A query reply overwrites an order number only when it carries one, so numbers
                // learned from the quick pay survive a reply that lacks them.
                case MSG_ORDER_QUERY_SUCCESS:
                    ProgressDialog.getInstance().dismiss();
                    String queryData = msg.getData().getString(EXTRA_CONTENT);
                    QuickPayResult queryResult = new QuickPayResult();

                    if (queryResult.parse(queryData)) {
                        if (!TextUtils.isEmpty(queryResult.solviro_order_no)) {
                            mSolviroOrderNo = queryResult.solviro_order_no;
                        }
                        if (!TextUtils.isEmpty(queryResult.channel_order_no)) {
                            mChannelOrderNo = queryResult.channel_order_no;
                        }

                        if ("NOTSURE".equalsIgnoreCase(queryResult.result)) {
                            // NOTSURE and unparsable replies share the retry rule of
                            // MSG_ORDER_QUERY_FAIL: with queryCount already at QUERY_COUNT (5) the
                            // timeout screen opens, otherwise another query follows after
                            // QUERY_DELAY_TIME ms.
                            if (queryCount >= QUERY_COUNT) {
                                payTimeout();
                            } else {
                                sendMessageWithText(MSG_ORDER_QUERY, EXTRA_CONTENT, "", QUERY_DELAY_TIME);
                            }
                        } else if ("SUCCESS".equalsIgnoreCase(queryResult.result)) {
                            paySuccess(queryResult.time_end, queryResult.err_msg, queryData);
                        } else {
                            // Any other result is a final failure; unlike the success branch, the
                            // raw reply is not passed on to the fail screen.
                            payResult(false, queryResult.time_end, getErrMsg(queryResult), "");
                        }
                    } else {
                        if (queryCount >= QUERY_COUNT) {
                            payTimeout();
                        } else {
                            sendMessageWithText(MSG_ORDER_QUERY, EXTRA_CONTENT, "", QUERY_DELAY_TIME);
                        }
                    }
                    break;
                case MSG_ORDER_QUERY_FAIL:
                    ProgressDialog.getInstance().dismiss();
                    // Trace: the first query makes queryCount 1, and failures at counts 1 to 4
                    // each schedule another query one second later. The fifth failing query, at
                    // count 5, opens the timeout screen, so at most five queries run in that
                    // chain.
                    if (queryCount >= QUERY_COUNT) {
                        payTimeout();
                    } else {
                        sendMessageWithText(MSG_ORDER_QUERY, EXTRA_CONTENT, "", QUERY_DELAY_TIME);
                    }
                    break;
                case MSG_ORDER_QUERY:
                    // queryCount is raised only here. Past the limit it goes back to zero and no
                    // query is sent.
                    queryCount++;
                    if (queryCount > QUERY_COUNT) { //限制查询次数
                        queryCount = 0;
                        return;
                    }
                    // Shown again for every query with the user-is-paying text; the result
                    // branches dismiss it again.
                    ProgressDialog.getInstance().show(PayScanActivity.this, getString(R.string.user_is_paying), false);
                    // mOrderNo comes from quickPayEdc; the other two numbers are the latest ones
                    // learned from a reply.
                    NetworkAPI.getInstance().orderQueryEdc(mPayChannel, mOrderNo, mSolviroOrderNo, mChannelOrderNo, new NetworkAPI.NetworkCallback() {
                        @Override
                        public void onError(int code, String result) {
                            if (NetUtil.isConnected(PayScanActivity.this)) {
                                sendMessageWithText(MSG_ORDER_QUERY_FAIL, EXTRA_CONTENT, result);
                            } else {
                                Util.showNetworkError(PayScanActivity.this, result);
                                // Offline the order stays unknown, so it ends on the timeout
                                // screen, where it can be checked again.
                                sendMessageWithText(MSG_PAY_RESULT_ERROR, EXTRA_CONTENT, result);
                            }
                        }

                        @Override
                        public void onSuccess(int code, String result) {
                            sendMessageWithText(MSG_ORDER_QUERY_SUCCESS, EXTRA_CONTENT, result);
                        }
                    });
                    break;
            }
        }
    };

    private void sendMessageWithText(int what, String key, String text) {
        sendMessageWithText(what, key, text, 0);
    }

    /**
     * Wraps text under key in the message's Bundle; a delay of zero or less sends it at once,
     * otherwise after delay milliseconds.
     */
    private void sendMessageWithText(int what, String key, String text, long delay) {
        Message msg = new Message();
        msg.what = what;
        Bundle data = new Bundle();
        data.putString(key, text);
        msg.setData(data);
        if (delay > 0) {
            mHandler.sendMessageDelayed(msg, delay);
        } else {
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Returns err_msg unless err_code is set and matches it ignoring case, in which case
     * err_code's spelling is used: FAIL with fail gives FAIL, FAIL with Card declined gives Card
     * declined, and an empty code gives err_msg.
     */
    private String getErrMsg(QuickPayResult bean) {
        return TextUtils.isEmpty(bean.err_code) ? bean.err_msg : bean.err_code.equalsIgnoreCase(bean.err_msg) ? bean.err_code : bean.err_msg;
    }

    /**
     * The coupon is marked used against the Solviro order number. The success screen opens whether
     * that call succeeds or fails.
     */
    private void paySuccess(final String time_end, final String errmsg, final String paydata) {
        // Without a coupon there is no extra call, and the success screen opens directly.
        if (mCouponUseIN != null) {
            mCouponUseIN.mch_order_no = mSolviroOrderNo;
            NetworkAPI.getInstance().couponUse(mCouponUseIN, new NetworkAPI.NetworkCallback() {
                @Override
                public void onError(int code, String result) {
                    payResult(true, time_end, errmsg, paydata);
                }

                @Override
                public void onSuccess(int code, String data) {
                    payResult(true, time_end, errmsg, paydata);
                }
            });
        } else {
            payResult(true, time_end, errmsg, paydata);
        }
    }

    /**
     * 跳转支付结果界面
     */
    private void payResult(boolean success, String endTime, String errmsg, String paydata) {
        // The class alone decides success or failure; the extras written are the same for both,
        // including the coupon object.
        Intent intent = new Intent(this, success ? PaySuccessActivity.class : PayFailActivity.class);
        // Without a server end time, the result shows the moment the QR code was read.
        if (TextUtils.isEmpty(endTime)) {
            endTime = StringUtil.formatTime(mTimeStamp, null);
        }
        PayResultBaseActivity.writeExtra(intent, mPayChannel, mOrderNo, mSolviroOrderNo, mChannelOrderNo, mAmount, endTime, errmsg, paydata, mCouponUseIN);
        startActivity(intent);
        // Finishing here, and in payTimeout, is what ends this screen once a result is settled.
        finish();
    }

    /**
     * 支付超时
     */
    private void payTimeout() {
        Intent intent = new Intent(this, PayTimeoutActivity.class);
        // Unlike paySuccess, the coupon is not used here; it only gets mSolviroOrderNo and goes to
        // the timeout screen along with the coupon code and total fee.
        if (mCouponUseIN != null) {
            mCouponUseIN.mch_order_no = mSolviroOrderNo;
        }
        PayResultBaseActivity.writeExtra(intent, mPayChannel, mOrderNo, mSolviroOrderNo, mChannelOrderNo, mAmount, StringUtil.formatTime(mTimeStamp, null), "", "", mCouponUseIN);
        intent.putExtra("coupon_code", mCouponCode);
        intent.putExtra("coupon_total_fee", mCouponTotalFee);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onScanResult(Result result) {
        // Null or empty results are ignored; valid ones are posted 100 ms later, and repeated
        // scans are filtered by mPaying in the handler.
        if (result != null && !TextUtils.isEmpty(result.getText())) {
            sendMessageWithText(MSG_QRCODE_FOUND, EXTRA_CONTENT, result.getText(), 100);
        }
    }

    @Override
    protected void onDestroy() {
        // Removing all pending messages keeps delayed queries and scans from running against a
        // destroyed activity.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
