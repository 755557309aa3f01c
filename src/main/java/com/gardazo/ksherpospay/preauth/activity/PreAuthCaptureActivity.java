/*
 * Lets the operator capture part of a frozen pre-authorization hold, entered either as an amount
 * or as a percentage of what remains, and submits it. onCreate parses the AuthData extra and takes
 * its hold_amount as the ceiling. onNumberPadClick keeps the amount and percent fields mirrored,
 * while setInputType and refreshView pick which field the pad edits and gate the confirm button.
 * onConfirm asks for confirmation, then trade() calls tradePay. A NOTSURE reply starts a handler
 * loop of query messages that share queryCount, mOrderNo and mSolviroOrderNo, and a success opens
 * PreAuthSuccessActivity.
 */
package com.gardazo.ksherpospay.preauth.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gardazo.ksherpospay.Constants;
import com.gardazo.ksherpospay.Language;
import com.gardazo.ksherpospay.activity.base.PayResultBaseActivity;
import com.gardazo.ksherpospay.activity.base.ViewHeaderActivity;
import com.gardazo.ksherpospay.dialog.Dialogs;
import com.gardazo.ksherpospay.network.AuthType;
import com.gardazo.ksherpospay.network.NetworkAPI;
import com.gardazo.ksherpospay.network.PayChannel;
import com.gardazo.ksherpospay.network.entity.auth.FreezeResult;
import com.gardazo.ksherpospay.preauth.entity.AuthData;
import com.gardazo.ksherpospay.utils.NetUtil;
import com.gardazo.ksherpospay.utils.StringUtil;
import com.gardazo.ksherpospay.utils.Util;
import com.gardazo.ksherpospay.view.NumberPad;
import com.gardazo.ksherpospay.view.ProgressDialog;
import com.solviro.ksherboss.R;

/**
 * @function 预授权捕获
 */
public class PreAuthCaptureActivity extends ViewHeaderActivity {

    public static final String EXTRA_DATA = "data"; // 预授权数据
    public static final String EXTRA_CONTENT = "content";
    protected static final int MSG_ORDER_QUERY_SUCCESS = 103;
    protected static final int MSG_ORDER_QUERY_FAIL = 104;
    protected static final int MSG_ORDER_QUERY = 106;
    protected static final int QUERY_DELAY_TIME = 1000; // 查询间隔时长 毫秒
    /**
     * The first query is sent at once and each retry waits QUERY_DELAY_TIME, so an uncertain order
     * is queried at most five times with four one-second gaps before payTimeout runs.
     */
    protected static final int QUERY_COUNT = 5; // 查询次数

    protected NumberPad numberPad;
    protected TextView tvHoldCurrent; // 当前冻结金额
    protected TextView tvAmountInput; // 输入金额
    protected TextView tvPercentInput; // 输入百分比
    protected TextView tvFeeName;
    protected Button btnConfirm;

