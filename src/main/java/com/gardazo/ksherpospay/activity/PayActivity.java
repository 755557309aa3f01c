/*
 * Shows the payment QR code for an order and polls the order status until it settles. The static
 * show method creates the order with jsapiPayEdc and starts this screen with the raw response, the
 * channel, the amount and any coupon. onCreate parses that response, and init fills the views and
 * schedules the first status query and the voice prompt. All polling runs through mHandler:
 * MSG_ORDER_QUERY calls orderQueryEdc, and its callbacks post success or failure messages that
 * either reschedule the query or open the result screen. The shared mClosed flag makes the handler
 * and the query callbacks drop work once a close starts.
 */
package com.gardazo.ksherpospay.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.gardazo.ksherpospay.Constants;
import com.gardazo.ksherpospay.Language;
import com.gardazo.ksherpospay.activity.base.PayResultBaseActivity;
import com.gardazo.ksherpospay.activity.base.ViewHeaderActivity;
import com.gardazo.ksherpospay.dialog.Dialogs;
import com.gardazo.ksherpospay.network.NetworkAPI;
import com.gardazo.ksherpospay.network.PayChannel;
import com.gardazo.ksherpospay.network.entity.CloseResult;
import com.gardazo.ksherpospay.network.entity.DeviceInitResult;
import com.gardazo.ksherpospay.network.entity.JsapiPayResult;
import com.gardazo.ksherpospay.network.entity.PayResult;
import com.gardazo.ksherpospay.utils.AudioUtil;
import com.gardazo.ksherpospay.utils.LoginManager;
import com.gardazo.ksherpospay.utils.NetUtil;
import com.gardazo.ksherpospay.utils.Pref;
import com.gardazo.ksherpospay.utils.StatusBarUtil;
import com.gardazo.ksherpospay.utils.StringUtil;
import com.gardazo.ksherpospay.utils.Util;
import com.gardazo.ksherpospay.view.ProgressDialog;
import com.solviro.ksherboss.R;

/**
 * 
 * Put the interface to display the payment QR code.
 *
 */
public class PayActivity extends ViewHeaderActivity {
    /**
     * Carries the raw jsapiPayEdc response text; onCreate finishes at once if this extra is
     * absent.
     */
    public static final String EXTRA_CONTENT = "content";
    /**
     * The amount first requested, kept so that a channel switch creates the new order for the same
     * amount.
     */
    public static final String EXTRA_ORIGINAL_AMOUNT = "original_amount";

    /**
     * What-codes for mHandler; query replies come back as 103 or 104 and trigger a new 106 query.
     */
    private static final int MSG_ORDER_QUERY_SUCCESS = 103;
    private static final int MSG_ORDER_QUERY_FAIL = 104;
    private static final int MSG_PLAY_SOUND = 105;
    private static final int MSG_ORDER_QUERY = 106;
    /**
     * Milliseconds between polls after the first one, which waits 5000 ms.
     */
    private static final int QUERY_DELAY_TIME = 3000;

    private ImageView mImageCode;
    private TextView mTextAmount, mTextAmountCNY, mTextFeeName, mTextOrderNo;
    private TextView mTextScanTip;
    private RadioButton rbAlipay, rbWechat;
    private LinearLayout viewMain;

    /**
     * Parsed order creation response; it supplies the QR image, the fees and the starting order
     * numbers.
     */
    private JsapiPayResult mJsapiPayResult;
    private PayChannel mPayChannel;

    private double mOriginalAmount;     // Initial amount
    /**
     * Derived from total_fee divided by 100, so a total_fee of 1250 gives 12.5.
     */
    private double mAmount;
    /**
     * These order numbers are passed to every query and close call, and query results can update
     * the last two.
     */
    private String mOrderNo = "";       //EDC order number
    private String mSolviroOrderNo = "";  //solviro order number
    private String mChannelOrderNo = "";//Channel order number
    /**
     * Fallback date for the result screen when the query reply has an empty time_end.
     */
    private long mTimeStamp = System.currentTimeMillis(); // Time the order is shown

    /**
     * When the code is non-empty, paySuccess reports the coupon use before opening the success
     * screen.
     */
    private String mCouponCode;
    private long mCouponTotalFee;

