/*
 * Shows a failed payment with its amount and error, and offers a way home or a retry. The order
 * data comes from fields of PayResultBaseActivity; if paydata parses to err_code
 * AUTH_CODE_INVALID, the screen switches to a wrong-QR-code layout with a tip for the channel.
 * Retry opens the next payment screen for the same amount by mode and finishes this one.
 */
package com.gardazo.ksherpospay.coupon.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.gardazo.ksherpospay.Language;
import com.gardazo.ksherpospay.activity.base.PayResultBaseActivity;
import com.gardazo.ksherpospay.network.PayChannel;
import com.gardazo.ksherpospay.network.entity.DeviceInitResult;
import com.gardazo.ksherpospay.network.entity.PayResult;
import com.gardazo.ksherpospay.utils.LoginManager;
import com.gardazo.ksherpospay.utils.StringUtil;
import com.gardazo.ksherpospay.view.ViewTransactionInfo;
import com.solviro.ksherboss.R;

public class PayFailActivity extends PayResultBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_coupon_fail);

        setLeftIconBack();
        setCenterTitle(getString(R.string.collection));

        ViewTransactionInfo viewTransactionInfo = (ViewTransactionInfo) findViewById(R.id.viewInfo);
        showViewTransactionInfo(viewTransactionInfo);
        // The fee and transaction-amount rows are hidden, so only the total, built from amount, is
        // shown.
        viewTransactionInfo.getViewMdr().setVisibility(View.GONE);
        viewTransactionInfo.getViewTransAmount().setVisibility(View.GONE);
        viewTransactionInfo.getTotalAmount().setText(Language.getString(Language.StringID.FEE_CHAR) + " "
                + StringUtil.double2Str2(amount));
        TextView tvInfo = (TextView) findViewById(R.id.tv_info);
        tvInfo.setText(getErrorMessage());

        PayResult payResult = new PayResult();
        payResult.parse(paydata);
        // Case-sensitive match, unlike the ignore-case result checks in PayActivity.
        if ("AUTH_CODE_INVALID".equals(payResult.err_code)) {
            ((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.wrong_qr_code));
            findViewById(R.id.view_qrcode_tip).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_info).setVisibility(View.GONE);
            viewTransactionInfo.setVisibility(View.GONE);
            TextView tvTip = (TextView) findViewById(R.id.tv_qrcode_tip);
            // Only WECHAT and ALIPAY have a tip text; any other channel hides the tip view.
            switch (payChannel) {
                case WECHAT:
                    tvTip.setText(getString(R.string.qr_code_wechat_tip));
                    break;
                case ALIPAY:
                    tvTip.setText(getString(R.string.qr_code_alipay_tip));
                    break;
                default:
                    tvTip.setVisibility(View.GONE);
                    break;
            }
        } else {
            findViewById(R.id.view_qrcode_tip).setVisibility(View.GONE);
            findViewById(R.id.tv_info).setVisibility(View.VISIBLE);
        }
    }

    public void onViewClick(View v) {
        switch (v.getId()) {
            // Opens MainActivity but, unlike retry, leaves this screen on the stack.
            case R.id.btn_home:
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_retry:
                // One-QR-code mode comes first and restarts without a channel or coupon; otherwise
                // merchant-scan channels (isBsC) go to PayScanActivity and the rest create a new
                // order through PayActivity.show, both carrying couponUseIN.
                if (LoginManager.getInstance().isOneQrcode()) {
                    PayScanActivity.showPay(com.gardazo.ksherpospay.japan.activity.PayScanActivity.class, this, amount, PayChannel.UNSET, false);
                    finish();
                } else if (DeviceInitResult.isBsC(payChannel)) {
                    PayScanActivity.showPay(PayFailActivity.this, amount, payChannel, false,couponUseIN);
                    finish();
                } else {
                    PayActivity.show(PayFailActivity.this, payChannel, amount, false,couponUseIN);
                    finish();
                }

                break;
        }
    }

    /**
     * Maps two known error codes to local text; any other value is returned unchanged.
     */
    private String getErrorMessage() {
        String errMessage = errmsg;
        switch (errMessage) {
            case "AUTHCODEEXPIRE":
                errMessage = getString(R.string.wx_err_AUTHCODEEXPIRE);
                break;
            case "NOTENOUGH":
                errMessage = getString(R.string.wx_err_NOTENOUGH);
                break;
            default:
                break;
        }
        return errMessage;
    }
}
