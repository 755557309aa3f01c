/*
 * Takes payment for an amount already set on the screen by reading the customer's code with the
 * scanner, then settles the order through a chain of messages on mHandler. A scan posts
 * MSG_QRCODE_FOUND, which calls quickPayEdc, and its reply comes back as MSG_PAY_RESULT_SUCCESS or
 * MSG_PAY_RESULT_ERROR. A success or NOTSURE reply starts up to QUERY_COUNT orderQueryEdc polls,
 * QUERY_DELAY_TIME apart, through MSG_ORDER_QUERY and its two answer messages. The network
 * callbacks mostly post messages back, so state changes and screen switches happen in
 * handleMessage. mPaying blocks further scans once a pay request starts, and the three
 * order-number fields collect what payResult and payTimeout pass on to the success, fail or
 * timeout screen.
 */
package com.gardazo.ksherpospay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardazo.ksherpospay.Constants;
import com.gardazo.ksherpospay.Language;
import com.gardazo.ksherpospay.activity.base.PayResultBaseActivity;
import com.gardazo.ksherpospay.activity.base.ScanViewActivity;
import com.gardazo.ksherpospay.network.NetworkAPI;
import com.gardazo.ksherpospay.network.entity.QuickPayResult;
import com.gardazo.ksherpospay.utils.LoginManager;
import com.gardazo.ksherpospay.utils.NetUtil;
import com.gardazo.ksherpospay.utils.StatusBarUtil;
import com.gardazo.ksherpospay.utils.StringUtil;
import com.gardazo.ksherpospay.utils.Util;
import com.gardazo.ksherpospay.view.ProgressDialog;
import com.google.zxing.Result;
import com.solviro.ksherboss.R;

/**
 * 二维码（扫码枪）收款
 *
 */
public class PayScanActivity extends ScanViewActivity {

    /**
     * Bundle key under which each message posted through sendMessageWithText carries its single
     * string.
     */
    public final static String EXTRA_CONTENT = "content";
    private final static int MSG_QRCODE_FOUND = 100;

    private final static int MSG_PAY_RESULT_SUCCESS = 101;
    private final static int MSG_PAY_RESULT_ERROR = 102;

    private final static int MSG_ORDER_QUERY_SUCCESS = 103;
    private final static int MSG_ORDER_QUERY_FAIL = 104;
    private final static int MSG_ORDER_QUERY = 106;

    /**
     * Caps the order polls after a pay reply: queries 1 to 5 run, and a NOTSURE, unreadable or
     * failed answer to the fifth goes to the timeout screen. QUERY_DELAY_TIME is the gap in
     * milliseconds between polls, so four retries add about four seconds on top of request time.
     */
    private final static int QUERY_COUNT = 5;
    private final static int QUERY_DELAY_TIME = 1000;

    private LinearLayout viewMain;

    private TextView mTextAmount;
    private TextView mTextAmountCNY;
    private TextView mTextFeeName;
    private TextView mTextScanTip;

    /**
     * Set when a scan starts a pay request and cleared only by that request's onError, so a second
     * scan cannot start a second charge.
     */
    private boolean mPaying = false;

    /**
     * mOrderNo is the value quickPayEdc returns; the other two are filled from the pay and query
     * replies. All three go to the order query and to the result screens.
     */
    private String mOrderNo = "";
    private String mSolviroOrderNo = "";
    private String mChannelOrderNo = "";
    /**
     * Counts the order polls for this payment and is incremented before each query, so the first
     * query is count 1.
     */
    private int queryCount = 0;

