/*
 * Scanner screen for the same transaction lookup: ScanViewActivity's scan view fills the
 * container, and any non-empty decoded text becomes the order number for the details page opened
 * in WebActivity. The header title comes from EXTRA_TITLE, or falls back to the refund string when
 * the extra is absent. Switching to manual entry replaces this screen with
 * TradeQueryInputActivity.
 */
package com.gardazo.ksherpospay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.gardazo.ksherpospay.Constants;
import com.gardazo.ksherpospay.activity.base.ScanViewActivity;
import com.gardazo.ksherpospay.utils.LoginManager;
import com.google.zxing.Result;
import com.solviro.ksherboss.R;

public class TradeQueryScanActivity extends ScanViewActivity {

    public static final String EXTRA_TITLE = "title";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trade_query_scan);

        Intent intent = getIntent();
        if (intent != null && intent.hasExtra(EXTRA_TITLE)) {
            setCenterTitle(intent.getStringExtra(EXTRA_TITLE));
        } else {
            setCenterTitle(getString(R.string.refund));
        }
        enableBackButton();

        // createScanView has to follow setContentView, because the container it fills is looked up
        // in the layout just inflated.
        createScanView((ViewGroup) findViewById(R.id.scanViewContainer));
    }

    public void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.btn_input:
                Intent intentInput = new Intent(TradeQueryScanActivity.this, TradeQueryInputActivity.class);
                // No EXTRA_SHOW_SCAN_BTN is passed, so the input screen keeps its layout's scan
                // button visibility.
                startActivity(intentInput);
                finish();
                break;
        }
    }

    @Override
    protected void onScanResult(Result result) {
        // A null result or empty text is ignored and the scanner stays open for another try.
        if (result != null && !TextUtils.isEmpty(result.getText())) {
            String url = Constants.getWebFullUrl("SolviroBoss/get_transaction_details?operator_id="
                    + LoginManager.getInstance().getOperatorId() + "&order_no=" + result.getText());
            WebActivity.show(TradeQueryScanActivity.this, url, getString(R.string.transaction));
            // Finishing after opening the page means back from the details page skips the scanner.
            finish();
        }
    }
}
