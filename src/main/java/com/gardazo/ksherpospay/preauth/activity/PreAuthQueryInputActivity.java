/*
 * Lets the operator type an order number and opens the pre-authorization details web page for it,
 * or switch to the scan screen. The page URL carries the logged-in operator id and the URI-encoded
 * order number, and an empty entry only shows a toast.
 */
package com.gardazo.ksherpospay.preauth.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.gardazo.ksherpospay.Constants;
import com.gardazo.ksherpospay.activity.WebActivity;
import com.gardazo.ksherpospay.activity.base.ViewHeaderActivity;
import com.gardazo.ksherpospay.utils.LoginManager;
import com.solviro.ksherboss.R;

/**
 * description: 查询输入
 */
public class PreAuthQueryInputActivity extends ViewHeaderActivity {

    private EditText etInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trade_query_input);

        setCenterTitle(getString(R.string.search_transaction));
        enableBackButton();
        etInput = (EditText) findViewById(R.id.et_input);
    }

    public void onViewClick(View v) {
        switch (v.getId()) {
            case R.id.btn_scan:
                // Finishing here and in the scan screen's input button makes the two screens
                // replace each other instead of stacking.
                startActivity(new Intent(this, PreAuthQueryScanActivity.class));
                finish();
                break;
            case R.id.btn_confirm:
                // Trimming means input made only of spaces counts as empty and triggers the toast
                // below.
                String orderNo = etInput.getText().toString() == null ? null : etInput.getText().toString().trim();
                if (!TextUtils.isEmpty(orderNo)) {
                    // Uri.encode keeps spaces or symbols in the order number from breaking the
                    // query string; the operator id is appended as returned.
                    WebActivity.show(this, Constants.getWebFullUrl("SolviroBoss/get_transaction_details?"
                            + "operator_id=" + LoginManager.getInstance().getOperatorId()
                            + "&order_no=" + Uri.encode(orderNo)), getString(R.string.pre_auth_details));
                } else
                    Toast.makeText(this, getString(R.string.transaction_order_number_empty), Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
