/*
 * Shows a QR code for the customer to pay an order created through jsapiPayEdc, then polls the
 * order status until it succeeds, fails or is closed. The static show methods create the order
 * and, when the reply reports success, start this screen with the raw reply, channel, original
 * amount and coupon as extras; onCreate parses these into the amount and order numbers. All
 * polling runs through mHandler: MSG_ORDER_QUERY sends a query, whose callback posts
 * MSG_ORDER_QUERY_SUCCESS or MSG_ORDER_QUERY_FAIL, and those either schedule the next query or
 * move on to the success or fail screen. mClosed is the shared stop flag, set by stopQuery and
 * checked by the handler and both query callbacks, so replies that arrive after a close are
 * dropped. Leaving or switching channel goes through orderClose, which closes the order remotely
 * for every channel but PROMPTPAY and may reopen it through show on another channel.
 */
package com.gardazo.ksherpospay.coupon.activity;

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
import com.gardazo.ksherpospay.coupon.data.CouponUseIN;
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

public class PayActivity extends ViewHeaderActivity {

    /**
     * Handler message codes; the switch in handleMessage needs them to be distinct.
     */
    private static final int MSG_ORDER_QUERY_FAIL = 104;
    private static final int MSG_ORDER_QUERY_SUCCESS = 103;
    private static final int MSG_ORDER_QUERY = 106;
    private static final int MSG_PLAY_SOUND = 105;
    /**
     * Intent extra keys written by show and read back in onCreate; EXTRA_CONTENT also serves as
     * the Bundle key for the text carried by handler messages.
     */
    public static final String EXTRA_CONTENT = "content";
    public static final String EXTRA_ORIGINAL_AMOUNT = "original_amount";
    public static final String EXTRA_COUPON_USEIN = "coupon_used_in";

    /**
     * Milliseconds between status polls; the first poll waits 5/3 of this.
     */
    private static final int QUERY_DELAY_TIME = 3000;

    private ImageView mImageCode;
    private TextView mTextAmount, mTextAmountCNY, mTextFeeName, mTextOrderNo, mTextScanTip;
    private RadioButton rbWechat, rbAlipay, rbPromptPay;
    private LinearLayout viewMain;

    private PayChannel mPayChannel;
    /**
     * Amount charged, in major units: total_fee from the creation reply divided by 100.
     */
    private double mAmount;
    private JsapiPayResult mJsapiPayResult;
    /**
     * Amount passed to show before any coupon; orderClose reuses it when reopening on another
     * channel, so the new order is requested for this value rather than mAmount.
     */
    private double mOriginalAmount;
    /**
     * Coupon to redeem once payment succeeds; null when the order was opened without one.
     */
    private CouponUseIN mcouponUseIN;

    /**
     * Order numbers sent with every query and close call; mOrderNo is fixed at creation, while the
     * other two start from the creation reply (mChannelOrderNo starts empty) and are updated from
     * query replies.
     */
    private String mOrderNo = "";
    private String mSolviroOrderNo = "";
    private String mChannelOrderNo = "";

    private long mTimeStamp = 0;

    /**
     * Polling stop flag: true once stopQuery runs, after which handler messages and query
     * callbacks return without acting; only a refused close sets it back to false.
     */
    private boolean mClosed = false;

