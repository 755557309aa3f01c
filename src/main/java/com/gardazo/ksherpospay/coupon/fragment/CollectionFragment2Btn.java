/*
 * Amount-entry screen for collecting a payment: a keypad builds the amount as text in
 * mTextKeyboardNumber, and a tap on any payment button records a channel in mPayChannel and calls
 * next(). next() routes by where the host CollectionActivity was opened from. From home it may
 * first offer a coupon scan; from the coupon flow it checks the amount against the coupon's
 * to_money, then either asks the user or posts the amount on the EventBus and finishes.
 * showPayDialog() then opens the single-QR scan screen, shows a channel-picker dialog, or calls
 * goPay() for the chosen channel, and every payment path reads the amount text at that moment.
 */
package com.gardazo.ksherpospay.coupon.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gardazo.ksherpospay.Constants;
import com.gardazo.ksherpospay.Language;
import com.gardazo.ksherpospay.busmodle.CheckForMoney;
import com.gardazo.ksherpospay.coupon.activity.CollectionActivity;
import com.gardazo.ksherpospay.coupon.activity.CouponScanActivity;
import com.gardazo.ksherpospay.coupon.activity.MainActivity;
import com.gardazo.ksherpospay.coupon.activity.PayActivity;
import com.gardazo.ksherpospay.coupon.activity.PayScanActivity;
import com.gardazo.ksherpospay.coupon.data.CouponCheckOUT;
import com.gardazo.ksherpospay.coupon.dialog.PayDialog;
import com.gardazo.ksherpospay.dialog.Dialogs;
import com.gardazo.ksherpospay.fragment.base.BaseFragment;
import com.gardazo.ksherpospay.network.PayChannel;
import com.gardazo.ksherpospay.network.entity.DeviceInitResult;
import com.gardazo.ksherpospay.utils.LoginManager;
import com.gardazo.ksherpospay.utils.StringUtil;
import com.gardazo.ksherpospay.utils.Util;
import com.gardazo.ksherpospay.view.ViewHeader;
import com.solviro.ksherboss.R;

import org.greenrobot.eventbus.EventBus;

