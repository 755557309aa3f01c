/*
 * Lets the operator type an order number and opens that transaction's details page in WebActivity,
 * or switch to the scanner screen instead. The typed text is trimmed and, if not empty, joined
 * with the logged-in operator id into a details path that Constants.getWebFullUrl expands; empty
 * input only shows a toast. A caller can show or hide the scan button with EXTRA_SHOW_SCAN_BTN,
 * and pressing it replaces this screen with TradeQueryScanActivity.
 */
package com.gardazo.ksherpospay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.gardazo.ksherpospay.Constants;
import com.gardazo.ksherpospay.activity.base.ViewHeaderActivity;
import com.gardazo.ksherpospay.utils.LoginManager;
import com.solviro.ksherboss.R;

public class TradeQueryInputActivity extends ViewHeaderActivity {

    /**
     * Boolean extra; when it is absent the scan button keeps the visibility set in the layout,
     * when present false hides it (GONE) and true shows it.
     */
    public static final String EXTRA_SHOW_SCAN_BTN = "show_scan_btn";
    private EditText etInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trade_query_input);
        setCenterTitle(getString(R.string.search_transaction));
        enableBackButton();

        etInput = (EditText) findViewById(R.id.et_input);

        Intent intent = getIntent();
        if (intent != null && intent.hasExtra(EXTRA_SHOW_SCAN_BTN)) {
            boolean showScanBtn = intent.getBooleanExtra(EXTRA_SHOW_SCAN_BTN, true);
            findViewById(R.id.btn_scan).setVisibility(showScanBtn?View.VISIBLE: View.GONE);
        }
    }

    /**
     * Dispatches clicks by view id: confirm looks up the typed order number, scan switches to the
     * camera screen.
     */
    public void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.btn_confirm:
                // Trimming makes input of only spaces count as empty, so "   " becomes "" and
                // takes the toast branch below.
                String queryText = (etInput.getText().toString() == null ? null : etInput.getText().toString().trim());
                if (!TextUtils.isEmpty(queryText)) {
                    // The order number is appended as typed; for example operator 12 and input A1
                    // give get_transaction_details?operator_id=12&order_no=A1 before getWebFullUrl
                    // expands it.
                    String url = Constants.getWebFullUrl("SolviroBoss/get_transaction_details?operator_id="
                            + LoginManager.getInstance().getOperatorId() + "&order_no=" + queryText);
                    WebActivity.show(TradeQueryInputActivity.this, url, getString(R.string.transaction));
                } else {
                    Toast.makeText(TradeQueryInputActivity.this, getString(R.string.transaction_order_number_empty), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btn_scan:
                Intent intentScan = new Intent(TradeQueryInputActivity.this, TradeQueryScanActivity.class);
                startActivity(intentScan);
                // Finishing here, as the scan screen also does when it switches back, keeps the
                // input and scan screens from piling up on the back stack.
                finish();
                break;
        }
    }
}