    /**
     * Built with the no-argument Handler constructor while the activity is constructed on the main
     * thread, so every message below, and every UI or field change it makes, runs on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Drops every message once polling has stopped, including a sound cue still queued.
            if (mClosed) {
                return;
            }
            switch (msg.what) {
                case MSG_ORDER_QUERY:
                    // Sends whichever order numbers are known so far. mSolviroOrderNo and
                    // mChannelOrderNo are refreshed from each parsed reply.
                    NetworkAPI.getInstance().orderQueryEdc(mPayChannel, mOrderNo, mSolviroOrderNo, mChannelOrderNo, new NetworkAPI
                            .NetworkCallback() {
                        @Override
                        public void onError(int errCode, String errMessage) {
                            if (mClosed) {
                                return;
                            }
                            sendMessageWithText(MSG_ORDER_QUERY_FAIL, EXTRA_CONTENT, errMessage);
                            if (!NetUtil.isConnected(PayActivity.this)) {
                                Util.showNetworkError(PayActivity.this, errMessage);
                            }
                        }
                        @Override
                        public void onSuccess(int resultCode, String resultMessage) {
                            if (mClosed) {
                                return;
                            }
                            sendMessageWithText(MSG_ORDER_QUERY_SUCCESS, EXTRA_CONTENT, resultMessage);
                        }
                    });
                    break;
                case MSG_ORDER_QUERY_SUCCESS:
                    String content = msg.getData().getString(EXTRA_CONTENT);
                    PayResult payResult = new PayResult();
                    // A reply that cannot be parsed is treated like an open order and polled again
                    // after 3 s.
                    if (payResult.parse(content)) {
                        // Each parsed reply also refreshes the rates held by LoginManager.
                        LoginManager.getInstance().setRate(payResult.mch_to_cash, payResult.channel_to_cash);
                        // Empty values in a reply never overwrite order numbers already known.
                        if (!TextUtils.isEmpty(payResult.solviro_order_no)) {
                            mSolviroOrderNo = payResult.solviro_order_no;
                        }
                        if (!TextUtils.isEmpty(payResult.channel_order_no)) {
                            mChannelOrderNo = payResult.channel_order_no;
                        }
                        // NOTSURE, NOTPAY and SOLVIRO_ERROR_ORDER_NO mean the order is still open,
                        // so poll again after 3 s. Any result other than these or SUCCESS ends the
                        // order as failed.
                        if ("NOTSURE".equalsIgnoreCase(payResult.result)
                                || "NOTPAY".equalsIgnoreCase(payResult.result)
                                || "SOLVIRO_ERROR_ORDER_NO".equalsIgnoreCase(payResult.err_code)) {
                            sendMessageWithText(MSG_ORDER_QUERY, EXTRA_CONTENT, "", QUERY_DELAY_TIME);
                        } else if ("SUCCESS".equalsIgnoreCase(payResult.result)) {
                            // Success hands the full reply text on as paydata; the failure branch
                            // below passes an empty string instead.
                            paySuccess(payResult.time_end, payResult.err_msg, content);
                        } else {
                            payResult(false, payResult.time_end, payResult.err_msg, "");
                        }
                    } else {
                        sendMessageWithText(MSG_ORDER_QUERY, EXTRA_CONTENT, "", QUERY_DELAY_TIME);
                    }
                    break;
                case MSG_ORDER_QUERY_FAIL:
                    // A failed request is retried after the same 3 s, so polling continues through
                    // network errors until the order closes or the screen is destroyed.
                    sendMessageWithText(MSG_ORDER_QUERY, EXTRA_CONTENT, "", QUERY_DELAY_TIME);
                    break;

                case MSG_PLAY_SOUND:
                    // The channel picks the sound; WECHAT and any channel not listed keep the
                    // WECHAT sound.
                    AudioUtil.SoundType type = AudioUtil.SoundType.WECHAT;
                    switch (mPayChannel) {
                        case WECHAT:
                            break;
                        case ALIPAY:
                            type = AudioUtil.SoundType.ALIPAY;
                            break;
                        case PROMPTPAY:
                            type = AudioUtil.SoundType.PROMPT_PAY;
                            break;
                    }
                    AudioUtil.getInstance().playSound(PayActivity.this, type);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_coupon_new);
        setCenterTitle(getString(R.string.collection));

        enableBackButton();
        getViewHeader().getLeftIcon().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog();
            }
        });

        Intent intent = getIntent();
        // Without the creation reply there is nothing to show or poll, so the screen closes at
        // once.
        if (intent == null || !intent.hasExtra(EXTRA_CONTENT)) {
            finish();
            return;
        }

        mJsapiPayResult = new JsapiPayResult();
        mJsapiPayResult.parse(intent.getStringExtra(EXTRA_CONTENT));
        // PayChannel.from turns the name that show wrote with channel.toString() back into the
        // enum.
        mPayChannel = PayChannel.from(intent.getStringExtra("channel"));
        mOriginalAmount = intent.getDoubleExtra(EXTRA_ORIGINAL_AMOUNT, 0);
        mcouponUseIN=(CouponUseIN)intent.getSerializableExtra(EXTRA_COUPON_USEIN);
        // total_fee is in minor units; for example 1250 becomes 12.5.
        mAmount = mJsapiPayResult.total_fee / 100.0;
        mOrderNo = mJsapiPayResult.mch_order_no;
        mSolviroOrderNo =  mJsapiPayResult.solviro_order_no;
        // The order is made when this screen opens; its time stands in for a missing time_end.
        mTimeStamp = System.currentTimeMillis();
        // Also stored in the static Constants.CURRENT_SOLVIRO_ORDER_NO, so it is visible outside
        // this screen.
        Constants.CURRENT_SOLVIRO_ORDER_NO = mSolviroOrderNo;

        // init reads the channel, amount and order numbers set above, so it must run after them.
        init();
    }

    private void init() {
        viewMain = (LinearLayout) findViewById(R.id.view_main);
        mImageCode = (ImageView) findViewById(R.id.iv_qrcode);
        mTextAmount = (TextView) findViewById(R.id.tv_amount);
        mTextAmountCNY = (TextView) findViewById(R.id.tv_amount_cny);
        mTextFeeName = (TextView) findViewById(R.id.tv_fee_name);
        mTextOrderNo = (TextView) findViewById(R.id.tv_order_no);
        rbAlipay = (RadioButton) findViewById(R.id.rb_alipay);
        rbWechat = (RadioButton) findViewById(R.id.rb_wechat);
        rbPromptPay = (RadioButton) findViewById(R.id.rb_promptpay);
        mTextScanTip = (TextView) findViewById(R.id.tv_pay_scan_tip);

        mImageCode.setImageBitmap(Util.base64ToBitmap(mJsapiPayResult.imgdat));
        mTextAmount.setText(Language.getString(Language.StringID.FEE_CHAR) + " " + StringUtil.double2Str(mAmount));
        // rmb_total_fee is also in minor units and is shown in CNY; only the WECHAT case below may
        // leave this line visible.
        mTextAmountCNY.setText(Html.fromHtml("<font color='#f76270'>≈ ¥ "
                + StringUtil.double2Str2(mJsapiPayResult.rmb_total_fee / 100.0) + "</font> CNY"));
        mTextFeeName.setText(Language.getString(Language.StringID.FEE_NAME));
        // The order number line is hidden when the creation reply held none.
        if (!TextUtils.isEmpty(mSolviroOrderNo)) {
            mTextOrderNo.setText("NO." + mSolviroOrderNo);
        } else {
            mTextOrderNo.setVisibility(View.GONE);
        }

        // First status poll after 3000 * 5 / 3 = 5000 ms; every later poll waits 3000 ms.
        sendMessageWithText(MSG_ORDER_QUERY, EXTRA_CONTENT, "", QUERY_DELAY_TIME * 5/3);

        // 播放收款提示音
        if (Pref.getBoolean(this, "open_voice_prompt", true)) {
            // Sent as MSG_PLAY_SOUND 2 s after opening, so the sound is skipped if polling has
            // stopped by then.
            mHandler.sendEmptyMessageDelayed(MSG_PLAY_SOUND, 2000);
        }
        // Theme color per pay channel
        switch (mPayChannel) {
            case WECHAT:
                rbWechat.setChecked(true);
                viewMain.setBackgroundColor(Constants.Color.WECHAT);
                getViewHeader().setBackgroundColor(Constants.Color.WECHAT);
                mTextScanTip.setText(getString(R.string.pay_wechat_scan_tip));

                // Only WECHAT lets a user setting show the CNY line; the other channels always
                // hide it.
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
            case PROMPTPAY:
                rbPromptPay.setChecked(true);
                viewMain.setBackgroundColor(Constants.Color.PROMPTPAY);
                getViewHeader().setBackgroundColor(Constants.Color.PROMPTPAY);
                mTextScanTip.setText(R.string.pay_promptpay_scan_tip);

                mTextAmountCNY.setVisibility(View.GONE);

                StatusBarUtil.setColor(this, Constants.Color.PROMPTPAY, 0);
                break;
        }

        // Touching an unchecked radio asks to switch channel instead of checking it.
        rbWechat.setOnTouchListener(new RadioTouchListener(rbWechat));
        rbAlipay.setOnTouchListener(new RadioTouchListener(rbAlipay));
        rbPromptPay.setOnTouchListener(new RadioTouchListener(rbPromptPay));

        // Visibility follows the number of customer-scan channels configured: one or fewer hides
        // the radios and shows the banner of each enabled channel, two shows only the enabled
        // radios, and three or more keeps every radio but clears its text.
        final DeviceInitResult deviceInitResult = DeviceInitResult.loadLocalData();
        int payChannelCount = DeviceInitResult.getPayChannelCount_CsB();
        boolean isQuickPay = DeviceInitResult.isQuickPay();
        if (payChannelCount <= 1) {
            hideRadios();

            // In quick-pay mode the WECHAT and ALIPAY views stay hidden even when enabled;
            // PROMPTPAY depends only on use_promptpay.
            findViewById(R.id.view_top_wechat).setVisibility(!isQuickPay && deviceInitResult.use_wechat ? View.VISIBLE :
                    View.GONE);
            findViewById(R.id.view_top_alipay).setVisibility(!isQuickPay && deviceInitResult.use_alipay ? View.VISIBLE :
                    View.GONE);
            findViewById(R.id.view_top_promptpay).setVisibility(deviceInitResult.use_promptpay ? View.VISIBLE : View.GONE);
        } else if (payChannelCount == 2) {
            rbWechat.setVisibility(!isQuickPay && deviceInitResult.use_wechat ? View.VISIBLE : View.GONE);
            rbAlipay.setVisibility(!isQuickPay && deviceInitResult.use_alipay ? View.VISIBLE : View.GONE);
            rbPromptPay.setVisibility(deviceInitResult.use_promptpay ? View.VISIBLE : View.GONE);
        } else if (payChannelCount >= 3) {
            rbWechat.setText("");
            rbAlipay.setText("");
            rbPromptPay.setText("");
        }
    }

    private void hideRadios() {
        rbWechat.setVisibility(View.GONE);
        rbAlipay.setVisibility(View.GONE);
        rbPromptPay.setVisibility(View.GONE);
    }

    /**
     * Maps a radio's view id to its channel; any other id gives UNSET.
     */
    private PayChannel getCheckedChannel(int resId) {
        switch (resId) {
            case R.id.rb_alipay:
                return PayChannel.ALIPAY;
            case R.id.rb_promptpay:
                return PayChannel.PROMPTPAY;
            case R.id.rb_wechat:
                return PayChannel.WECHAT;
        }
        return PayChannel.UNSET;
    }