    /**
     * Set by stopQuery and cleared only when a close request is refused; while it is true, queued
     * messages and late query replies are ignored.
     */
    private boolean mClosed = false;    // Whether orders actively close

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_new);
        setCenterTitle(getString(R.string.collection));

        enableBackButton();

        // The header back icon and the hardware back key both route to exitDialog, so leaving by
        // either one asks whether to close the order.
        getViewHeader().getLeftIcon().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog();
            }
        });

        Intent intent = getIntent();
        if (intent != null && intent.hasExtra(EXTRA_CONTENT)) {

            mJsapiPayResult = new JsapiPayResult();
            mJsapiPayResult.parse(intent.getStringExtra(EXTRA_CONTENT));
            // The channel extra holds channel.toString() as written by show, and PayChannel.from
            // maps it back.
            mPayChannel = PayChannel.from(intent.getStringExtra("channel"));
            mOriginalAmount = intent.getDoubleExtra(EXTRA_ORIGINAL_AMOUNT, 0);
            mCouponCode = intent.getStringExtra("coupon_code");
            mCouponTotalFee = intent.getLongExtra("coupon_total_fee", 0);

            mAmount = (double) mJsapiPayResult.total_fee / 100;
            mOrderNo = mJsapiPayResult.mch_order_no;
            // Also published in the global Constants.CURRENT_SOLVIRO_ORDER_NO, where code outside
            // this screen can read it.
            Constants.CURRENT_SOLVIRO_ORDER_NO = mSolviroOrderNo = mJsapiPayResult.solviro_order_no;

            init();
        } else {
            finish();
        }
    }

    /**
     * Initialization.
     */
    private void init() {
        viewMain = (LinearLayout) findViewById(R.id.view_main);
        mImageCode = (ImageView) findViewById(R.id.iv_qrcode);
        mTextAmount = (TextView) findViewById(R.id.tv_amount);
        mTextAmountCNY = (TextView) findViewById(R.id.tv_amount_cny);
        mTextFeeName = (TextView) findViewById(R.id.tv_fee_name);
        mTextOrderNo = (TextView) findViewById(R.id.tv_order_no);
        rbAlipay = (RadioButton) findViewById(R.id.rb_alipay);
        rbWechat = (RadioButton) findViewById(R.id.rb_wechat);
        mTextScanTip = (TextView) findViewById(R.id.tv_pay_scan_tip);

        // imgdat is the QR code image as base64 text.
        mImageCode.setImageBitmap(Util.base64ToBitmap(mJsapiPayResult.imgdat));
        mTextAmount.setText(Language.getString(Language.StringID.FEE_CHAR) + " " + StringUtil.double2Str(mAmount));
        // rmb_total_fee is divided by 100 in the same way as total_fee and is shown in red.
        mTextAmountCNY.setText(Html.fromHtml("<font color='#f76270'>≈ ¥ " + StringUtil.double2Str2(mJsapiPayResult.rmb_total_fee / 100d) + "</font> CNY"));
        mTextFeeName.setText(Language.getString(Language.StringID.FEE_NAME));

        if (!TextUtils.isEmpty(mSolviroOrderNo)) {
            mTextOrderNo.setText("NO." + mSolviroOrderNo);
        } else {
            mTextOrderNo.setVisibility(View.GONE);
        }

        // Query the payment status after 5 seconds.
        sendMessageWithText(MSG_ORDER_QUERY, "content", "", 5000);

        // Voice prompts stay on unless the preference has been saved as false.
        if (Pref.getBoolean(this, "open_voice_prompt", true)) {
            // Start voice prompts after 2 seconds.
            mHandler.sendEmptyMessageDelayed(MSG_PLAY_SOUND, 2000);
        }

        switch (mPayChannel) {
            case WECHAT:
                rbWechat.setChecked(true);
                viewMain.setBackgroundColor(Constants.Color.WECHAT);
                getViewHeader().setBackgroundColor(Constants.Color.WECHAT);
                mTextScanTip.setText(getString(R.string.pay_wechat_scan_tip));
                // The CNY estimate shows only for WeChat, and only when the login settings allow
                // displaying RMB; for Alipay it is always hidden.
                mTextAmountCNY.setVisibility(LoginManager.getInstance().isDisplayRMB() ? View.VISIBLE : View.GONE);
                StatusBarUtil.setColor(this, Constants.Color.WECHAT, 0);
                break;
            case ALIPAY:
                rbAlipay.setChecked(true);
                viewMain.setBackgroundColor(Constants.Color.ALIPAY);
                getViewHeader().setBackgroundColor(Constants.Color.ALIPAY);
                mTextScanTip.setText(getString(R.string.pay_alipay_scan_tip));
                mTextAmountCNY.setVisibility(View.GONE);
                StatusBarUtil.setColor(this, Constants.Color.ALIPAY, 0);
                break;
            // Any other channel keeps the layout's default colours and tip text.
            default:
                break;
        }
        // Touch listeners are used instead of check listeners so that a tap opens the confirmation
        // dialog before anything changes.
        rbWechat.setOnTouchListener(new RadioTouchListener(rbWechat));
        rbAlipay.setOnTouchListener(new RadioTouchListener(rbAlipay));

        // Only one channel enabled: hide the channel switch and show that channel's header
        DeviceInitResult deviceInitResult = DeviceInitResult.loadLocalData();
        if (!deviceInitResult.use_wechat && deviceInitResult.use_alipay) {
            rbWechat.setVisibility(View.GONE);
            rbAlipay.setVisibility(View.GONE);
            findViewById(R.id.view_top_alipay).setVisibility(View.VISIBLE);
        }
        if (deviceInitResult.use_wechat && !deviceInitResult.use_alipay) {
            rbWechat.setVisibility(View.GONE);
            rbAlipay.setVisibility(View.GONE);
            findViewById(R.id.view_top_wechat).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Payment channel switching listening
     */
    private class RadioTouchListener implements View.OnTouchListener {
        /**
         * The button this listener belongs to; its id decides which channel a switch targets.
         */
        private RadioButton radioButton;

        public RadioTouchListener(RadioButton rb) {
            this.radioButton = rb;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only a press on the unchecked button acts, so tapping the current channel does
            // nothing.
            if (event.getAction() == MotionEvent.ACTION_DOWN && !radioButton.isChecked()) {
                final PayChannel change2Channel = radioButton.getId() == R.id.rb_alipay ? PayChannel.ALIPAY : PayChannel.WECHAT;
                Dialogs.showPayChannelChangeDialog(PayActivity.this, change2Channel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // When switching payment channels, you need to close the current order first.
                            orderClose(change2Channel);
                        }
                    }
                });
            }
            // Every touch is consumed, so the radio button never toggles by itself; a confirmed
            // switch instead closes this order and opens a new screen for the other channel.
            return true;
        }
    }

    /**
     *
     * @param activity    Calling activity
     * @param channel     Payment channel
     * @param amount      amount
     * @param isExitCurActivity Whether to close the current page
     */
    public static void show(final Activity activity, final PayChannel channel, final double amount, final boolean isExitCurActivity) {
        // Overload without a coupon: the empty code makes paySuccess skip couponUse.
        show(activity, channel, amount, "", 0, isExitCurActivity);
    }

    /**
     * Creates the order on the server before any screen opens, with a blocking progress dialog in
     * the meantime. On a network error, a parse failure or an unsuccessful result, the problem is
     * shown and no screen opens. On success the whole response is passed to the new screen, and
     * the caller is finished only if isExitCurActivity is true.
     */
    public static void show(final Activity activity, final PayChannel channel, final double amount, final String couponCode, final long couponTotalFee, final boolean isExitCurActivity) {
        ProgressDialog.getInstance().show(activity, activity.getString(R.string.loading), false);
        NetworkAPI.getInstance().jsapiPayEdc(channel, amount, new NetworkAPI.NetworkCallback() {
            @Override
            public void onError(int code, String message) {
                Util.dismissLoading(activity);
                Util.showNetworkError(activity, message);
            }

            @Override
            public void onSuccess(int code, String content) {
                Util.dismissLoading(activity);
                JsapiPayResult jsapiPayResult = new JsapiPayResult();
                boolean result = jsapiPayResult.parse(content);
                if (result) {
                    if (jsapiPayResult.isSuccess()) {
                        Intent intent = new Intent(activity, PayActivity.class);
                        intent.putExtra(EXTRA_CONTENT, content);
                        intent.putExtra("channel", channel.toString());
                        intent.putExtra(EXTRA_ORIGINAL_AMOUNT, amount);
                        intent.putExtra("coupon_code", couponCode);
                        intent.putExtra("coupon_total_fee", couponTotalFee);
                        activity.startActivity(intent);
                        if (isExitCurActivity) {
                            activity.finish();
                        }
                    } else {
                        // Falls back to the raw response text when err_msg is empty.
                        Util.toast(activity, !TextUtils.isEmpty(jsapiPayResult.err_msg) ? jsapiPayResult.err_msg : content);
                    }
                } else {
                    Util.toast(activity, content);
                }
            }
        });
    }

    /**
     * With a zero delay, the overload below sends the message immediately.
     */
    private void sendMessageWithText(int what, String name, String text) {
        sendMessageWithText(what, name, text, 0);
    }

    /**
     * Each message carries one string under the given key; the handler always reads the key
     * "content".
     */
    private void sendMessageWithText(int what, String name, String text, long delayTimeMs) {
        Message msg = new Message();
        msg.what = what;
        Bundle data = new Bundle();
        data.putString(name, text);
        msg.setData(data);
        // A delay of zero or less sends the message at once.
        if (delayTimeMs > 0) {
            mHandler.sendMessageDelayed(msg, delayTimeMs);
        } else {
            mHandler.sendMessage(msg);
        }
    }

    /**
     * When a coupon is present, its use is reported first, and the success screen opens whether
     * couponUse succeeds or fails.
     */
    private void paySuccess(final String time_end, final String errmsg, final String paydata) {
        if (!TextUtils.isEmpty(mCouponCode)) {
            NetworkAPI.getInstance().couponUse(mCouponCode, mCouponTotalFee, mSolviroOrderNo, new NetworkAPI.NetworkCallback() {
                @Override
                public void onError(int code, String message) {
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
     * Picks the success or failure screen and passes the order data through writeExtra. It then
     * finishes this screen, so the back key cannot return to a settled QR code.
     */
    private void payResult(boolean success, String timeEnd, String errMsg, String payData) {
        Intent intent = new Intent(this, success ? PaySuccessActivity.class : PayFailActivity.class);
        // An empty time_end falls back to the time this screen was created, formatted by
        // StringUtil.
        String date = TextUtils.isEmpty(timeEnd) ? StringUtil.formatTime(mTimeStamp, null) : timeEnd;
        PayResultBaseActivity.writeExtra(intent, mPayChannel, mOrderNo, mSolviroOrderNo, mChannelOrderNo, mAmount, date, errMsg, payData);
        startActivity(intent);
        finish();
    }

    /**
     * Created with the no-argument constructor during activity construction, so it uses the main
     * thread's looper; every status decision is made here, one message at a time.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Once closing has started, every message is dropped, including a pending voice
            // prompt.
            if (mClosed) {
                return;
            }
            switch (msg.what) {
                case MSG_ORDER_QUERY_SUCCESS: {
                    String text = msg.getData().getString("content");
                    PayResult result = new PayResult();

                    boolean success = result.parse(text);
                    if (success) {
                        // The exchange rates from each parsed reply are stored in LoginManager,
                        // even for replies that are still pending.
                        LoginManager.getInstance().setRate(result.mch_to_cash, result.channel_to_cash);
                        // A reply without these numbers keeps the previous values, so later
                        // queries still send the last known numbers.
                        if (!TextUtils.isEmpty(result.solviro_order_no)) {
                            mSolviroOrderNo = result.solviro_order_no;
                        }
                        if (!TextUtils.isEmpty(result.channel_order_no)) {
                            mChannelOrderNo = result.channel_order_no;
                        }

                        // NOTSURE, NOTPAY or the SOLVIRO_ERROR_ORDER_NO error code means the order
                        // is still pending, so another query runs in 3 s. SUCCESS passes the raw
                        // reply as paydata. Any other result opens the failure screen with err_msg
                        // and empty paydata.
                        if ("NOTSURE".equalsIgnoreCase(result.result)
                                || "NOTPAY".equalsIgnoreCase(result.result)
                                || "SOLVIRO_ERROR_ORDER_NO".equalsIgnoreCase(result.err_code)) {
                            sendMessageWithText(MSG_ORDER_QUERY, "content", "", QUERY_DELAY_TIME);
                        } else if ("SUCCESS".equalsIgnoreCase(result.result)) {
                            paySuccess(result.time_end, result.err_msg, text);
                        } else {
                            payResult(false, result.time_end, result.err_msg, "");
                        }
                    } else {
                        // A reply that cannot be parsed is treated as pending and queried again.
                        sendMessageWithText(MSG_ORDER_QUERY, "content", "", QUERY_DELAY_TIME);
                    }
                    break;
                }
                // Network failures retry at the same interval, so polling stops only on a final
                // result, a close or onDestroy.
                case MSG_ORDER_QUERY_FAIL:
                    sendMessageWithText(MSG_ORDER_QUERY, "content", "", QUERY_DELAY_TIME);
                    break;
                case MSG_PLAY_SOUND:
                    // Any channel other than WECHAT plays the Alipay sound.
                    AudioUtil.getInstance().playSound(PayActivity.this, mPayChannel == PayChannel.WECHAT ? AudioUtil.SoundType.WECHAT : AudioUtil.SoundType.ALIPAY);
                    break;
                case MSG_ORDER_QUERY:
                    // The reply is posted back through mHandler instead of being handled in the
                    // callback, so parsing and screen changes happen in handleMessage.
                    NetworkAPI.getInstance().orderQueryEdc(mPayChannel, mOrderNo, mSolviroOrderNo, mChannelOrderNo, new NetworkAPI.NetworkCallback() {
                        @Override
                        public void onError(int code, String message) {
                            // A reply that arrives after a close has started is discarded and no
                            // new message is posted.
                            if (mClosed) {
                                return;
                            }
                            // The retry is queued first; the error is shown only when NetUtil
                            // reports no connection.
                            sendMessageWithText(MSG_ORDER_QUERY_FAIL, "content", message);
                            // Only report the error when there is no network.
                            if (!NetUtil.isConnected(PayActivity.this)) {
                                Util.showNetworkError(PayActivity.this, message);
                            }
                        }

                        @Override
                        public void onSuccess(int code, String content) {
                            if (mClosed) {
                                return;
                            }
                            sendMessageWithText(MSG_ORDER_QUERY_SUCCESS, "content", content);
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops further queries; messages of other kinds that are still queued become no-ops
        // because mClosed is now true.
        stopQuery();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and opens the close confirmation instead of leaving the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void exitDialog() {
        Dialogs.showCloseOrderDialog(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // A null channel means a plain close with no new order afterwards.
                    orderClose(null);
                }
            }
        });
    }

    /**
     * Close the current order.
     * @param change2Channel If the payment channel is switched, pass in the required payment channel.
     */
    private void orderClose(final PayChannel change2Channel) {
        // Polling stops before the close request, so a query reply cannot open a result screen
        // while the close is in progress.
        stopQuery();

        // A channel switch shows the loading text, and a plain close shows the canceling text.
        ProgressDialog.getInstance().show(this, getString(change2Channel != null ? R.string.loading : R.string.canceling));
        NetworkAPI.getInstance().orderCloseEdc(mPayChannel, mOrderNo, mSolviroOrderNo, mChannelOrderNo, new NetworkAPI.NetworkCallback() {
            @Override
            public void onError(int code, String message) {
                // On a network error the screen is finished after the error is shown.
                Util.dismissLoading(PayActivity.this);
                Util.showNetworkError(PayActivity.this, message);
                finish();
            }

            @Override
            public void onSuccess(int code, String content) {
                Util.dismissLoading(PayActivity.this);
                CloseResult result = new CloseResult(content);
                // After a successful close, a switch creates a new order on the chosen channel,
                // and a plain close confirms with a toast and finishes.
                if (result.isSuccess()) {
                    if (change2Channel != null) {
                        PayActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Uses the originally requested amount, not the server's
                                // total_fee, and the same coupon. Passing true finishes this
                                // screen once the new order is created.
                                PayActivity.show(PayActivity.this, change2Channel, mOriginalAmount, mCouponCode, mCouponTotalFee, true);
                            }
                        });
                    } else {
                        Util.toast(PayActivity.this, getString(R.string.order_has_closed));
                        finish();
                    }
                } else {
                    Util.toast(PayActivity.this, result.getErrorInfo());
                    // The server refused to close, so the order may still be paid; mClosed is
                    // cleared and polling resumes after 1 s.
                    mClosed = false;
                    sendMessageWithText(MSG_ORDER_QUERY, "content", "", 1000);
                }
            }
        });
    }

    /**
     *  Stop polling.
     */
    private void stopQuery() {
        // Set before the messages are removed, so replies already in flight are also ignored.
        mClosed = true;
        if (mHandler != null) {
            // Only MSG_ORDER_QUERY messages are removed; other queued messages stay but are
            // ignored because mClosed is set.
            mHandler.removeMessages(MSG_ORDER_QUERY);
        }
    }
}
