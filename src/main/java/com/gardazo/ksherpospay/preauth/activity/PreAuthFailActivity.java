/*
 * Shows a failed pre-authorization using the reply and message extras read by
 * PayResultBaseActivity. The raw reply is parsed into a FreezeResult for the info panel. An
 * AUTH_CODE_INVALID code swaps the error text for a wrong-QR-code title and tip. Home returns to
 * MainActivity, and retry reopens the scan screen with the same amount.
 */
package com.gardazo.ksherpospay.preauth.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.gardazo.ksherpospay.activity.base.PayResultBaseActivity;
import com.gardazo.ksherpospay.coupon.activity.MainActivity;
import com.gardazo.ksherpospay.network.entity.auth.FreezeResult;
import com.gardazo.ksherpospay.view.ViewPreAuthInfo;
import com.solviro.ksherboss.R;

/**
 * description: 预授权失败
 */
public class PreAuthFailActivity extends PayResultBaseActivity {

    private FreezeResult freezeResult = new FreezeResult();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre_auth_fail);

        ViewPreAuthInfo viewInfo = (ViewPreAuthInfo) findViewById(R.id.viewInfo);
        freezeResult.parse(paydata);
        showViewPreAuthInfo(viewInfo, freezeResult);

        ((TextView) findViewById(R.id.tv_info)).setText(getErrorMessage());
        // A rejected QR code shows the scan tip and hides the info text; every other failure shows
        // the mapped error message.
        if ("AUTH_CODE_INVALID".equals(freezeResult.err_code)) {
            ((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.wrong_qr_code));
            findViewById(R.id.view_qrcode_tip).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_info).setVisibility(View.GONE);
        } else {
            findViewById(R.id.view_qrcode_tip).setVisibility(View.GONE);
            findViewById(R.id.tv_info).setVisibility(View.VISIBLE);
        }
    }

    public void onViewClick(View v) {
        switch (v.getId()) {
            case R.id.btn_home:
                startActivity(new Intent(this, MainActivity.class));
                finish();
                break;
            case R.id.btn_retry:
                PreAuthScanActivity.show(this, amount);
                // Finishing after launching the scan screen keeps the failed screen from piling up
                // with each retry.
                finish();
                break;
        }
    }

    /**
     * Maps two known error codes to localized strings; any other value is shown as received.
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
