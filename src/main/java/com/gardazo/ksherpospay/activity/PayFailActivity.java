/*
 * Shows a failed payment from the inherited fields amount, payChannel, errmsg and paydata, and
 * offers a retry or a return home. onCreate fills the transaction view and replaces it with a
 * wrong-QR-code tip when the err_code in paydata is AUTH_CODE_INVALID. onViewClick restarts
 * payment with the same channel and amount, or opens the main screen, and finishes this screen in
 * both cases.
 */
package com.gardazo.ksherpospay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.gardazo.ksherpospay.Language;
import com.gardazo.ksherpospay.activity.base.PayResultBaseActivity;
import com.gardazo.ksherpospay.network.PayChannel;
import com.gardazo.ksherpospay.network.entity.DeviceInitResult;
import com.gardazo.ksherpospay.network.entity.PayResult;
import com.gardazo.ksherpospay.utils.StringUtil;
import com.gardazo.ksherpospay.view.ViewTransactionInfo;
import com.solviro.ksherboss.R;

/**
 * 
 * Payment failure screen.
 *
 */
public class PayFailActivity extends PayResultBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_fail);
        setCenterTitle(getString(R.string.collection));
        ViewTransactionInfo viewInfo = findViewById(R.id.viewInfo);
        showViewTransactionInfo(viewInfo);
        // Only the total amount row stays visible, formatted with double2Str2.
        viewInfo.getViewMdr().setVisibility(View.GONE);
        viewInfo.getViewTransAmount().setVisibility(View.GONE);
        viewInfo.getTotalAmount().setText(Language.getString(Language.StringID.FEE_CHAR) + " " + StringUtil.double2Str2(amount));
        TextView tvInfo = findViewById(R.id.tv_info);
        tvInfo.setText(getErrorMessage());

        PayResult payResult = new PayResult();
        // The result of parse is ignored; only err_code decides which layout is shown.
        payResult.parse(paydata);
        // For an invalid code, the title changes and the tip replaces both the message and the
        // transaction view; any channel other than WECHAT gets the Alipay tip text.
        if ("AUTH_CODE_INVALID".equals(payResult.err_code)) {
            TextView tvTitle = findViewById(R.id.tv_title);
            tvTitle.setText(getString(R.string.wrong_qr_code));
            View viewQrCodeTip = findViewById(R.id.view_qrcode_tip);
            viewQrCodeTip.setVisibility(View.VISIBLE);
            tvInfo.setVisibility(View.GONE);
            viewInfo.setVisibility(View.GONE);
            TextView tvQrCodeTip = findViewById(R.id.tv_qrcode_tip);
            if (payChannel == PayChannel.WECHAT) {
                tvQrCodeTip.setText(getString(R.string.qr_code_wechat_tip));
            } else {
                tvQrCodeTip.setText(getString(R.string.qr_code_alipay_tip));
            }
        } else {
            findViewById(R.id.view_qrcode_tip).setVisibility(View.GONE);
            findViewById(R.id.tv_info).setVisibility(View.VISIBLE);
        }
    }
    public void onViewClick(View v) {
        switch (v.getId()) {
            case R.id.btn_retry:
                // Quick-pay devices retry through the scan flow, and the others create a new QR
                // order. Both pass false because finish() below closes this screen anyway.
                if (DeviceInitResult.isQuickPay()) {
                    PayScanActivity.showPay(this, amount, payChannel, false);
                }else {
                    PayActivity.show(this, payChannel, amount, false);
                }
                finish();
                break;
            case R.id.btn_home:
                // The new-UI setting chooses the MainActivity in the coupon package instead of the
                // one in this package.
                if (DeviceInitResult.isNewUI()) {
                    startActivity(new Intent(this, com.gardazo.ksherpospay.coupon.activity.MainActivity.class));
                } else {
                    startActivity(new Intent(this, MainActivity.class));
                }
                finish();
                break;
        }
    }
    /**
     * Maps the two known codes to localized strings, and any other value is shown as it is.
     */
    private String getErrorMessage() {
        switch (errmsg) {
            case "AUTHCODEEXPIRE":
                return getString(R.string.wx_err_AUTHCODEEXPIRE);
            case "NOTENOUGH":
                return getString(R.string.wx_err_NOTENOUGH);
            default:
                return errmsg;
        }
    }
}
