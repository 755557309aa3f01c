/*
 * Amount-entry screen for collecting a payment: a numeric keypad builds a decimal amount string in
 * a text view, and WeChat or Alipay buttons start a payment for that amount. onKeyBoardClick edits
 * the displayed string and enables the pay buttons only while it parses to a positive number.
 * resetView returns the screen to "0" with the buttons disabled, and runs on every resume and on a
 * long press of delete. The displayed text is the only amount state: goPay and useCoupon both
 * re-parse it before opening the next activity.
 */
package com.gardazo.ksherpospay.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.gardazo.ksherpospay.Constants;
import com.gardazo.ksherpospay.Language;
import com.gardazo.ksherpospay.activity.CouponScanActivity;
import com.gardazo.ksherpospay.activity.MainActivity;
import com.gardazo.ksherpospay.activity.PayActivity;
import com.gardazo.ksherpospay.activity.PayScanActivity;
import com.gardazo.ksherpospay.fragment.base.BaseFragment;
import com.gardazo.ksherpospay.network.PayChannel;
import com.gardazo.ksherpospay.network.entity.DeviceInitResult;
import com.gardazo.ksherpospay.utils.StringUtil;
import com.gardazo.ksherpospay.view.ViewHeader;
import com.solviro.ksherboss.R;

public class CollectionFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Holds the amount string built by onKeyBoardClick; useCoupon and goPay read the amount only
     * from this view's text.
     */
    private TextView mTextKeyboardNumber;
    private Button mBtnWechat, mBtnAlipay;
    private TextView mTextFeeName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_collection, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewHeader viewHeader = view.findViewById(R.id.viewHeader);
        viewHeader.getCenterTitle().setVisibility(View.VISIBLE);
        viewHeader.getCenterTitle().setText(getString(R.string.app_name));
        showMenu(viewHeader);

        mTextKeyboardNumber = view.findViewById(R.id.text_keyboard_number);
        mTextFeeName = view.findViewById(R.id.tv_fee_name);
        mBtnWechat = view.findViewById(R.id.btn_wechat_pay);
        mBtnAlipay = view.findViewById(R.id.btn_alipay);
        mBtnWechat.setOnClickListener(this);
        mBtnAlipay.setOnClickListener(this);
        // A long press on delete clears the amount back to "0"; returning false leaves the event
        // unconsumed.
        view.findViewById(R.id.btn_del).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                resetView();
                return false;
            }
        });
        // Hides each payment button whose channel is turned off in the device settings loaded from
        // local storage.
        DeviceInitResult result = DeviceInitResult.loadLocalData();
        if (!result.use_alipay) mBtnAlipay.setVisibility(View.GONE);
        if (!result.use_wechat) mBtnWechat.setVisibility(View.GONE);
        // With the point key disabled and blank, the keypad can only enter whole numbers.
        if(Constants.isJapan()){
            // 日本 去除 Point 按钮
            Button btnPoint = view.findViewById(R.id.btn_point);
            btnPoint.setEnabled(false);
            btnPoint.setText("");
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Resetting here means every return to this screen, including coming back from a payment
        // screen, starts from "0" with payment disabled.
        resetView();
    }

    /**
     * Opens coupon scanning for the entered amount with no channel chosen yet (PayChannel.UNSET);
     * an amount of zero or less only shows a toast asking for one.
     */
    public void useCoupon() {
        double amount = StringUtil.getDouble(mTextKeyboardNumber.getText().toString());
        if (amount > 0) {
            CouponScanActivity.show(getContext(), CouponScanActivity.class, amount, PayChannel.UNSET);
        } else {
            Toast.makeText(getContext(), getString(R.string.plz_input_amount), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the amount string one key at a time; an unknown id leaves the string unchanged but
     * still refreshes the buttons.
     */
    public void onKeyBoardClick(View v) {
        String number = mTextKeyboardNumber.getText().toString();
        String keynum;
        switch (v.getId()) {
            case R.id.btn_number0:
                keynum = "0";
                break;
            case R.id.btn_number1:
                keynum = "1";
                break;
            case R.id.btn_number2:
                keynum = "2";
                break;
            case R.id.btn_number3:
                keynum = "3";
                break;
            case R.id.btn_number4:
                keynum = "4";
                break;
            case R.id.btn_number5:
                keynum = "5";
                break;
            case R.id.btn_number6:
                keynum = "6";
                break;
            case R.id.btn_number7:
                keynum = "7";
                break;
            case R.id.btn_number8:
                keynum = "8";
                break;
            case R.id.btn_number9:
                keynum = "9";
                break;
            case R.id.btn_point:
                keynum = ".";
                break;
            case R.id.btn_del:
                keynum = "del";
                break;
            default:
                keynum = "";
                break;
        }

        // Delete drops the last character, and removing the only one leaves "0" rather than an
        // empty string, e.g. "12.5" becomes "12." and "7" becomes "0".
        if (keynum.equals("del")) {
            if (number.length() > 1) {
                number = number.substring(0, number.length() - 1);
            } else {
                number = "0";
            }
        } else if (keynum.equals(".")) {
            // A point is added only once, so "0" becomes "0." and a second press does nothing.
            if (number.indexOf(".") <= -1) {
                number = number + ".";
            }
        } else if (keynum.length() > 0) {
            // A leading zero is never repeated: "0" plus 0 stays "0".
            if (number.equals("0") && keynum.equals("0")) {

            } else {
                // At 8 characters or more the digit is dropped, e.g. "12345678" ignores any
                // further digit.
                if (number.length() < 8) {
                } else {
                    keynum = "";
                }
                // A non-zero digit replaces the lone "0", so "0" plus 5 gives "5" instead of "05".
                if (number.equals("0") && !keynum.equals("0")) {
                    number = "";
                }
                number = number + keynum;
            }
        }
        mTextKeyboardNumber.setText(number);
        // The pay buttons are usable only when the text parses above zero, so "0." and "0.0" keep
        // them disabled.
        if (StringUtil.getDouble(number) > 0) {
            mBtnWechat.setEnabled(true);
            mBtnAlipay.setEnabled(true);
        } else {
            mBtnWechat.setEnabled(false);
            mBtnAlipay.setEnabled(false);
        }
    }

    private void resetView() {
        // Also reloads the fee label text from Language each time the screen is reset.
        mTextFeeName.setText(Language.getString(Language.StringID.FEE_NAME));
        mTextKeyboardNumber.setText("0");
        mBtnWechat.setEnabled(false);
        mBtnAlipay.setEnabled(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_wechat_pay:
                goPay(PayChannel.WECHAT);
                break;
            case R.id.btn_alipay:
                goPay(PayChannel.ALIPAY);
                break;
        }
    }

    /**
     * Re-parses the displayed amount and does nothing for zero or less; DeviceInitResult.isBsC
     * decides whether the channel goes to PayScanActivity or PayActivity.
     */
    private void goPay(PayChannel payChannel) {
        double amount = StringUtil.getDouble(mTextKeyboardNumber.getText().toString());
        if (amount > 0) {
            if (DeviceInitResult.isBsC(payChannel)) {
                PayScanActivity.showPay(mActivity, amount, payChannel, false);
            } else {
                PayActivity.show(mActivity, payChannel, amount, false);
            }
        }
    }

    @Override
    protected void openDrawer() {
        // Runs the base drawer handling first, then opens the drawer held by the MainActivity
        // instance.
        super.openDrawer();
        MainActivity.getInstance().openDrawer();
    }
}
