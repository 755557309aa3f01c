/*
 * Scans a customer's QR code to charge a positive amount on one pay channel, after styling the
 * screen in that channel's colours and tip. Each step runs as a message on mHandler. A found code
 * starts quickPayEdc. A SUCCESS or NOTSURE reply leads to up to five order queries about a second
 * apart. Each path ends on the success, fail or timeout screen, which gets the order numbers,
 * amount, time and coupon through PayResultBaseActivity.writeExtra, and this screen then finishes.
 * mPaying blocks further scans once a payment starts, and queryCount limits the queries.
 */
package com.gardazo.ksherpospay.coupon.activity;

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
import com.gardazo.ksherpospay.coupon.activity.base.ScanViewActivity;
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

public class PayScanActivity extends ScanViewActivity {

    /**
     * Bundle key that carries each message's text: the scanned content, a server response or an
     * error message.
     */
    public final static String EXTRA_CONTENT = "content";

    /**
     * Message codes for mHandler. A payment moves from QRCODE_FOUND to PAY_RESULT_SUCCESS or
     * PAY_RESULT_ERROR, then cycles through ORDER_QUERY and ORDER_QUERY_SUCCESS or
     * ORDER_QUERY_FAIL.
     */
    private static final int MSG_PAY_RESULT_ERROR = 102;
    private static final int MSG_PAY_RESULT_SUCCESS = 101;
    private static final int MSG_QRCODE_FOUND = 100;
    private static final int MSG_ORDER_QUERY = 106;
    private static final int MSG_ORDER_QUERY_SUCCESS = 103;
    private static final int MSG_ORDER_QUERY_FAIL = 104;

    /**
     * Milliseconds between one order query's reply and the next query.
     */
    private static final int QUERY_DELAY_TIME = 1000;
    /**
     * Largest number of order queries before the timeout screen is shown.
     */
    private static final int QUERY_COUNT = 5;


    /**
     * Set when a scan starts a payment; later MSG_QRCODE_FOUND messages are dropped while it is
     * true.
     */
    private boolean mPaying = false;

    private TextView mTextScanTip;

    private TextView mTextAmount;
    private TextView mTextAmountCNY;
    private TextView mTextFeeName;
    private LinearLayout viewMain;

    /**
     * mOrderNo is what quickPayEdc returns. The two other numbers come from the pay reply and are
     * replaced by query replies only when those are non-empty. All three are passed on to the
     * query and the result screens.
     */
    private String mOrderNo = "";
    private String mSolviroOrderNo = "";
    private String mChannelOrderNo = "";
    /**
     * Time the payment request was sent. It is formatted as the end time whenever the server gives
     * none, and always on the timeout screen.
     */
    private long mTimeStamp = 0;

