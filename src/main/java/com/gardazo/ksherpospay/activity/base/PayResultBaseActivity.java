/*
 * Base for payment result screens. writeExtra packs an order's numbers, amount, time, error text,
 * pay data, channel and, optionally, a coupon into an intent, and readExtra unpacks them into the
 * protected fields during onCreate. The show methods then fill a ViewTransactionInfo or
 * ViewPreAuthInfo from those fields and hide each row that has no value. The back key and the
 * header's left icon both go to Util.goHome instead of popping the back stack.
 */
package com.gardazo.ksherpospay.activity.base;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.gardazo.ksherpospay.Constants;
import com.gardazo.ksherpospay.Language;
import com.gardazo.ksherpospay.coupon.data.CouponUseIN;
import com.gardazo.ksherpospay.network.AuthType;
import com.gardazo.ksherpospay.network.PayChannel;
import com.gardazo.ksherpospay.network.entity.DeviceInitResult;
import com.gardazo.ksherpospay.network.entity.PayResult;
import com.gardazo.ksherpospay.network.entity.auth.FreezeResult;
import com.gardazo.ksherpospay.utils.LoginManager;
import com.gardazo.ksherpospay.utils.StringUtil;
import com.gardazo.ksherpospay.utils.Util;
import com.gardazo.ksherpospay.view.ViewPreAuthInfo;
import com.gardazo.ksherpospay.view.ViewTransactionInfo;
import com.solviro.ksherboss.R;

public class PayResultBaseActivity extends ViewHeaderActivity {
    /**
     * writeExtra and readExtra share these keys; both sides must use the same constant for a value
     * to come through.
     */
    public static final String EXTRA_AMOUNT = "amount";
    public static final String EXTRA_ERRMSG = "errmsg";
    public static final String EXTRA_ORDERNO = "orderNo";
    public static final String EXTRA_SOLVIRO_ORDERNO = "solviroOrderNo";
    public static final String EXTRA_CHANNEL_ORDERNO = "channelOrderNo";
    public static final String EXTRA_TIME = "time";
    public static final String EXTRA_PAYDATA = "paydata";
    public static final String EXTRA_PAYCHANNEL = "paychannel";

    public static final String EXTRA_COUPONUSEIN = "coupon_used_in";

    /**
     * readExtra fills these once in onCreate; any extra that was not written leaves its field
     * null, or 0 for the amount.
     */
    protected String orderNo;
    protected String solviroOrderNo;
    protected String channelOrderNo;
    protected double amount;
    protected String time;
    protected String errmsg;
    protected String paydata;
    protected PayChannel payChannel;

    protected CouponUseIN couponUseIN;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readExtra();

