package com.gardazo.ksherpospay.preauth.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardazo.ksherpospay.Language;
import com.gardazo.ksherpospay.activity.base.BasePayActivity;
import com.gardazo.ksherpospay.activity.base.PayResultBaseActivity;
import com.gardazo.ksherpospay.activity.base.ScanViewActivity;
import com.gardazo.ksherpospay.network.AuthType;
import com.gardazo.ksherpospay.network.NetworkAPI;
import com.gardazo.ksherpospay.network.PayChannel;
import com.gardazo.ksherpospay.network.entity.auth.FreezeResult;
import com.gardazo.ksherpospay.utils.NetUtil;
import com.gardazo.ksherpospay.utils.StringUtil;
import com.gardazo.ksherpospay.utils.Util;
import com.gardazo.ksherpospay.view.ProgressDialog;
import com.google.zxing.Result;
import com.solviro.ksherboss.R;

/**
 * 预授权扫码: scans the customer's Alipay payment code and freezes the amount on it. The answer
 * leads to the success or fail screen; an uncertain one is queried until it settles or the
 * timeout screen takes over.
 */
public class PreAuthScanActivity extends ScanViewActivity {

    public final static String EXTRA_CONTENT = "content";
    private final static int MSG_QRCODE_FOUND = 100;

    private final static int MSG_FREEZE_RESULT_SUCCESS = 101;
    private final static int MSG_FREEZE_RESULT_ERROR = 102;

    private final static int MSG_AUTH_QUERY_SUCCESS = 103;
    private final static int MSG_AUTH_QUERY_FAIL = 104;
    private final static int MSG_AUTH_QUERY = 106;

    /**
     * The hold is queried at most 5 times per round, each retry 1000 ms after the previous answer.
     */
    private final static int QUERY_COUNT = 5;
    private final static int QUERY_DELAY_TIME = 1000;

    /**
     * True while the freeze request is in flight. Further scans are dropped until either callback
     * clears it.
     */
    private boolean mFreezing = false;

    private String mOrderNo = "";
    private String mSolviroOrderNo = "";
    private int queryCount = 0;

    /**
     * The latest parsed answer and its raw text. The query sends its ids, and the timeout screen
     * gets the text to query again.
     */
    private FreezeResult mFreezeResult = new FreezeResult();
    private String mPayData = "";

    /**
     * Time the freeze request was sent. It is used as the transaction time when the server gives
     * none.
     */
    private long mTimeStamp = 0;

    /**
     * Pre-auth always freezes on Alipay, so the channel is fixed here.
     */
    public static void show(Context context, double amount) {
        BasePayActivity.show(context, PreAuthScanActivity.class, amount, PayChannel.ALIPAY);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre_auth_scan);
        setCenterTitle(AuthType.AUTH.toDisplayString());
        enableBackButton();

