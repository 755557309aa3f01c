/*
 * Lets the cashier type a coupon code by hand, or switch to scanning one. Confirm trims the input,
 * shows a tip for empty text, and otherwise sends the code with the inherited mAmount to
 * NetworkAPI.couponCheck. A successful check opens CouponInfoActivity with the code and the raw
 * response and closes this screen; a refusal toasts the server's msg or the raw response, and a
 * network error goes to Util.showNetworkError.
 */
package com.gardazo.ksherpospay.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.gardazo.ksherpospay.activity.base.BasePayActivity;
import com.gardazo.ksherpospay.network.NetworkAPI;
import com.gardazo.ksherpospay.network.entity.CouponInfo;
import com.gardazo.ksherpospay.utils.Util;
import com.gardazo.ksherpospay.view.ProgressDialog;
import com.solviro.ksherboss.R;

public class CouponInputActivity extends BasePayActivity {

    private EditText etInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_input);
        setCenterTitle(getString(R.string.coupon));
        enableBackButton();

        etInput = findViewById(R.id.et_input);

    }

    public void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.btn_scan:
                // The amount and channel from BasePayActivity are passed on to the scan screen,
                // which replaces this one.
                show(this, CouponScanActivity.class, mAmount, mPayChannel);
                finish();
                break;

            case R.id.btn_confirm:
                // Input made only of whitespace trims to empty and gets the tip instead of a
                // request.
                String code = etInput.getText().toString() == null ? null : etInput.getText().toString().trim();
                if (!TextUtils.isEmpty(code)) {
                    couponCheck(code);
                } else {
                    Toast.makeText(this, getString(R.string.coupon_input_tip), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private void couponCheck(String code) {
        ProgressDialog.getInstance().show(this, getString(R.string.loading));
        // The progress dialog is dismissed first in both callbacks, before any screen change or
        // toast.
        NetworkAPI.getInstance().couponCheck(code, mAmount, new NetworkAPI.NetworkCallback() {
            @Override
            public void onError(int errorCode, String reason) {
                Util.dismissLoading(CouponInputActivity.this);
                Util.showNetworkError(CouponInputActivity.this, reason);
            }

            @Override
            public void onSuccess(int statusCode, String content) {
                Util.dismissLoading(CouponInputActivity.this);
                CouponInfo couponInfo = new CouponInfo(content);
                if (couponInfo.isSuccess()) {
                    CouponInfoActivity.show(CouponInputActivity.this, code, content);
                    finish();
                } else {
                    Util.toast(CouponInputActivity.this, !TextUtils.isEmpty(couponInfo.msg)
                            ? couponInfo.msg : content);
                }
            }
        });
    }
}