    /**
     * The shorter overloads all end in the seven-argument show with an empty coupon code and zero
     * coupon fee; only this overload and the seven-argument one carry a coupon, the others pass
     * null.
     */
    public static void show(final Activity activity, final PayChannel channel, final double amount, final boolean finishCaller,CouponUseIN couponUseIN) {
        show(activity, channel, amount,  "", 0, finishCaller, couponUseIN);
    }
    public static void show(final Activity activity, final PayChannel channel, final double amount, final boolean finishCaller) {
        show(activity, channel, amount,  "", 0, finishCaller);
    }
    public static void show(final Activity activity, final PayChannel channel, final double amount, final String couponCode, final long couponTotalFee, final boolean finishCaller) {
        show(activity, channel, amount, couponCode, couponTotalFee, finishCaller, null);
    }
    /**
     * Creates the order first and opens PayActivity only when the reply parses and reports
     * success; an unparsable reply is toasted raw, and a refusal toasts err_msg, or the raw reply
     * when err_msg is empty. The loading dialog is dismissed on every outcome.
     */
    public static void show(final Activity activity, final PayChannel channel, final double amount, final String couponCode, final long couponTotalFee, final boolean finishCaller, final CouponUseIN couponUseIN) {
        ProgressDialog.getInstance().show(activity, activity.getString(R.string.loading), false);
        NetworkAPI.getInstance().jsapiPayEdc(channel, amount, new NetworkAPI.NetworkCallback() {
            @Override
            public void onError(int errCode, String errMessage) {
                Util.dismissLoading(activity);
                Util.showNetworkError(activity, errMessage);
            }
            @Override
            public void onSuccess(int resultCode, String resultMessage) {
                Util.dismissLoading(activity);
                JsapiPayResult jsapiPayResult = new JsapiPayResult();
                if (!jsapiPayResult.parse(resultMessage)) {
                    Util.toast(activity, resultMessage);
                } else if (jsapiPayResult.isSuccess()) {
                    Intent intent = new Intent(activity, PayActivity.class);
                    intent.putExtra(EXTRA_CONTENT, resultMessage);
                    intent.putExtra("channel", channel.toString());
                    intent.putExtra(EXTRA_ORIGINAL_AMOUNT, amount);
                    intent.putExtra("coupon_code", couponCode);
                    intent.putExtra("coupon_total_fee", couponTotalFee);
                    intent.putExtra(EXTRA_COUPON_USEIN,couponUseIN);

                    activity.startActivity(intent);
                    // orderClose passes true, so when the channel is switched the old PayActivity
                    // does not stay behind the new one.
                    if (finishCaller) {
                        activity.finish();
                    }
                } else {
                    Util.toast(activity, !TextUtils.isEmpty(jsapiPayResult.err_msg) ? jsapiPayResult.err_msg : resultMessage);
                }
            }
        });
    }

