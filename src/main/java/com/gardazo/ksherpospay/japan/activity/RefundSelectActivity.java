package com.gardazo.ksherpospay.japan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.gardazo.ksherpospay.Constants;
import com.gardazo.ksherpospay.activity.TradeQueryInputActivity;
import com.gardazo.ksherpospay.activity.TradeQueryScanActivity;
import com.gardazo.ksherpospay.activity.base.ViewHeaderActivity;
import com.solviro.ksherboss.R;

/**
 * 退款方式选择: opened from Refund when POS numbers are in use. The cashier finds the transaction
 * either by its POS number or by its order number.
 */
public class RefundSelectActivity extends ViewHeaderActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refund_select);
        setCenterTitle(getString(R.string.refund));
        enableBackButton();
    }

    public void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.btn_refund_pos_no:
                // The POS number recorded after payment (update_mch_order_no_jp) is typed into the
                // transaction search as its order number; it has no code to scan.
                Intent intentPosNo = new Intent(this, TradeQueryInputActivity.class);
                intentPosNo.putExtra(TradeQueryInputActivity.EXTRA_SHOW_SCAN_BTN, false);
                startActivity(intentPosNo);
                break;
            case R.id.btn_refund_order:
                // Same screens as Refund without POS numbers: manual input without the scan
                // button in Japan, the scan screen elsewhere.
                if (Constants.isJapan()) {
                    Intent intent = new Intent(this, TradeQueryInputActivity.class);
                    intent.putExtra(TradeQueryInputActivity.EXTRA_SHOW_SCAN_BTN, false);
                    startActivity(intent);
                } else {
                    startActivity(new Intent(this, TradeQueryScanActivity.class));
                }
                break;
        }
    }
}