        // With no positive amount there is nothing to freeze, so the screen closes before the scan
        // view is built.
        if (mAmount > 0) {
            createScanView((ViewGroup) findViewById(R.id.scanViewContainer));
            ((TextView) findViewById(R.id.tv_amount)).setText(Language.getString(Language.StringID.FEE_CHAR) + " " + StringUtil.double2Str2(mAmount));
            ((TextView) findViewById(R.id.tv_fee_name)).setText(Language.getString(Language.StringID.FEE_NAME));
            ((TextView) findViewById(R.id.tv_pay_scan_tip)).setText(getString(R.string.pay_scan_alipay_tip));
        } else {
            finish();
        }
    }

    private void sendMessageWithText(int what, String key, String value) {
        sendMessageWithText(what, key, value, 0);
    }

    /**
     * A delay of 0 or less sends the message at once.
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
     * Network callbacks only post messages here, so the flow state and the views are changed from
     * this handler.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case MSG_QRCODE_FOUND:
                    // A duplicate scan arriving while a freeze is pending is ignored rather than
                    // frozen twice.
                    if (mFreezing) {
                        return;
                    }
                    String authCode = msg.getData().getString(EXTRA_CONTENT);
                    ProgressDialog.getInstance().show(PreAuthScanActivity.this, getString(R.string.loading), false);
                    mFreezing = true;
                    mTimeStamp = System.currentTimeMillis();
                    // The order number returned here is kept for every later query and the result
                    // screens.
                    mOrderNo = NetworkAPI.getInstance().barcodeFreeze(authCode, mAmount, new NetworkAPI.NetworkCallback() {
                        @Override
                        public void onError(int code, String content) {
                            mFreezing = false;
                            // A failed request may still have frozen the money, so online it
                            // leads to the timeout screen. Offline, the loading goes and the
                            // network error is shown.
                            if (NetUtil.isConnected(PreAuthScanActivity.this)) {
                                sendMessageWithText(MSG_FREEZE_RESULT_ERROR, EXTRA_CONTENT, content);
                            } else {
                                ProgressDialog.getInstance().dismiss(PreAuthScanActivity.this);
                                Util.showNetworkError(PreAuthScanActivity.this, content);
                            }
                        }

                        @Override
                        public void onSuccess(int code, String content) {
                            // mFreezing stays set: the hold is being settled, and each way out
                            // of it leaves this screen.
                            sendMessageWithText(MSG_FREEZE_RESULT_SUCCESS, EXTRA_CONTENT, content);
                        }
                    });
                    break;

                case MSG_FREEZE_RESULT_SUCCESS:
                    ProgressDialog.getInstance().dismiss();
                    String paydata = msg.getData().getString(EXTRA_CONTENT);
                    FreezeResult result = new FreezeResult();
                    if (result.parse(paydata)) {
                        mFreezeResult = result;
                        mPayData = paydata;
                        mSolviroOrderNo = result.solviro_order_no;
                        if (result.isSuccess()) {
                            payResult(true, result.time_end, result.err_msg, paydata);
                        } else if ("NOTSURE".equalsIgnoreCase(result.result)) {// 不确定状态，重新查询
                            sendMessageWithText(MSG_AUTH_QUERY, EXTRA_CONTENT, "");
                        } else {
                            // err_code is shown when present, otherwise err_msg.
                            payResult(false, result.time_end, TextUtils.isEmpty(result.err_code) ? result.err_msg : result.err_code, paydata);
                        }
                    } else {
                        // An unparseable response shows the raw body as the error, or a generic
                        // failure text when the body is empty.
                        payResult(false, "", TextUtils.isEmpty(paydata) ? getString(R.string.request_failed) : paydata, "");
                    }
                    break;

                case MSG_FREEZE_RESULT_ERROR:
                    ProgressDialog.getInstance().dismiss();
                    payTimeout();
                    break;

                case MSG_AUTH_QUERY:
                    // The counter is bumped before the check. Entries 1 to 5 send a query, and the
                    // 6th resets the counter and stops.
                    queryCount++;
                    if (queryCount > QUERY_COUNT) {
                        queryCount = 0;
                        return;
                    }
                    ProgressDialog.getInstance().show(PreAuthScanActivity.this, getString(R.string.user_is_paying), false);

                    NetworkAPI.getInstance().authQuery(mOrderNo, mFreezeResult, new NetworkAPI.NetworkCallback() {
                        @Override
                        public void onError(int code, String errmsg) {
                            if (NetUtil.isConnected(PreAuthScanActivity.this)) {
                                sendMessageWithText(MSG_AUTH_QUERY_FAIL, EXTRA_CONTENT, errmsg);
                            } else {
                                Util.showNetworkError(PreAuthScanActivity.this, errmsg);
                                // Offline the hold stays unknown, so it ends on the timeout
                                // screen, where it can be checked again.
                                sendMessageWithText(MSG_FREEZE_RESULT_ERROR, EXTRA_CONTENT, errmsg);
                            }
                        }

                        @Override
                        public void onSuccess(int code, String content) {
                            sendMessageWithText(MSG_AUTH_QUERY_SUCCESS, EXTRA_CONTENT, content);
                        }
                    });
                    break;

                case MSG_AUTH_QUERY_SUCCESS:
                    ProgressDialog.getInstance().dismiss();
                    String content = msg.getData().getString(EXTRA_CONTENT);
                    FreezeResult queryResult = new FreezeResult();
                    if (queryResult.parse(content)) {
                        mFreezeResult = queryResult;
                        mPayData = content;
                        // The Solviro order number is only replaced when the answer carries one.
                        if (!TextUtils.isEmpty(queryResult.solviro_order_no)) {
                            mSolviroOrderNo = queryResult.solviro_order_no;
                        }
                        if ("NOTSURE".equalsIgnoreCase(queryResult.result)) {// 不确定状态，重新查询
                            // NOTSURE after the 5th query gives up and hands over to the timeout
                            // screen. Earlier attempts retry after 1000 ms.
                            if (queryCount >= QUERY_COUNT) {
                                payTimeout();
                            } else {
                                sendMessageWithText(MSG_AUTH_QUERY, EXTRA_CONTENT, "", QUERY_DELAY_TIME);
                            }
                        } else if ("SUCCESS".equalsIgnoreCase(queryResult.result)) {
                            payResult(true, queryResult.time_end, queryResult.err_msg, content);
                        } else {
                            payResult(false, queryResult.time_end, TextUtils.isEmpty(queryResult.err_code) ? queryResult.err_msg : queryResult.err_code, content);
                        }
                    } else {
                        // An unparseable answer is retried under the same limit as NOTSURE.
                        if (queryCount >= QUERY_COUNT) {
                            payTimeout();
                        } else {
                            sendMessageWithText(MSG_AUTH_QUERY, EXTRA_CONTENT, "", QUERY_DELAY_TIME);
                        }
                    }
                    break;

                // Query errors are retried under the same limit, then end on the timeout screen.
                case MSG_AUTH_QUERY_FAIL:
                    ProgressDialog.getInstance().dismiss();
                    if (queryCount >= QUERY_COUNT) {
                        payTimeout();
                    } else {
                        sendMessageWithText(MSG_AUTH_QUERY, EXTRA_CONTENT, "", QUERY_DELAY_TIME);
                    }
                    break;
            }
        }
    };

    /**
     * errmsg is never null here, because the fail screen switches on it.
     */
    private void payResult(boolean isSuccess, String time_end, String errmsg, String paydata) {
        Intent intent = new Intent(this, isSuccess ? PreAuthSuccessActivity.class : PreAuthFailActivity.class);
        // With no server time, the time the freeze request was sent is shown.
        if (TextUtils.isEmpty(time_end)) {
            time_end = StringUtil.formatTime(mTimeStamp, null);
        }
        intent.putExtra(PreAuthSuccessActivity.EXTRA_AUTH_TYPE, AuthType.AUTH.toString());
        PayResultBaseActivity.writeExtra(intent, PayChannel.ALIPAY, mOrderNo, mSolviroOrderNo, "", mAmount, time_end,
                errmsg == null ? "" : errmsg, paydata);
        startActivity(intent);
        finish();
    }

    /**
     * The last answer goes along as paydata, so the timeout screen can query with its ids.
     */
    private void payTimeout() {
        Intent intent = new Intent(this, PreAuthTimeoutActivity.class);
        PayResultBaseActivity.writeExtra(intent, PayChannel.ALIPAY, mOrderNo, mSolviroOrderNo, "", mAmount,
                StringUtil.formatTime(mTimeStamp, null), "", mPayData);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onScanResult(Result result) {
        if (result != null && !TextUtils.isEmpty(result.getText())) {
            // The scan is handled 100 ms later on the handler. Repeated scans queued in that
            // window are filtered by mFreezing.
            sendMessageWithText(MSG_QRCODE_FOUND, EXTRA_CONTENT, result.getText(), 100);
        }
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