    /**
     * Posts at once: a delay of 0 takes the immediate branch.
     */
    private void sendMessageWithText(final int what, final String key, final String value) {
        sendMessageWithText(what, key, value, 0);
    }

    /**
     * Wraps one string in the message Bundle under key; a delay of 0 or less posts immediately,
     * anything larger posts after that many milliseconds.
     */
    private void sendMessageWithText(final int what, final String key, final String value, long delay) {
        Message message = new Message();
        message.what = what;
        Bundle data = new Bundle();
        data.putString(key, value);
        message.setData(data);

        if (delay > 0) {
            mHandler.sendMessageDelayed(message, delay);
        } else {
            mHandler.sendMessage(message);
        }
    }

    /**
     * With a coupon, redemption is first requested under this order's mOrderNo, and the success
     * screen opens from either callback, so a failed redemption never changes the payment result.
     */
    private void paySuccess(final String time_end, final String errmsg, final String paydata){
        if(mcouponUseIN!=null){ // 优惠券核销接口调用
            mcouponUseIN.mch_order_no = mOrderNo;
            NetworkAPI.getInstance().couponUse(mcouponUseIN, new NetworkAPI.NetworkCallback() {
                @Override
                public void onError(int errCode, String errMessage) {
                    payResult(true, time_end, errmsg, paydata);
                }

                @Override
                public void onSuccess(int resultCode, String resultMessage) {
                    payResult(true, time_end, errmsg, paydata);
                }
            });
        }
        else{
            payResult(true, time_end, errmsg, paydata);
        }
    }