        // Stores this screen's order number in a static Constants field that outlives the
        // activity; each result screen that is created overwrites it.
        Constants.CURRENT_SOLVIRO_ORDER_NO = solviroOrderNo;
    }

    /**
     * channel must not be null, because its toString() is written; this overload writes no coupon,
     * so readExtra leaves couponUseIN null.
     */
    public static void writeExtra(Intent intent, PayChannel channel, String orderNo, String solviroOrderNo, String channelOrderNo,
                                   double amount, String time, String errmsg, String paydata) {
        intent.putExtra(EXTRA_ORDERNO, orderNo);
        intent.putExtra(EXTRA_SOLVIRO_ORDERNO, solviroOrderNo);
        intent.putExtra(EXTRA_CHANNEL_ORDERNO, channelOrderNo);
        intent.putExtra(EXTRA_AMOUNT, amount);
        intent.putExtra(EXTRA_TIME, time);
        intent.putExtra(EXTRA_ERRMSG, errmsg);
        intent.putExtra(EXTRA_PAYDATA, paydata);
        intent.putExtra(EXTRA_PAYCHANNEL, channel.toString());
    }

    public static void writeExtra(Intent intent, PayChannel channel, String orderNo, String solviroOrderNo, String channelOrderNo,
                                   double amount, String time, String errmsg, String paydata, CouponUseIN couponUseIN) {
        intent.putExtra(EXTRA_ORDERNO, orderNo);
        intent.putExtra(EXTRA_SOLVIRO_ORDERNO, solviroOrderNo);
        intent.putExtra(EXTRA_CHANNEL_ORDERNO, channelOrderNo);
        intent.putExtra(EXTRA_AMOUNT, amount);
        intent.putExtra(EXTRA_TIME, time);
        intent.putExtra(EXTRA_ERRMSG, errmsg);
        intent.putExtra(EXTRA_PAYDATA, paydata);
        intent.putExtra(EXTRA_PAYCHANNEL, channel.toString());
        // The coupon goes through the Serializable extra path, which readExtra reads back with
        // getSerializableExtra and a cast.
        intent.putExtra(EXTRA_COUPONUSEIN, couponUseIN);
    }

    protected void readExtra() {
        if (getIntent() != null) {
            orderNo = getIntent().getStringExtra(EXTRA_ORDERNO);
            solviroOrderNo = getIntent().getStringExtra(EXTRA_SOLVIRO_ORDERNO);
            channelOrderNo = getIntent().getStringExtra(EXTRA_CHANNEL_ORDERNO);
            amount = getIntent().getDoubleExtra(EXTRA_AMOUNT, 0);
            time = getIntent().getStringExtra(EXTRA_TIME);
            errmsg = getIntent().getStringExtra(EXTRA_ERRMSG);
            paydata = getIntent().getStringExtra(EXTRA_PAYDATA);
            payChannel = PayChannel.from(getIntent().getStringExtra(EXTRA_PAYCHANNEL));
            couponUseIN = (CouponUseIN) getIntent().getSerializableExtra(EXTRA_COUPONUSEIN);

            // guess the channel from the channel order number when none was passed
            if (payChannel == PayChannel.UNSET && !TextUtils.isEmpty(channelOrderNo)) {
                // Rule by prefix: a number starting with "20" gives ALIPAYPLUS when it is 32 or
                // more characters long and ALIPAY when shorter, one starting with "J" gives
                // JKOPAY, and any other non-empty number gives WECHAT; for example, a 28-character
                // number beginning with "20" gives ALIPAY.
                if (channelOrderNo.startsWith("20")) {
                    payChannel = channelOrderNo.length() >= 32 ? PayChannel.ALIPAYPLUS: PayChannel.ALIPAY;
                } else if (channelOrderNo.startsWith("J")) {
                    payChannel = PayChannel.JKOPAY;
                } else {
                    payChannel = PayChannel.WECHAT;
                }
            }
        }
    }

    protected void showViewTransactionInfo(ViewTransactionInfo viewTransactionInfo) {
        // 更新显示数据
        if (!TextUtils.isEmpty(solviroOrderNo)) {
            // Each optional row is set VISIBLE explicitly when it has a value and GONE when it has
            // none.
            viewTransactionInfo.getSolviroOrderNo().setText(solviroOrderNo);
            viewTransactionInfo.getViewSolviroOrderNo().setVisibility(View.VISIBLE);
        } else {
            viewTransactionInfo.getViewSolviroOrderNo().setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(channelOrderNo)) {
            viewTransactionInfo.getChannelOrderNo().setText(channelOrderNo);
            viewTransactionInfo.getViewChannelOrderNo().setVisibility(View.VISIBLE);
        } else {
            viewTransactionInfo.getViewChannelOrderNo().setVisibility(View.GONE);
        }

        // Only these five channels change the channel title; for any other channel the layout's
        // own title text stays.
        if (payChannel == PayChannel.ALIPAY) {
            viewTransactionInfo.getTitleChannel().setText(R.string.alipay_order_no_);
        } else if (payChannel == PayChannel.PROMPTPAY) {
            viewTransactionInfo.getTitleChannel().setText(R.string.promptpay_order_no_);
        } else if (payChannel == PayChannel.TRUEMONEY) {
            viewTransactionInfo.getTitleChannel().setText(R.string.truemoney_order_no_);
        } else if (payChannel == PayChannel.JKOPAY) {
            viewTransactionInfo.getTitleChannel().setText(R.string.jkopay_order_no_);
        } else if (payChannel == PayChannel.ALIPAYPLUS) {
            viewTransactionInfo.getTitleChannel().setText(R.string.alipay_plus_order_no_);
        }
        // The amount gets the currency text from Language as a prefix and is formatted by
        // StringUtil.double2Str2.
        viewTransactionInfo.getTransAmount().setText(Language.getString(Language.StringID.FEE_CHAR) + " " + StringUtil.double2Str2(amount));

        // The payment-method row always shows this fixed label.
        viewTransactionInfo.getTransWay().setText("By SolviroBoss");

        if (!TextUtils.isEmpty(time)) {
            viewTransactionInfo.getTransTime().setText(time);
            viewTransactionInfo.getViewTransTime().setVisibility(View.VISIBLE);
        } else {
            viewTransactionInfo.getViewTransTime().setVisibility(View.GONE);
        }

        // 去掉device no
        viewTransactionInfo.getViewDeviceNo().setVisibility(View.GONE);

        // When Constants.isJapan() is true the operator row is hidden; otherwise it shows the
        // logged-in operator's name from LoginManager.
        if (Constants.isJapan()) {
            viewTransactionInfo.getViewOperator().setVisibility(View.GONE);
        } else {
            viewTransactionInfo.getOperator().setText(LoginManager.getInstance().getOperatorName());
            viewTransactionInfo.getViewOperator().setVisibility(View.VISIBLE);
        }

        // If the channel is still UNSET after readExtra's inference, the channel row is hidden;
        // any other channel shows its display string.
        if (payChannel ==  PayChannel.UNSET) {
                viewTransactionInfo.getViewPayChannel().setVisibility(View.GONE);
        } else {
            viewTransactionInfo.getPayChannel().setText(payChannel.toDisplayString());
        }

        // pos no
        String posNo = Constants.getPosNo(orderNo);
        // Constants.getPosNo derives the POS number from orderNo, and an empty result hides the
        // row.
        if (!TextUtils.isEmpty(posNo)) {
            viewTransactionInfo.getPosNo().setText(posNo);
            viewTransactionInfo.getViewPosNo().setVisibility(View.VISIBLE);
        } else {
            viewTransactionInfo.getViewPosNo().setVisibility(View.GONE);
        }
    }

    protected void showViewTransactionInfo(ViewTransactionInfo viewTransactionInfo, PayResult payResult) {
        // Fills the shared rows first, then decides only the remark row.
        showViewTransactionInfo(viewTransactionInfo);

        // The consumer remark shows only when a result with a non-null remark exists and
        // DeviceInitResult.isQuickPay() is false.
        if (payResult != null && payResult.consumer_remark != null && !DeviceInitResult.isQuickPay()) {
            viewTransactionInfo.getViewRemark().setVisibility(View.VISIBLE);
            viewTransactionInfo.getRemark().setText(payResult.consumer_remark);
        } else {
            viewTransactionInfo.getViewRemark().setVisibility(View.GONE);
        }
    }


    /**
     * freezeResult must not be null. The Solviro serial prefers solviro_request_no and falls back to
     * solviroOrderNo, each with its own title.
     */
    protected void showViewPreAuthInfo(ViewPreAuthInfo viewPreAuthInfo, FreezeResult freezeResult) {
        // 更新显示数据
        if (!TextUtils.isEmpty(freezeResult.solviro_request_no)) {
            // The chosen title matches the source of the number, so the label always says which
            // number is shown.
            viewPreAuthInfo.getSolviroSerialNo().setText(freezeResult.solviro_request_no);
            viewPreAuthInfo.getTitleSolviroSerialNo().setText(R.string.pre_auth_solviro_serial_no_);
        } else if (!TextUtils.isEmpty(solviroOrderNo)) {
            viewPreAuthInfo.getSolviroSerialNo().setText(solviroOrderNo);
            viewPreAuthInfo.getTitleSolviroSerialNo().setText(R.string.solviro_order_no_);
        } else {
            viewPreAuthInfo.getViewSolviroSerialNo().setVisibility(View.GONE);
        }

        // The channel request number and the auth number each hide their own row when empty.
        if (!TextUtils.isEmpty(freezeResult.channel_request_no)) {
            viewPreAuthInfo.getAlipaySerialNo().setText(freezeResult.channel_request_no);
        } else {
            viewPreAuthInfo.getViewAlipaySerialNo().setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(freezeResult.auth_no)) {
            viewPreAuthInfo.getAlipayPreauthNo().setText(freezeResult.auth_no);
        } else {
            viewPreAuthInfo.getViewAlipayPreauthNo().setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(freezeResult.total_freeze_amount)) {
            // total_freeze_amount is a string in hundredths: "5000" parses to 5000, is divided by
            // 100 to give 50.0, and is then formatted with the currency prefix.
            String authAmount = Language.getString(Language.StringID.FEE_CHAR) + " " + StringUtil.double2Str2(StringUtil.getDouble(freezeResult.total_freeze_amount) / 100d);
            viewPreAuthInfo.getAuthAmount().setText(authAmount);
            // The hold amount shows the same text as the auth amount.
            viewPreAuthInfo.getHoldAmount().setText(authAmount);
        } else {
            viewPreAuthInfo.getViewAuthAmount().setVisibility(View.GONE);
            viewPreAuthInfo.getViewHoldAmount().setVisibility(View.GONE);
        }

        // The type row always shows the AUTH display string.
        viewPreAuthInfo.getType().setText(AuthType.AUTH.toDisplayString());
        if (!TextUtils.isEmpty(freezeResult.local_trans_time)) {
            viewPreAuthInfo.getStartTime().setText(freezeResult.local_trans_time);
        } else {
            viewPreAuthInfo.getViewStartTime().setVisibility(View.GONE);
        }
        // Unlike showViewTransactionInfo, this always sets the operator, whatever
        // Constants.isJapan() returns.
        viewPreAuthInfo.getOperator().setText(LoginManager.getInstance().getOperatorName());
        if (!TextUtils.isEmpty(freezeResult.local_expire_time)) {
            viewPreAuthInfo.getExpiredTime().setText(freezeResult.local_expire_time);
        } else {
            viewPreAuthInfo.getViewExpiredTime().setVisibility(View.GONE);
        }
    }

    /**
     * Makes the header's left icon visible and sends its tap to Util.goHome, the same target as
     * onBackPressed below.
     */
    protected void setLeftIconBack() {
        getViewHeader().getLeftIcon().setVisibility(View.VISIBLE);
        getViewHeader().getLeftIcon().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.goHome(PayResultBaseActivity.this);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the default back handling never runs; control goes
        // to Util.goHome instead.
        Util.goHome(this);
    }
}
