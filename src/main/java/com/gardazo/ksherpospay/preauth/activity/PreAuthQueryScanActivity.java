/*
 * Scans a code with the camera and opens the pre-authorization details web page for the decoded
 * text, using the same URL form as the manual input screen. A button switches to manual entry.
 * Only a non-empty scan result leads anywhere, and the screen closes after opening the page.
 */
package com.gardazo.ksherpospay.preauth.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.gardazo.ksherpospay.Constants;
import com.gardazo.ksherpospay.activity.WebActivity;
import com.gardazo.ksherpospay.activity.base.ScanViewActivity;
import com.gardazo.ksherpospay.utils.LoginManager;
import com.google.zxing.Result;
import com.solviro.ksherboss.R;

public class PreAuthQueryScanActivity extends ScanViewActivity {

    public static final String EXTRA_TITLE = "title";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trade_query_scan);
        setCenterTitle(getString(R.string.search_transaction));
        enableBackButton();
        createScanView((ViewGroup) findViewById(R.id.scanViewContainer));
    }

    public void onViewClick(View v) {
        switch (v.getId()) {
            case R.id.btn_input:
                startActivity(new Intent(this, PreAuthQueryInputActivity.class));
                finish();
                break;
        }
    }

    /**
     * 扫码结果
     */
    @Override
    protected void onScanResult(Result result) {
        // A null or empty decode is ignored, so the scanner screen stays open and nothing is
        // opened.
        if (result != null && !TextUtils.isEmpty(result.getText())) {
            WebActivity.show(this, Constants.getWebFullUrl("SolviroBoss/get_transaction_details?"
                    + "operator_id=" + LoginManager.getInstance().getOperatorId()
                    + "&order_no=" + Uri.encode(result.getText())), getString(R.string.pre_auth_details));
            // Closing after a hit means going back from the web page lands on the screen before
            // this one.
            finish();
        }
    }
}