public class CollectionFragment2Btn extends BaseFragment implements View.OnClickListener {
    /**
     * Channel chosen by the last on-screen button tap; UNSET comes from the "next" button and
     * makes showPayDialog show the channel-picker dialog.
     */
    private PayChannel mPayChannel;
    private TextView mTextKeyboardNumber;
    private TextView mTextFeeName;
    private Button mBtnNext;
    private Button mBtnWechat;
    private Button mBtnAlipay;
    private Button mBtnPromptPay;
    private Button mBtnTrueMoney;
    private Button mBtnJKOPay;
    private Button mBtnAlipayPlus;
    /**
     * Cached from LoginManager in initView; when true, showPayDialog goes to the single-QR scan
     * screen whatever channel was chosen.
     */
    private boolean oneQrcode;
    /**
     * Built on the first showPayDialog call that needs it, then reused for later shows.
     */
    private PayDialog mPaydialog;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_collection_2btn, container,false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewHeader header = view.findViewById(R.id.viewHeader);
        header.getCenterTitle().setVisibility(View.VISIBLE);
        header.getCenterTitle().setText(getString(R.string.collection));
        header.getLeftIcon().setVisibility(View.VISIBLE);
        header.getLeftIcon().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.finish();
            }
        });
        mTextKeyboardNumber = view.findViewById(R.id.text_keyboard_number);
        mTextFeeName = view.findViewById(R.id.tv_fee_name);
        mBtnNext = view.findViewById(R.id.next);
        mBtnWechat = view.findViewById(R.id.btn_wechat_pay);
        mBtnAlipay = view.findViewById(R.id.btn_alipay);
        mBtnPromptPay = view.findViewById(R.id.btn_prompt_pay);
        mBtnTrueMoney = view.findViewById(R.id.btn_true_money);
        mBtnJKOPay = view.findViewById(R.id.btn_jkopay);
        mBtnAlipayPlus = view.findViewById(R.id.btn_alipayplus);

        mBtnNext.setOnClickListener(this);
        mBtnWechat.setOnClickListener(this);
        mBtnAlipay.setOnClickListener(this);
        mBtnPromptPay.setOnClickListener(this);
        mBtnTrueMoney.setOnClickListener(this);
        mBtnJKOPay.setOnClickListener(this);
        mBtnAlipayPlus.setOnClickListener(this);
        // A long press on delete clears the whole amount; returning false leaves the long press
        // unconsumed.
        view.findViewById(R.id.btn_del).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                resetView();
                return false;
            }
        });
        initView();

        // In Japan mode the decimal-point key is disabled and blanked, so the keypad cannot add a
        // point.
        if(Constants.isJapan()) {
            Button button = view.findViewById(R.id.btn_point);
            button.setEnabled(false);
            button.setText("");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time the screen returns, for example after a payment screen, the amount goes back
        // to "0" and the payment buttons are disabled.
        resetView();
    }

    /**
     * Maps the key id to a digit, "." or "del" and applies it to the shown text. Payment buttons
     * are then enabled only while the parsed amount is above zero. An unknown id leaves num empty,
     * so the text is rewritten unchanged.
     */
    public void onKeyBoardClick(View v) {
        String text = mTextKeyboardNumber.getText().toString();
        String num = "";
        switch (v.getId()) {
            case R.id.btn_number0:
                num = "0";
                break;
            case R.id.btn_number1:
                num = "1";
                break;
            case R.id.btn_number2:
                num = "2";
                break;
            case R.id.btn_number3:
                num = "3";
                break;
            case R.id.btn_number4:
                num = "4";
                break;
            case R.id.btn_number5:
                num = "5";
                break;
            case R.id.btn_number6:
                num = "6";
                break;
            case R.id.btn_number7:
                num = "7";
                break;
            case R.id.btn_number8:
                num = "8";
                break;
            case R.id.btn_number9:
                num = "9";
                break;
            case R.id.btn_point:
                num = ".";
                break;
            case R.id.btn_del:
                num = "del";
                break;
            default:
                break;
        }
        if (num.equals("del")) {
            // Deleting the only remaining character falls back to "0" rather than an empty field,
            // e.g. "7" then del gives "0".
            if (text.length() > 1) {
                text = text.substring(0, text.length() - 1);
            } else {
                text = "0";
            }
        } else if (num.equals(".")) {
            // Only one decimal point is allowed: "12." stays "12." when "." is pressed again. The
            // point bypasses the 8-character cap, so "12345678" becomes "12345678.".
            if (text.indexOf(".") <= -1) {
                text += ".";
            }
        } else if (num.length() > 0) {
            // Pressing 0 while the text is "0" does nothing, so "00" never appears.
            if (text.equals("0") && num.equals("0")) {
            } else {
                // Input is capped at 8 characters
                if(text.length() >= 8)
                    num = "";
                // A lone leading "0" is replaced by the first non-zero digit, e.g. "0" then 5
                // gives "5", not "05". "0." is not equal to "0", so "0." then 5 gives "0.5".
                if (text.equals("0") && !num.equals("0")) {
                    text = "";
                }
                text += num;
            }
        }
        mTextKeyboardNumber.setText(text);

        // The parse result decides the button state, so "0" or "0." keeps every payment button
        // disabled.
        if (StringUtil.getDouble(text) > 0) {
            setButtonsEnabled(true);
        } else {
            setButtonsEnabled(false);
        }
    }

    private void initView() {
        oneQrcode = LoginManager.getInstance().isOneQrcode();
        mTextFeeName.setText(Language.getString(Language.StringID.FEE_NAME));
        DeviceInitResult deviceInitResult = DeviceInitResult.loadLocalData();
        // Channel buttons are hidden in single-QR mode, when more than two channels are
        // configured, or when the screen was opened from the coupon flow. The cast requires the
        // host to be a CollectionActivity. Example: WeChat and Alipay enabled, two channels,
        // opened from home gives two visible channel buttons and no "next".
        boolean unVisible = oneQrcode || DeviceInitResult.getPayChannelCount() > 2 || CollectionActivity.COUPON.equals(((CollectionActivity) mActivity).getCurrentFrom());
        // A channel button also needs its use_ flag from the locally stored device init data.
        mBtnWechat.setVisibility(!unVisible && deviceInitResult.use_wechat ? View.VISIBLE : View.GONE);
        mBtnAlipay.setVisibility(!unVisible && deviceInitResult.use_alipay ? View.VISIBLE : View.GONE);
        mBtnPromptPay.setVisibility(!unVisible && deviceInitResult.use_promptpay ? View.VISIBLE : View.GONE);
        mBtnTrueMoney.setVisibility(!unVisible && deviceInitResult.use_truemoney ? View.VISIBLE : View.GONE);
        mBtnJKOPay.setVisibility(!unVisible && deviceInitResult.use_jkopay ? View.VISIBLE : View.GONE);
        mBtnAlipayPlus.setVisibility(!unVisible && deviceInitResult.use_alipayplus ? View.VISIBLE : View.GONE);
        // "next" is the exact complement of channel-button mode: visible only when the channel
        // buttons are forced hidden.
        mBtnNext.setVisibility(!unVisible ? View.GONE : View.VISIBLE);
    }

    private void resetView() {
        mTextKeyboardNumber.setText("0");
        setButtonsEnabled(false);
    }

    /**
     * All seven buttons are switched together, hidden ones included, so a visibility change never
     * leaves a stale enabled state.
     */
    private void setButtonsEnabled(boolean enabled) {
        mBtnNext.setEnabled(enabled);
        mBtnWechat.setEnabled(enabled);
        mBtnAlipay.setEnabled(enabled);
        mBtnPromptPay.setEnabled(enabled);
        mBtnTrueMoney.setEnabled(enabled);
        mBtnJKOPay.setEnabled(enabled);
        mBtnAlipayPlus.setEnabled(enabled);
    }

    @Override
    public void onClick(View v) {
        // Two id groups: the first seven are on-screen buttons that record a channel and go
        // through next(). The rest are the PayDialog's channel buttons, which pay directly and
        // then close the dialog.
        switch (v.getId()){
            case R.id.next:
                mPayChannel = PayChannel.UNSET;
                next();
                break;
            case R.id.btn_wechat_pay:
                mPayChannel = PayChannel.WECHAT;
                next();
                break;
            case R.id.btn_alipay:
                mPayChannel = PayChannel.ALIPAY;
                next();
                break;
            case R.id.btn_prompt_pay:
                mPayChannel = PayChannel.PROMPTPAY;
                next();
                break;
            case R.id.btn_true_money:
                mPayChannel = PayChannel.TRUEMONEY;
                next();
                break;
            case R.id.btn_jkopay:
                mPayChannel = PayChannel.JKOPAY;
                next();
                break;
            case R.id.btn_alipayplus:
                mPayChannel = PayChannel.ALIPAYPLUS;
                next();
                break;
            case R.id.wechat:
                // goPay reads the amount text, which is still intact when the dialog is dismissed
                // afterwards.
                goPay(PayChannel.WECHAT);
                if(mPaydialog != null && mPaydialog.isShowing()){
                    mPaydialog.dismiss();
                }
                break;
            case R.id.alipay:
                goPay(PayChannel.ALIPAY);
                if(mPaydialog != null && mPaydialog.isShowing()){
                    mPaydialog.dismiss();
                }
                break;
            case R.id.promptpay:
                goPay(PayChannel.PROMPTPAY);
                if(mPaydialog != null && mPaydialog.isShowing()){
                    mPaydialog.dismiss();
                }
                break;
            case R.id.truemoney:
                goPay(PayChannel.TRUEMONEY);
                if(mPaydialog != null && mPaydialog.isShowing()){
                    mPaydialog.dismiss();
                }
                break;
            case R.id.jkopay:
                goPay(PayChannel.JKOPAY);
                if(mPaydialog != null && mPaydialog.isShowing()){
                    mPaydialog.dismiss();
                }
                break;
            case R.id.alipayplus:
                goPay(PayChannel.ALIPAYPLUS);
                if(mPaydialog != null && mPaydialog.isShowing()){
                    mPaydialog.dismiss();
                }
                break;
        }
    }

    private void next() {
        // Japan mode skips all home/coupon routing and goes straight to payment selection.
        if(Constants.isJapan()) {
            showPayDialog();
            return;
        }

        // couponCheckOut is dereferenced only in the COUPON branch.
        CouponCheckOUT couponCheckOut = ((CollectionActivity)mActivity).getCouponCheckOut();
        // Opened from home with coupons enabled, the user is first asked whether to use one.
        // Positive opens the coupon scanner with the amount; negative continues to payment.
        if (((CollectionActivity) mActivity).getCurrentFrom().equals(CollectionActivity.HOME)) {
            if (DeviceInitResult.isUseCoupon()) {
                Dialogs.showUseCouponDialog(mActivity, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // The amount is read inside the callback, so it reflects the field
                            // when the dialog button is tapped.
                            double money = StringUtil.getDouble(mTextKeyboardNumber.getText().toString());
                            Intent intent = new Intent(mActivity, CouponScanActivity.class);
                            intent.putExtra(CouponScanActivity.HAS_MONEY, CouponScanActivity.HAS);
                            intent.putExtra(CouponScanActivity.MONEY_NUM, money);
                            mActivity.startActivity(intent);
                        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                            showPayDialog();
                        }
                    }
                });
            } else {
                showPayDialog();
            }
        } else if (((CollectionActivity) mActivity).getCurrentFrom().equals(CollectionActivity.COUPON)) {
            double money = StringUtil.getDouble(mTextKeyboardNumber.getText().toString());
            // If the current origin is neither HOME nor COUPON, next() does nothing.
            if (Util.Yuan2Fen(money) < couponCheckOut.data.to_money) {
                Dialogs.showCheckCouponDialog(mActivity, couponCheckOut, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            showPayDialog();
                        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                            mActivity.startActivity(new Intent(mActivity, MainActivity.class));
                        }
                    }
                });
            } else {
                // At or above the threshold, the amount goes out as a CheckForMoney event for
                // whichever subscriber is registered, and this screen closes.
                CheckForMoney check = new CheckForMoney();
                check.mMoney = money;
                EventBus.getDefault().post(check);
                mActivity.finish();
            }
        }
    }
    private  void showPayDialog(){
        // Single-QR mode takes priority over any channel the user tapped.
        if(oneQrcode){
            pay();
        }else if(mPayChannel == PayChannel.UNSET){
            // The dialog's channel buttons use ids R.id.wechat and the like, which onClick handles
            // by paying and dismissing.
            if(mPaydialog == null){
                mPaydialog = new PayDialog.Builder(mActivity)
                        .cancelTouchout(true)
                        .style(R.style.DialogTransparent)
                        .view(R.layout.dialog_coupon_pay)
                        .setPayChannelButton(PayChannel.WECHAT , R.id.wechat , this )
                        .setPayChannelButton(PayChannel.ALIPAY , R.id.alipay , this)
                        .setPayChannelButton(PayChannel.PROMPTPAY , R.id.promptpay , this)
                        .setPayChannelButton(PayChannel.TRUEMONEY , R.id.truemoney , this)
                        .setPayChannelButton(PayChannel.JKOPAY , R.id.jkopay , this)
                        .setPayChannelButton(PayChannel.ALIPAYPLUS , R.id.alipayplus , this)
                        .addViewOnclick(R.id.close, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Close only hides the dialog; mPayChannel stays UNSET, so the
                                // next attempt shows it again.
                                mPaydialog.dismiss();
                            }
                        })
                        .build();
            }
            mPaydialog.show();
        }else if(mPayChannel == PayChannel.ALIPAY){
            goPay(PayChannel.ALIPAY);
        }else if(mPayChannel == PayChannel.WECHAT){
            goPay(PayChannel.WECHAT);
        }else if(mPayChannel == PayChannel.PROMPTPAY){
            goPay(PayChannel.PROMPTPAY);
        }else if(mPayChannel == PayChannel.TRUEMONEY){
            goPay(PayChannel.TRUEMONEY);
        }else if(mPayChannel == PayChannel.JKOPAY){
            goPay(PayChannel.JKOPAY);
        }else if(mPayChannel == PayChannel.ALIPAYPLUS){
            goPay(PayChannel.ALIPAYPLUS);
        }
    }

    private void goPay(PayChannel channel) {
        double money = StringUtil.getDouble(mTextKeyboardNumber.getText().toString());
        // A non-positive amount makes this a no-op, even if a button was somehow enabled.
        if (money > 0) {
            // Channels for which DeviceInitResult.isBsC is true open PayScanActivity; the others
            // open PayActivity, both with the amount and false.
            if(DeviceInitResult.isBsC(channel)){
                PayScanActivity.showPay(mActivity, money, channel, false);
            }else{
                PayActivity.show(mActivity, channel, money, false);
            }
        }
    }

    private void pay() {
        double money = StringUtil.getDouble(mTextKeyboardNumber.getText().toString());
        if(money>0){
            // Uses the Japan-package PayScanActivity class with channel UNSET, so that screen
            // handles channel choice itself.
            PayScanActivity.showPay(com.gardazo.ksherpospay.japan.activity.PayScanActivity.class, mActivity, money, PayChannel.UNSET, false);
        }
    }

    @Override
    protected void openDrawer() {
        // Opening the drawer from this screen closes the activity instead of showing a drawer.
        super.openDrawer();
        mActivity.finish();
    }

}
