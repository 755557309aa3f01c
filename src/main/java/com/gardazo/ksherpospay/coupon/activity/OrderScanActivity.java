/*
 * Camera scanning screen for order check codes: the base class builds the scan view inside the
 * layout container and reports each decode to onScanResult. Any non-empty decoded text opens the
 * same order-status web page as manual input, and the input button opens OrderInputActivity.
 */
package com.gardazo.ksherpospay.coupon.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.gardazo.ksherpospay.Constants;
import com.gardazo.ksherpospay.activity.base.ScanViewActivity;
import com.google.zxing.Result;
import com.solviro.ksherboss.R;

public class OrderScanActivity extends ScanViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_scan_new);
        setCenterTitle(getString(R.string.check_order));
        enableBackButton();

        // The base class builds and attaches the camera scan view inside this container.
        ViewGroup scanContainer = (ViewGroup) findViewById(R.id.scanViewContainer);
        createScanView(scanContainer);
    }

    public void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.btn_input: {
                // This screen is not finished here; the input screen finishes itself when it
                // stops.
                Intent intent = new Intent(this, OrderInputActivity.class);
                startActivity(intent);
                break;
            }
            default:
        }
    }


    private void handleCode(String code) {
        String url = Constants.getFullUrl("/SolviroTrip/view/order_status?code=" + code);
        url = Constants.urlWithLang(url);
        url = Constants.urlContainsClientType(url);
        WebActivity.show(this, url, getString(R.string.check_order));
    }

    @Override
    protected void onScanResult(Result rawResult) {
        // A null result or empty text is ignored, so nothing opens for it.
        if (rawResult != null) {
            String result = rawResult.getText();
            if(!TextUtils.isEmpty(result)) {
                handleCode(result);
            }
        }
    }

}