    /**
     * Opens the success or fail screen with the order data and closes this one. When the reply has
     * no time_end, the time this screen was opened is formatted instead.
     */
    private void payResult(final boolean success,final  String time_end, final String errmsg, final String paydata) {
        Intent intent = new Intent(this, success?PaySuccessActivity.class:PayFailActivity.class);
        String timeEnd = TextUtils.isEmpty(time_end) ? StringUtil.formatTime(mTimeStamp, null) : time_end;
        PayResultBaseActivity.writeExtra(intent, mPayChannel, mOrderNo, mSolviroOrderNo, mChannelOrderNo, mAmount,
                timeEnd, errmsg, paydata,mcouponUseIN);

        startActivity(intent);
        finish();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops polling so that queued queries and late callbacks do nothing once the screen is
        // gone.
        stopQuery();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never leaves directly; it asks whether to close the order.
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

                // Only the positive button closes the order, with no channel to switch to.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    orderClose(null);
                }
            }
        });
    }

    /**
     * change2Channel null means leave after closing; non-null means reopen the original amount on
     * that channel. Polling stops first so that no query reply can open a result screen during the
     * close.
     */
    private void orderClose(final PayChannel change2Channel) {
        stopQuery();

        // PROMPTPAY orders get no remote close call; the screen just leaves or reopens.
        if (mPayChannel == PayChannel.PROMPTPAY) {
            if (change2Channel != null) {
                show(this, change2Channel, mOriginalAmount, true, mcouponUseIN);
            } else {
                finish();
            }
            return;
        }

        // The dialog text tells a switch (loading) apart from a cancel.
        ProgressDialog.getInstance().show(this, getString(change2Channel != null ? R.string.loading : R.string.canceling));

        NetworkAPI.getInstance().orderCloseEdc(mPayChannel, mOrderNo, mSolviroOrderNo, mChannelOrderNo, new NetworkAPI.NetworkCallback() {
            @Override
            public void onError(int errCode, String errMessage) {
                Util.dismissLoading(PayActivity.this);
                Util.showNetworkError(PayActivity.this, errMessage);
                // A failed close request still leaves the screen, with polling already stopped.
                finish();
            }

            @Override
            public void onSuccess(int resultCode, String resultMessage) {
                Util.dismissLoading(PayActivity.this);


                final CloseResult closeResult = new CloseResult(resultMessage);
                if (closeResult.isSuccess()) {
                    if (change2Channel != null) {
                        // show opens a dialog and starts an activity, so it is run through
                        // runOnUiThread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                show(PayActivity.this, change2Channel, mOriginalAmount, true, mcouponUseIN);
                            }
                        });
                    } else {
                        // After a successful cancel the app returns to MainActivity.
                        Intent intent = new Intent(PayActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    Util.toast(PayActivity.this, closeResult.getErrorInfo());

                    // When the close is refused the order stays open, so clearing the flag and
                    // queuing a query after 1 s resumes polling.
                    mClosed = false;
                    sendMessageWithText(MSG_ORDER_QUERY, EXTRA_CONTENT, "", 1000);
                }
            }
        });
    }

    /**
     * The flag is set before the queued queries are removed; MSG_PLAY_SOUND and any pending
     * success or fail messages stay queued but are dropped by the mClosed check.
     */
    private void stopQuery() {
        mClosed = true;
        if (mHandler != null) {
            mHandler.removeMessages(MSG_ORDER_QUERY);
        }
    }

    private class RadioTouchListener implements View.OnTouchListener {
        private RadioButton radioButton;

        public RadioTouchListener(RadioButton radioButton) {
            this.radioButton = radioButton;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Touching the radio of the current channel does nothing.
                    if (!radioButton.isChecked()) {
                        final PayChannel change2Channel = getCheckedChannel(radioButton.getId());
                        Dialogs.showPayChannelChangeDialog(PayActivity.this, change2Channel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    orderClose(change2Channel);
                                }
                            }
                        });
                    }
                    break;
            }
            // Returning true consumes every touch, so a touch never checks a radio; the checked
            // radio is set only by init.
            return true;
        }
    }
}