    /**
     * Start time of the pay request. It becomes the transaction time when a reply has no time_end,
     * and it is always the time shown on the timeout screen.
     */
    private long mTimeStamp = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_payscan);

        setCenterTitle(getString(R.string.collection));

        enableBackButton();

        // A screen with no positive amount closes at once, before the scanner is created.
        if (mAmount > 0) {
            init();
        } else {
            finish();
        }
    }

    private void init() {

        createScanView((ViewGroup) findViewById(R.id.scanViewContainer));

        viewMain = findViewById(R.id.view_main);
        mTextScanTip = findViewById(R.id.tv_pay_scan_tip);
        mTextAmount = findViewById(R.id.tv_amount);
        mTextAmountCNY = findViewById(R.id.tv_amount_cny);
        mTextFeeName = findViewById(R.id.tv_fee_name);

        // The shown figure is mAmountMdr, while quickPayEdc and the result screens get mAmount.
        mTextAmount.setText(Language.getString(Language.StringID.FEE_CHAR) + " " + StringUtil.double2Str(mAmountMdr));
        mTextFeeName.setText(Language.getString(Language.StringID.FEE_NAME));

        // Only WECHAT and ALIPAY change the look; any other channel keeps the layout's defaults,
        // including the CNY line.
        switch (mPayChannel) {

            case WECHAT:
                findViewById(R.id.view_top_wechat).setVisibility(View.VISIBLE);
                viewMain.setBackgroundColor(Constants.Color.WECHAT);
                getViewHeader().setBackgroundColor(Constants.Color.WECHAT);
                mTextScanTip.setText(getString(R.string.pay_scan_wechat_tip));
                StatusBarUtil.setColor(this, Constants.Color.WECHAT, 0);

                if (LoginManager.getInstance().isDisplayRMB()) {
                    // amount_rmb is in hundredths: 12345 shows as 123.45. When it is 0 or missing,
                    // mAmount is converted with localmoney2rmb instead.
                    long amountRMB = getIntent().getLongExtra("amount_rmb", 0);

                    mTextAmountCNY.setText(Html.fromHtml("<font color='#f76270'>≈ ¥ " + StringUtil.double2Str2(amountRMB > 0 ? amountRMB / 100F : Util.localmoney2rmb(mAmount)) + "</font> CNY"));

                } else {
                    mTextAmountCNY.setVisibility(View.GONE);
                }

                break;

            case ALIPAY:
                findViewById(R.id.view_top_alipay).setVisibility(View.VISIBLE);
                mTextAmountCNY.setVisibility(View.GONE);
                viewMain.setBackgroundColor(Constants.Color.ALIPAY);
                getViewHeader().setBackgroundColor(Constants.Color.ALIPAY);
                mTextScanTip.setText(getString(R.string.pay_scan_alipay_tip));
                StatusBarUtil.setColor(this, Constants.Color.ALIPAY, 0);

                break;
        }


    }

    private void sendMessageWithText(int what, String key, String value) {
        sendMessageWithText(what, key, value, 0);
    }

    /**
     * The message carries one string in its data bundle under key. A positive delay posts it later
     * on the same handler, and 0 or less posts it at once.
     */
    private void sendMessageWithText(int what, String key, String value, long delay) {
        Message message = new Message();
        message.what = what;
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        message.setData(bundle);
        if (delay > 0) {
            mHandler.sendMessageDelayed(message, delay);
        } else {
            mHandler.sendMessage(message);
        }
    }

    /**
     * Network callbacks post here, so replies are handled one at a time on the thread that created
     * this activity.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case MSG_QRCODE_FOUND:

                    // Scans that arrive while a payment is running are dropped.
                    if (mPaying) {
                        return;
                    }
                    String content = msg.getData().getString("content");
                    ProgressDialog.getInstance().show(PayScanActivity.this, getString(R.string.loading), false);
                    mPaying = true;
                    mTimeStamp = System.currentTimeMillis();
                    // quickPayEdc returns the order number at once; the pay reply arrives later
                    // through the callback.
                    mOrderNo = NetworkAPI.getInstance().quickPayEdc(mPayChannel, mAmount, content, new NetworkAPI.NetworkCallback() {
                        @Override
                        public void onError(int code, String content) {
                            mPaying = false;
                            // A pay error goes to the timeout screen only when the device is
                            // online. Offline, the loading goes and the network error is shown.
                            if (NetUtil.isConnected(PayScanActivity.this)) {
                                sendMessageWithText(MSG_PAY_RESULT_ERROR, EXTRA_CONTENT, content);
                            } else {
                                ProgressDialog.getInstance().dismiss(PayScanActivity.this);
                                Util.showNetworkError(PayScanActivity.this, content);
                            }
                        }

                        @Override
                        public void onSuccess(int code, String content) {
                            // mPaying stays set: the order is being settled, and each way out of
                            // it leaves this screen.
                            sendMessageWithText(MSG_PAY_RESULT_SUCCESS, EXTRA_CONTENT, content);
                        }
                    });
                    break;
                case MSG_PAY_RESULT_SUCCESS:
                    ProgressDialog.getInstance().dismiss();

                    String paydata = msg.getData().getString(EXTRA_CONTENT);
                    QuickPayResult result = new QuickPayResult();
                    if (result.parse(paydata)) {

                        mSolviroOrderNo = result.solviro_order_no;
                        mChannelOrderNo = result.channel_order_no;

                        // Both a success and a NOTSURE reply are confirmed by querying the order,
                        // and the first query starts at once.
                        if (result.isSuccess()) {
                            sendMessageWithText(MSG_ORDER_QUERY, EXTRA_CONTENT, "");
                        } else if ("NOTSURE".equalsIgnoreCase(result.result)) {// 不确定状态，重新查询
                            sendMessageWithText(MSG_ORDER_QUERY, EXTRA_CONTENT, "");
                        } else {
                            // err_code is shown when present; err_msg is used only when err_code
                            // is empty.
                            payResult(false, result.time_end, TextUtils.isEmpty(result.err_code) ? result.err_msg : result.err_code, paydata);
                        }
                    } else {
                        // An unreadable reply is shown on the fail screen as raw text, or as the
                        // request_failed text when it is empty.
                        payResult(false, "", TextUtils.isEmpty(paydata) ? getString(R.string.request_failed) : paydata, "");
                    }
                    break;
                // A failed pay request, or a query made offline, may still have charged the
                // customer, so it leads to the timeout screen, not the fail screen.
                case MSG_PAY_RESULT_ERROR:
                    ProgressDialog.getInstance().dismiss();
                    payTimeout();
                    break;

                case MSG_ORDER_QUERY:
                    queryCount++;
                    // Should a query message arrive after the fifth, the counter is reset and
                    // nothing else happens: no request and no screen change.
                    if (queryCount > QUERY_COUNT) {
                        queryCount = 0;
                        return;
                    }
                    ProgressDialog.getInstance().show(PayScanActivity.this, getString(R.string.user_is_paying), false);

                    NetworkAPI.getInstance().orderQueryEdc(mPayChannel, mOrderNo, mSolviroOrderNo, mChannelOrderNo, new NetworkAPI.NetworkCallback() {
                        @Override
                        public void onError(int code, String errmsg) {
                            if (NetUtil.isConnected(PayScanActivity.this)) {
                                sendMessageWithText(MSG_ORDER_QUERY_FAIL, EXTRA_CONTENT, errmsg);
                            } else {
                                Util.showNetworkError(PayScanActivity.this, errmsg);
                                // Offline the order stays unknown, so it ends on the timeout
                                // screen, where it can be checked again.
                                sendMessageWithText(MSG_PAY_RESULT_ERROR, EXTRA_CONTENT, errmsg);
                            }
                        }

                        @Override
                        public void onSuccess(int code, String content) {
                            sendMessageWithText(MSG_ORDER_QUERY_SUCCESS, EXTRA_CONTENT, content);
                        }
                    });
                    break;
                case MSG_ORDER_QUERY_SUCCESS:
                    ProgressDialog.getInstance().dismiss();

                    String queryData = msg.getData().getString(EXTRA_CONTENT);
                    QuickPayResult queryResult = new QuickPayResult();
                    if (queryResult.parse(queryData)) {
                        // Numbers are replaced only when the answer carries them, so an answer
                        // without them keeps the ones from the pay reply.
                        if (!TextUtils.isEmpty(queryResult.solviro_order_no)) {
                            mSolviroOrderNo = queryResult.solviro_order_no;
                        }
                        if (!TextUtils.isEmpty(queryResult.channel_order_no)) {
                            mChannelOrderNo = queryResult.channel_order_no;
                        }
                        if ("NOTSURE".equalsIgnoreCase(queryResult.result)) {// 不确定状态，重新查询
                            // For example, a NOTSURE answer at count 3 schedules query 4 in 1000
                            // ms, and one at count 5 opens the timeout screen.
                            if (queryCount >= QUERY_COUNT) {
                                payTimeout();
                            } else {
                                sendMessageWithText(MSG_ORDER_QUERY, EXTRA_CONTENT, "", QUERY_DELAY_TIME);
                            }
                        } else if ("SUCCESS".equalsIgnoreCase(queryResult.result)) {
                            // The query reply, not the pay reply, becomes paydata for the success
                            // screen.
                            paySuccess(queryResult.time_end, queryResult.err_msg, queryData);
                        } else {
                            // Any result other than NOTSURE or SUCCESS opens the fail screen with
                            // err_msg and no paydata.
                            payResult(false, queryResult.time_end, queryResult.err_msg, "");
                        }
                    } else {
                        // An unreadable answer is handled like NOTSURE: it is retried, or it goes
                        // to the timeout screen after the fifth query.
                        if (queryCount >= QUERY_COUNT) {
                            payTimeout();
                        } else {
                            sendMessageWithText(MSG_ORDER_QUERY, EXTRA_CONTENT, "", QUERY_DELAY_TIME);
                        }
                    }
                    break;
                case MSG_ORDER_QUERY_FAIL:
                    ProgressDialog.getInstance().dismiss();
                    // An online query error follows the same retry-or-timeout rule.
                    if (queryCount >= QUERY_COUNT) {
                        payTimeout();
                    } else {
                        sendMessageWithText(MSG_ORDER_QUERY, EXTRA_CONTENT, "", QUERY_DELAY_TIME);
                    }
                    break;
            }
        }
    };

    /**
     * Redeems the coupon against the Solviro order number first. The success screen opens whether
     * redemption succeeds or fails.
     */
    private void paySuccess(final String time_end, final String errmsg, final String paydata) {
        if (!TextUtils.isEmpty(mCouponCode)) {
            // 使用核销码
            NetworkAPI.getInstance().couponUse(mCouponCode, mCouponTotalFee, mSolviroOrderNo, new NetworkAPI.NetworkCallback() {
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
     * Opens the success or fail screen with all order numbers, then finishes this one. An empty
     * time_end is replaced by mTimeStamp, formatted.
     */
    private void payResult(boolean isSuccess, String time_end, String errmsg, String paydata) {
        Intent intent = new Intent(this, isSuccess ? PaySuccessActivity.class : PayFailActivity.class);
        if (TextUtils.isEmpty(time_end)) {
            time_end = StringUtil.formatTime(mTimeStamp, null);
        }
        PayResultBaseActivity.writeExtra(intent, mPayChannel, mOrderNo, mSolviroOrderNo, mChannelOrderNo, mAmount, time_end, errmsg, paydata);
        startActivity(intent);
        finish();
    }

    private void payTimeout() {
        Intent intent = new Intent(this, PayTimeoutActivity.class);
        // The coupon code and fee go along so the timeout screen can redeem the coupon if a later
        // check finds the order paid.
        PayResultBaseActivity.writeExtra(intent, mPayChannel, mOrderNo, mSolviroOrderNo, mChannelOrderNo, mAmount, StringUtil.formatTime(mTimeStamp, null), "", "");
        intent.putExtra("coupon_code", mCouponCode);
        intent.putExtra("coupon_total_fee", mCouponTotalFee);
        startActivity(intent);
        finish();
    }

    /**
     * Queries and scans still waiting in mHandler go with the screen.
     */
    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onScanResult(Result result) {
        if (result != null && !TextUtils.isEmpty(result.getText())) {
            // Null or empty results are ignored. The text is posted 100 ms later as
            // MSG_QRCODE_FOUND, where the mPaying check drops repeat scans.
            sendMessageWithText(MSG_QRCODE_FOUND, EXTRA_CONTENT, result.getText(), 100);
        }
    }
}