    /**
     * Counts order queries for this payment; it increases before each query is sent.
     */
    private int queryCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_payscan_coupon2);
        setCenterTitle(getString(R.string.collection));
        enableBackButton();

        // An amount of zero or less closes the screen without creating the scanner or views.
        if (mAmount > 0) {
            init();
        }else{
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

        // The displayed amount is mAmountMdr, while quickPayEdc is charged mAmount.
        mTextAmount.setText(Language.getString(Language.StringID.FEE_CHAR) + " " + StringUtil.double2Str(mAmountMdr));
        mTextFeeName.setText(Language.getString(Language.StringID.FEE_NAME));

        // Each case shows the channel's top view and sets the background, header and status bar
        // colour. ALIPAYPLUS reuses the Alipay colour with the generic QR tip. Any other channel
        // keeps the layout's defaults.
        switch (mPayChannel) {
            case WECHAT:
                findViewById(R.id.view_top_wechat).setVisibility(View.VISIBLE);
                viewMain.setBackgroundColor(Constants.Color.WECHAT);
                getViewHeader().setBackgroundColor(Constants.Color.WECHAT);

                mTextScanTip.setText(getString(R.string.pay_scan_wechat_tip));
                StatusBarUtil.setColor(this, Constants.Color.WECHAT, 0);

                if (LoginManager.getInstance().isDisplayRMB()) {
                    // EXTRA_AMOUNT_RMB is read as hundredths: 1250 shows ≈ ¥ 12.50. A value of 0
                    // falls back to converting mAmount with Util.localmoney2rmb.
                    long amount_rmb = getIntent().getLongExtra(EXTRA_AMOUNT_RMB, 0);
                    mTextAmountCNY.setText(Html.fromHtml("<font color='#f76270'>≈ ¥ " + StringUtil.double2Str2(amount_rmb > 0 ? amount_rmb / 100f : Util.localmoney2rmb(mAmount)) + "</font> CNY"));
                }else {
                    mTextAmountCNY.setVisibility(View.GONE);
                }

                break;
            case ALIPAY:
                findViewById(R.id.view_top_alipay).setVisibility(View.VISIBLE);
                viewMain.setBackgroundColor(Constants.Color.ALIPAY);
                getViewHeader().setBackgroundColor(Constants.Color.ALIPAY);

                mTextScanTip.setText(getString(R.string.pay_scan_alipay_tip));
                mTextAmountCNY.setVisibility(View.GONE);
                StatusBarUtil.setColor(this, Constants.Color.ALIPAY, 0);
                break;
            case TRUEMONEY:
                findViewById(R.id.view_top_truemoney).setVisibility(View.VISIBLE);
                viewMain.setBackgroundColor(Constants.Color.TRUEMONEY);
                getViewHeader().setBackgroundColor(Constants.Color.TRUEMONEY);

                mTextScanTip.setText(getString(R.string.pay_scan_truemoney_tip));
                mTextAmountCNY.setVisibility(View.GONE);
                StatusBarUtil.setColor(this, Constants.Color.TRUEMONEY, 0);
                break;
            case JKOPAY:
                findViewById(R.id.view_jkopay).setVisibility(View.VISIBLE);
                viewMain.setBackgroundColor(Constants.Color.JKOPAY);
                getViewHeader().setBackgroundColor(Constants.Color.JKOPAY);

                mTextScanTip.setText(getString(R.string.pay_scan_jkopay_tip));
                mTextAmountCNY.setVisibility(View.GONE);
                StatusBarUtil.setColor(this, Constants.Color.JKOPAY, 0);
                break;
            case ALIPAYPLUS:
                findViewById(R.id.view_alipayplus).setVisibility(View.VISIBLE);
                viewMain.setBackgroundColor(Constants.Color.ALIPAY);
                getViewHeader().setBackgroundColor(Constants.Color.ALIPAY);

                mTextScanTip.setText(getString(R.string.pay_qrcode_scan_tip));
                mTextAmountCNY.setVisibility(View.GONE);
                StatusBarUtil.setColor(this, Constants.Color.ALIPAY, 0);
                break;
        }


    }

    /**
     * Posts the message at once.
     */
    private void sendMessageWithText(int what, String key, String text) {
        sendMessageWithText(what, key, text, 0);
    }

    /**
     * Builds a fresh Message whose Bundle holds one string under key. A delay above zero posts it
     * later; zero or less posts it now.
     */
    private void sendMessageWithText(int what, String key, String text, long delayMs) {
        Message msg = new Message();
        msg.what = what;
        Bundle bundle = new Bundle();
        bundle.putString(key, text);
        msg.setData(bundle);
        if (delayMs > 0) {
            mHandler.sendMessageDelayed(msg, delayMs);
        } else {
            mHandler.sendMessage(msg);
        }
    }

    @Override
    protected void onScanResult(Result result) {
        if (result != null && !TextUtils.isEmpty(result.getText())) {
            // Posted 100 ms later. Repeated decodes may queue several messages, but only the first
            // one reaching the handler while mPaying is false starts a payment.
            sendMessageWithText(MSG_QRCODE_FOUND, EXTRA_CONTENT, result.getText(), 100);
        }
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_QRCODE_FOUND:
                    if (mPaying) {
                        return;
                    }
                    String content = msg.getData().getString(EXTRA_CONTENT);

                    // The loading dialog blocks the screen until a pay or query handler dismisses
                    // it.
                    ProgressDialog.getInstance().show(PayScanActivity.this, getString(R.string.loading), false);

                    mPaying = true;
                    mTimeStamp = System.currentTimeMillis();
                    // The order number is taken from the call's return value before any callback
                    // runs. The callbacks only post messages, so their handling happens back on
                    // mHandler.
                    mOrderNo = NetworkAPI.getInstance().quickPayEdc(mPayChannel, mAmount, content, new NetworkAPI.NetworkCallback() {
                        @Override
                        public void onError(int errCode, String msg) {
                            mPaying = false;
                            // When offline, the loading goes and a network error is shown. Nothing
                            // is posted, so no result screen opens from this path.
                            if (NetUtil.isConnected(PayScanActivity.this)) {
                                // A failed pay request while online goes to MSG_PAY_RESULT_ERROR,
                                // which opens the timeout screen, not the fail screen.
                                sendMessageWithText(MSG_PAY_RESULT_ERROR, EXTRA_CONTENT, msg);
                            } else {
                                ProgressDialog.getInstance().dismiss(PayScanActivity.this);
                                Util.showNetworkError(PayScanActivity.this, msg);
                            }
                        }

                        @Override
                        public void onSuccess(int errCode, String response) {
                            // mPaying stays set: the order is being settled, and each way out of
                            // it leaves this screen.
                            sendMessageWithText(MSG_PAY_RESULT_SUCCESS, EXTRA_CONTENT, response);
                        }
                    });
                    break;
                case MSG_PAY_RESULT_SUCCESS:
                    ProgressDialog.getInstance().dismiss();
                    String paydata = msg.getData().getString(EXTRA_CONTENT);
                    QuickPayResult quickPayResult = new QuickPayResult();

                    // A reply that does not parse opens the fail screen. Its message is the raw
                    // reply, or the request_failed string when the reply is empty.
                    if (!quickPayResult.parse(paydata)) {
                        payResult(false, "", TextUtils.isEmpty(paydata) ? getString(R.string.request_failed) : paydata, "");
                    } else {
                        mSolviroOrderNo = quickPayResult.solviro_order_no;
                        mChannelOrderNo = quickPayResult.channel_order_no;
                        // SUCCESS and NOTSURE are both confirmed by order queries; any other
                        // result opens the fail screen with getErrMsg and the full reply.
                        if (quickPayResult.isSuccess()) {
                            sendMessageWithText(MSG_ORDER_QUERY, EXTRA_CONTENT, "");
                        } else if ("NOTSURE".equalsIgnoreCase(quickPayResult.result)) {
                            sendMessageWithText(MSG_ORDER_QUERY, EXTRA_CONTENT, "");
                        } else {
                            payResult(false, quickPayResult.time_end, getErrMsg(quickPayResult), paydata);
                        }
                    }
                    break;
                case MSG_PAY_RESULT_ERROR:
                    ProgressDialog.getInstance().dismiss();
                    payTimeout();
                    break;
                case MSG_ORDER_QUERY:
                    // Example: the first query runs with queryCount 1 and the fifth with 5. A
                    // sixth request would see 6, reset the count to 0 and send nothing.
                    queryCount++;

                    if (queryCount > QUERY_COUNT) {
                        queryCount = 0;
                        return;
                    }

                    // The dialog is shown again for each query, because the reply handlers dismiss
                    // it.
                    ProgressDialog.getInstance().show(PayScanActivity.this, getString(R.string.user_is_paying), false);

                    NetworkAPI.getInstance().orderQueryEdc(mPayChannel, mOrderNo, mSolviroOrderNo, mChannelOrderNo, new NetworkAPI.NetworkCallback() {
                        @Override
                        public void onError(int errCode, String msg) {
                            // A failed query is retried like any other until the timeout screen;
                            // when offline, the network error is shown as well.
                            sendMessageWithText(MSG_ORDER_QUERY_FAIL, EXTRA_CONTENT, msg);
                            if (!NetUtil.isConnected(PayScanActivity.this)) {
                                Util.showNetworkError(PayScanActivity.this, msg);
                            }
                        }

                        @Override
                        public void onSuccess(int errCode, String response) {
                            sendMessageWithText(MSG_ORDER_QUERY_SUCCESS, EXTRA_CONTENT, response);
                        }
                    });
                    break;
                case MSG_ORDER_QUERY_SUCCESS:
                    ProgressDialog.getInstance().dismiss();
                    String orderQuery = msg.getData().getString(EXTRA_CONTENT);
                    QuickPayResult queryResult = new QuickPayResult();

                    if (!queryResult.parse(orderQuery)) {

                        // A query reply that does not parse is handled like NOTSURE: it is
                        // retried, or the timeout screen opens once five queries have run.
                        if (queryCount >= QUERY_COUNT) {

                            payTimeout();
                        } else {
                            sendMessageWithText(MSG_ORDER_QUERY, EXTRA_CONTENT, "", QUERY_DELAY_TIME);
                        }
                    } else {
                        // Order numbers missing from the query reply keep the values from the pay
                        // reply.
                        if (!TextUtils.isEmpty(queryResult.solviro_order_no)) {
                            mSolviroOrderNo = queryResult.solviro_order_no;
                        }
                        if (!TextUtils.isEmpty(queryResult.channel_order_no)) {
                            mChannelOrderNo = queryResult.channel_order_no;
                        }

                        // Example: NOTSURE at queryCount 3 schedules query 4 after 1000 ms;
                        // NOTSURE at queryCount 5 opens the timeout screen.
                        if ("NOTSURE".equalsIgnoreCase(queryResult.result)) {
                            if (queryCount >= QUERY_COUNT) {
                                payTimeout();
                            } else {
                                sendMessageWithText(MSG_ORDER_QUERY, EXTRA_CONTENT, "", QUERY_DELAY_TIME);
                            }
                        } else if ("SUCCESS".equalsIgnoreCase(queryResult.result)) {
                            // The whole query reply becomes the paydata that the success screen
                            // parses.
                            paySuccess(queryResult.time_end, queryResult.err_msg, orderQuery);
                        } else {
                            // A definite failure opens the fail screen with empty paydata.
                            payResult(false, queryResult.time_end, getErrMsg(queryResult), "");
                        }
                    }
                    break;
                case MSG_ORDER_QUERY_FAIL:
                    ProgressDialog.getInstance().dismiss();
                    // Uses the same cap as the NOTSURE path, so a run of failures ends on the
                    // timeout screen after the fifth query.
                    if (queryCount >= QUERY_COUNT) {
                        payTimeout();
                    } else {
                        sendMessageWithText(MSG_ORDER_QUERY, EXTRA_CONTENT, "", QUERY_DELAY_TIME);
                    }
                default:
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending scans and order queries so none runs after the screen is gone.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Returns err_code only when it equals err_msg ignoring case, so code "FAIL" with message
     * "fail" gives "FAIL". In every other case it returns err_msg, even when that is empty.
     */
    private String getErrMsg(QuickPayResult result) {
        if (TextUtils.isEmpty(result.err_code)) {
            return result.err_msg;
        } else if (result.err_code.equalsIgnoreCase(result.err_msg)) {
            return result.err_code;
        }
        return result.err_msg;
    }

    /**
     * When a coupon is attached, it is stamped with the Solviro order number and reported as used.
     * The success screen opens whether that report fails or succeeds.
     */
    private void paySuccess(final String time_end, final String errmsg, final String paydata) {
        if (mCouponUseIN != null) {
            mCouponUseIN.mch_order_no = mSolviroOrderNo;
            NetworkAPI.getInstance().couponUse(mCouponUseIN, new NetworkAPI.NetworkCallback() {
                @Override
                public void onError(int code, String msg) {
                    payResult(true, time_end, errmsg, paydata);
                }

                @Override
                public void onSuccess(int code, String response) {
                    payResult(true, time_end, errmsg, paydata);
                }
            });
        }else{
            payResult(true, time_end, errmsg, paydata);
        }

    }

    /**
     * Picks the success or fail screen, and uses the formatted mTimeStamp when time_end is empty.
     * This screen finishes after starting the next one.
     */
    private void payResult(boolean success, String time_end, String errmsg, String paydata) {
        Intent intent = new Intent(this, success ? PaySuccessActivity.class : PayFailActivity.class);
        String timeEnd = TextUtils.isEmpty(time_end) ? StringUtil.formatTime(mTimeStamp, null) : time_end;
        PayResultBaseActivity.writeExtra(intent, mPayChannel, mOrderNo, mSolviroOrderNo, mChannelOrderNo, mAmount, timeEnd, errmsg, paydata, mCouponUseIN);
        startActivity(intent);
        finish();
    }

    /**
     * Opens the timeout screen with an empty error and empty paydata, so that screen has only the
     * order numbers to go on.
     */
    private void payTimeout() {
        Intent intent = new Intent(this, PayTimeoutActivity.class);
        if (mCouponUseIN != null) {
            // The coupon handed to the timeout screen carries the Solviro order number known at this
            // point.
            mCouponUseIN.mch_order_no = mSolviroOrderNo;
        }
        String time_end = StringUtil.formatTime(mTimeStamp, null);
        PayResultBaseActivity.writeExtra(intent, mPayChannel, mOrderNo, mSolviroOrderNo, mChannelOrderNo, mAmount, time_end, "", "", mCouponUseIN);
        // Only the timeout screen also gets the coupon code and coupon total fee as separate
        // extras.
        intent.putExtra(EXTRA_COUPON_CODE, mCouponCode);
        intent.putExtra(EXTRA_COUPON_TOTAL_FEE, mCouponTotalFee);
        startActivity(intent);
        finish();
    }
}