    protected InputType inputType = InputType.AMOUNT;
    /**
     * Serves both as the pad's maximum in amount mode and as the base for converting between
     * amount and percent.
     */
    protected double restAmount; // 剩余额度
    protected AuthData authData = new AuthData();
    /**
     * Set just before each request and used by payResult as the transaction time when the reply
     * carries none.
     */
    protected long mTimeStamp = 0; // 时间戳
    /**
     * Filled from the return value of tradePay (or unFreeze in the release subclass), then used
     * for every status query and passed to the result screen.
     */
    protected String mOrderNo = ""; // 商户订单号
    protected String mSolviroOrderNo = ""; // Ksher订单号
    /**
     * Sent to the result screen as the "auth_type" extra; the release subclass switches it to
     * RELEASE in its onCreate.
     */
    protected AuthType mAuthType = AuthType.CAPTURE; // 授权类型

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre_auth_capture);
        numberPad = (NumberPad) findViewById(R.id.number_pad);
        tvHoldCurrent = (TextView) findViewById(R.id.tv_hold_current);
        tvAmountInput = (TextView) findViewById(R.id.tv_amount_input);
        tvPercentInput = (TextView) findViewById(R.id.tv_percent_input);
        tvFeeName = (TextView) findViewById(R.id.tv_fee_name);
        btnConfirm = (Button) findViewById(R.id.btn_confirm);
        tvFeeName.setText(Language.getString(Language.StringID.FEE_NAME));
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra(EXTRA_DATA)) {
            String data = intent.getStringExtra(EXTRA_DATA);
            authData.parse(data);
        } else
            finish();
        // The parsed hold amount becomes restAmount, which drives the maximum and the percent
        // conversion below.
        restAmount = StringUtil.getDouble(authData.hold_amount);
        tvHoldCurrent.setText(StringUtil.double2Str2(restAmount) + " " + Language.getString(Language.StringID.FEE_NAME));
        // Runs after the views are bound, so the pad is seeded from the current amount text and
        // gets restAmount as its maximum from the start.
        setInputType(InputType.AMOUNT);
    }

    /**
     * 数字键盘点击事件
     */
    public void onNumberPadClick(View v) {
        String number = numberPad.keyClick(v.getId());
        if (number.length() <= 0)
            number = "0";

        if (inputType == InputType.AMOUNT) {
            tvAmountInput.setText(number);
            // The field being typed into holds the raw input and the other one is derived. With
            // restAmount 200 and amount 50, the percent shows 50 / 200 * 100 = 25.
            tvPercentInput.setText(StringUtil.double2Str2(StringUtil.getDouble(number) / restAmount * 100, true));
        } else if (inputType == InputType.PERCENT) {
            tvPercentInput.setText(number);
            // Percent 25 with restAmount 200 gives 25 / 100 * 200 = 50 in the amount field, and
            // that derived text is what getAmount later submits.
            tvAmountInput.setText(StringUtil.double2Str2(StringUtil.getDouble(number) / 100 * restAmount, true));
        }
        refreshView();
    }

    public void onViewClick(View v) {
        switch (v.getId()) {
            case R.id.view_amount:
                setInputType(InputType.AMOUNT);
                break;
            case R.id.view_percent:
                setInputType(InputType.PERCENT);
                break;
        }
    }

    /**
     * 设置输入模式
     */
    protected void setInputType(InputType type) {
        inputType = type;
        switch (inputType) {
            case AMOUNT: // 输入金额
                // The pad is seeded with the text the amount field already shows, so switching
                // modes keeps the pad's value matched to the field now being edited.
                numberPad.setNumber(tvAmountInput.getText().toString());
                tvAmountInput.setTextColor(Constants.Color.MAIN);
                tvPercentInput.setTextColor(0xFF646464);
                numberPad.setMaxNumber(restAmount);
                break;
            case PERCENT: // 输入百分比
                numberPad.setNumber(tvPercentInput.getText().toString());
                // Percent mode passes 100 as the maximum instead of restAmount.
                numberPad.setMaxNumber(100);
                tvAmountInput.setTextColor(0xFF646464);
                tvPercentInput.setTextColor(Constants.Color.MAIN);
                break;
        }
        refreshView();
    }

    protected void refreshView() {
        boolean enable = false;
        switch (inputType) {
            case AMOUNT: // 输入金额
                // Only the field currently being edited decides whether confirm is enabled.
                enable = StringUtil.getDouble(tvAmountInput.getText().toString()) > 0;
                break;
            case PERCENT: // 输入百分比
                enable = StringUtil.getDouble(tvPercentInput.getText().toString()) > 0;
                break;
        }
        btnConfirm.setEnabled(enable);
    }

    /**
     * 确定
     */
    public void onConfirm(View v) {
        Dialogs.showCaptureFundsDialog(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Any button other than positive just closes the dialog without sending anything.
                if (which == DialogInterface.BUTTON_POSITIVE) // 确定
                    trade();
            }
        });
    }

    /**
     * Always reads the amount field, so in percent mode the request uses the amount derived in
     * onNumberPadClick.
     */
    protected double getAmount() {
        return StringUtil.getDouble(tvAmountInput.getText().toString());
    }

    /**
     * 向Ksher下单
     */
    private void trade() {
        mTimeStamp = System.currentTimeMillis();
        ProgressDialog.getInstance().show(this, getString(R.string.loading), false);
        // tradePay returns the merchant order number immediately. The reply arrives later in the
        // callback, where the number is already stored for any follow-up query.
        mOrderNo = NetworkAPI.getInstance().tradePay(getAmount(), authData, new NetworkAPI.NetworkCallback() {

            @Override
            public void onError(int code, String message) {
                ProgressDialog.getInstance().dismiss(PreAuthCaptureActivity.this);
                // When connected, the server message is shown as a toast; when offline, the
                // network error view is shown instead.
                if (NetUtil.isConnected(PreAuthCaptureActivity.this))
                    Util.toast(PreAuthCaptureActivity.this, message);
                else
                    Util.showNetworkError(PreAuthCaptureActivity.this, message);
            }

            @Override
            public void onSuccess(int code, String response) {
                ProgressDialog.getInstance().dismiss(PreAuthCaptureActivity.this);
                FreezeResult result = new FreezeResult();
                if (result.parse(response)) {
                    // Stored before branching so a NOTSURE result can be queried by the Solviro
                    // order number.
                    mSolviroOrderNo = result.solviro_order_no;
                    if (result.isSuccess())
                        // 支付成功
                        paySuccess(result.time_end, result.err_msg, response, mAuthType);
                    else if ("NOTSURE".equalsIgnoreCase(result.result)) {
                        // 不确定,去查询
                        queryCount = 0;
                        // Resetting the counter gives this round the full five queries, and the
                        // first query is posted with no delay.
                        sendMessageWithText(MSG_ORDER_QUERY, EXTRA_CONTENT, "");
                    } else
                        Util.toast(PreAuthCaptureActivity.this, TextUtils.isEmpty(result.err_code) ? result.err_msg : result.err_code);
                } else {
                    // A reply that cannot be parsed is shown raw, or as the generic failure text
                    // when empty.
                    Util.toast(PreAuthCaptureActivity.this, TextUtils.isEmpty(response) ? getString(R.string.request_failed) : response);
                }
            }
        });
    }

    /**
     * 发送msg
     */
    protected void sendMessageWithText(int msgWhat, String key, String value) {
        sendMessageWithText(msgWhat, key, value, 0);
    }

    /**
     * 发送msg
     */
    protected void sendMessageWithText(int msgWhat, String key, String value, long delayTime) {
        // Each call wraps the value in a fresh Bundle under key, and the handler reads it back
        // with EXTRA_CONTENT.
        Message m = new Message();
        m.what = msgWhat;
        Bundle b = new Bundle();
        b.putString(key, value);
        m.setData(b);
        // A delay of zero or less posts the message at once.
        if (delayTime > 0)
            mHandler.sendMessageDelayed(m, delayTime);
        else
            mHandler.sendMessage(m);
    }

    /**
     * Counts queries in one polling round. It is reset to 0 when a capture or release starts a
     * round, and when an MSG_ORDER_QUERY arrives after the limit has been passed.
     */
    protected int queryCount = 0; // 查询次数

    /**
     * 处理msg
     */
    private Handler mHandler = new Handler() {
        // The Handler is created while the activity is constructed, so its messages run on that
        // thread and the dialog and toast calls below run there too.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ORDER_QUERY_SUCCESS: // 成功
                    ProgressDialog.getInstance().dismiss();
                    Bundle bundle = msg.getData();
                    String content = bundle.getString(EXTRA_CONTENT);
                    FreezeResult result = new FreezeResult();
                    if (result.parse(content)) {
                        // Keeps the previous Solviro order number when the query reply leaves it
                        // empty.
                        if (!TextUtils.isEmpty(result.solviro_order_no)) {
                            mSolviroOrderNo = result.solviro_order_no;
                        }
                        // A still-uncertain answer is polled again until queryCount reaches
                        // QUERY_COUNT, and then reported as a timeout.
                        if ("NOTSURE".equalsIgnoreCase(result.result)) {
                            if (queryCount >= QUERY_COUNT) {
                                // 超时
                                payTimeout();
                            } else {
                                // 未超时
                                sendMessageWithText(MSG_ORDER_QUERY, EXTRA_CONTENT, "", QUERY_DELAY_TIME);
                            }
                        } else if ("SUCCESS".equalsIgnoreCase(result.result)) {
                            // Unlike the initial reply, success here is read from the result
                            // string rather than isSuccess().
                            paySuccess(result.time_end, result.err_msg, content, mAuthType);
                        } else {
                            // Any other definite result ends polling with the error code, or with
                            // the error message when no code is given.
                            Util.toast(PreAuthCaptureActivity.this, TextUtils.isEmpty(result.err_code) ? result.err_msg : result.err_code);
                        }
                    } else {
                        // 失败
                        if (queryCount >= QUERY_COUNT) {
                            // 超时
                            payTimeout();
                        } else {
                            // 未超时
                            sendMessageWithText(MSG_ORDER_QUERY, EXTRA_CONTENT, "", QUERY_DELAY_TIME);
                        }
                    }
                    break;
                case MSG_ORDER_QUERY_FAIL: // 查询失败
                    ProgressDialog.getInstance().dismiss();
                    // A failed query while online uses the same retry-or-timeout rule as an
                    // uncertain one.
                    if (queryCount >= QUERY_COUNT) {
                        // 超时
                        payTimeout();
                    } else {
                        // 未超时
                        sendMessageWithText(MSG_ORDER_QUERY, EXTRA_CONTENT, "", QUERY_DELAY_TIME);
                    }
                    break;
                case MSG_ORDER_QUERY:
                    // The counter is raised before each query. Trade sets it to 0, the first query
                    // makes it 1, and a NOTSURE reply at 5 leads to payTimeout, so no sixth query
                    // is sent.
                    queryCount++;
                    if (queryCount > QUERY_COUNT) {
                        // This path only runs if a query message arrives after the limit was
                        // passed; it resets the counter and sends nothing.
                        queryCount = 0;
                    } else {
                        ProgressDialog.getInstance().show(PreAuthCaptureActivity.this, getString(R.string.loading), false);
                        // Looks up both the merchant and the Solviro order number on the ALIPAY
                        // channel.
                        NetworkAPI.getInstance().orderQueryEdc(PayChannel.ALIPAY, mOrderNo, mSolviroOrderNo, "", new NetworkAPI.NetworkCallback() {
                            @Override
                            public void onError(int code, String message) {
                                // When offline, the loading dialog closes and only the network
                                // error is shown. No message is posted, so polling ends here.
                                if (NetUtil.isConnected(PreAuthCaptureActivity.this)) {
                                    sendMessageWithText(MSG_ORDER_QUERY_FAIL, EXTRA_CONTENT, message);
                                } else {
                                    ProgressDialog.getInstance().dismiss(PreAuthCaptureActivity.this);
                                    Util.showNetworkError(PreAuthCaptureActivity.this, message);
                                }
                            }

                            @Override
                            public void onSuccess(int code, String response) {
                                // The raw reply is posted back to the handler, so parsing and
                                // retry decisions stay in handleMessage.
                                sendMessageWithText(MSG_ORDER_QUERY_SUCCESS, EXTRA_CONTENT, response);
                            }
                        });
                    }
                    break;
            }
        }
    };

    /**
     * 处理支付超时
     */
    protected void payTimeout() {
        // Only shows the generic failure toast; the result screen is not opened and the order
        // stays unresolved here.
        Util.toast(this, getString(R.string.request_failed));
    }

    /**
     * 交易成功
     */
    protected void paySuccess(String transTime, String errMsg, String payData, AuthType type) {
        // Kept separate from payResult so subclasses can hook the success step; here it just
        // forwards.
        payResult(transTime, errMsg, payData, type);
    }

    /**
     * 支付结果
     */
    protected void payResult(String transTime, String errMsg, String payData, AuthType type) {
        Intent intent = new Intent(PreAuthCaptureActivity.this, PreAuthSuccessActivity.class);
        // Falls back to the moment trade() was called, formatted by StringUtil.formatTime with a
        // null second argument.
        if (TextUtils.isEmpty(transTime))
            transTime = StringUtil.formatTime(mTimeStamp, null);
        intent.putExtra("auth_type", type.toString());
        // Passes the ALIPAY channel, both order numbers, an empty field, the entered amount, the
        // time, the message and the raw reply as extras for the result screen.
        PayResultBaseActivity.writeExtra(intent, PayChannel.ALIPAY, mOrderNo, mSolviroOrderNo, "", getAmount(), transTime, errMsg, payData);
        startActivity(intent);
        // Finishing removes the capture form, so going back from the result screen does not return
        // to it.
        finish();
    }

    /**
     * Chooses which field the number pad writes into; the other field is always computed from it.
     */
    protected enum InputType {
        AMOUNT, PERCENT
    }
}
