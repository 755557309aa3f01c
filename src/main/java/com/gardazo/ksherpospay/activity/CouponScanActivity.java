/*
 * Scans a coupon QR code with the camera view inherited from ScanViewActivity and checks the
 * decoded text with the server against the current amount. A scan result stops the camera, shows a
 * loading dialog and sends the check. On success the coupon details screen opens and this one
 * closes; a network error or a rejected coupon shows a message and restarts scanning. The input
 * button switches to typing the code instead.
 */
package com.gardazo.ksherpospay.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.gardazo.ksherpospay.activity.base.ScanViewActivity;
import com.gardazo.ksherpospay.network.NetworkAPI;
import com.gardazo.ksherpospay.network.entity.CouponInfo;
import com.gardazo.ksherpospay.utils.Util;
import com.gardazo.ksherpospay.view.ProgressDialog;
import com.google.zxing.Result;
import com.solviro.ksherboss.R;

public class CouponScanActivity extends ScanViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_scan);
        setCenterTitle(getString(R.string.coupon));
        enableBackButton();

        createScanView((ViewGroup) findViewById(R.id.scanViewContainer));
    }

    public void onViewClick(View view) {
        if (view.getId() == R.id.btn_input) {
            // Passes the inherited amount and pay channel on, so the typed code is checked against
            // the same payment, then finishes so back does not return to the scanner.
            show(this, CouponInputActivity.class, mAmount, mPayChannel);
            finish();
        }
    }

    private void couponCheck(final String couponCode) {
        ProgressDialog.getInstance().show(this, getString(R.string.loading));
        NetworkAPI.getInstance().couponCheck(couponCode, mAmount, new NetworkAPI.NetworkCallback() {
            @Override
            public void onError(int code, String msg) {
                Util.dismissLoading(CouponScanActivity.this);
                Util.showNetworkError(CouponScanActivity.this, msg);
                startScan();
            }

            @Override
            public void onSuccess(int code, String body) {
                Util.dismissLoading(CouponScanActivity.this);
                CouponInfo info = new CouponInfo(body);
                if (info.isSuccess()) {
                    CouponInfoActivity.show(CouponScanActivity.this, couponCode, body);
                    finish();
                } else {
                    // Falls back to the raw response body when the server sends no message text.
                    Util.toast(CouponScanActivity.this,
                            !TextUtils.isEmpty(info.msg) ? info.msg : body);
                    startScan();
                }
            }
        });
    }

    @Override
    protected void onScanResult(Result rawResult) {
        if (rawResult == null || TextUtils.isEmpty(rawResult.getText())) {
            return;
        }
        // Scanning stops before the request so the camera cannot send more checks while one is
        // pending; each failure path calls startScan to resume.
        stopScan();
        couponCheck(rawResult.getText());
    }
}
