/*
 * Screen for typing an order check code: confirm opens the order-status web page for the trimmed
 * code, while the scan button swaps to OrderScanActivity. The screen finishes itself whenever it
 * stops, so it is never left behind in the back stack.
 */
package com.gardazo.ksherpospay.coupon.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.gardazo.ksherpospay.Constants;
import com.gardazo.ksherpospay.activity.base.BasePayActivity;
import com.solviro.ksherboss.R;

public class OrderInputActivity extends BasePayActivity {

    private EditText etInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_input_new);
        setCenterTitle(getResources().getString(R.string.check_order));
        enableBackButton();
        etInput = (EditText) findViewById(R.id.et_input);
        initIntentData();
    }

    /**
     * A blank or whitespace-only entry shows the check-code tip instead of a lookup. The scan
     * button finishes this screen after starting the scanner.
     */
    public void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.btn_confirm:
                String inputCheckCode = (etInput.getText().toString() == null ? null : etInput.getText().toString().trim());
                if (!TextUtils.isEmpty(inputCheckCode)) {
                    handleCode(inputCheckCode);
                } else {
                    Toast.makeText(OrderInputActivity.this, getString(R.string.input_check_code_tip), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btn_scan:
                Intent i = new Intent(this, OrderScanActivity.class);
                startActivity(i);
                finish();
                break;
            default:
        }
    }

    private void handleCode(String code) {
        // The code is appended to the query as typed, then the language and client-type parameters
        // are added before WebActivity opens it.
        String url = Constants.getFullUrl("/SolviroTrip/view/order_status?code=" + code);
        url = Constants.urlWithLang(url);
        url = Constants.urlContainsClientType(url);
        WebActivity.show(this, url, getString(R.string.check_order));
    }


    private void initIntentData() {
    }

    /**
     * Finishing on stop means that leaving for the web page or the scanner removes this screen, so
     * back does not return to it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        finish();
    }

    private void restartScan() {
        etInput.setText("");
    }
}
