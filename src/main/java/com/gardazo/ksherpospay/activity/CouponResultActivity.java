/*
 * Shows the result of redeeming a coupon, as set by show() through the "success" and "msg" extras.
 * The layout shows success by default; on failure onCreate switches to the error icon, shows the
 * message and relabels the back button as coupon scan. On failure the back button opens
 * CouponScanActivity for another try, and in both cases it closes this screen.
 */
package com.gardazo.ksherpospay.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardazo.ksherpospay.activity.base.BasePayActivity;
import com.solviro.ksherboss.R;

public class CouponResultActivity extends BasePayActivity {

    /**
     * Defaults used when no intent is present, which makes the screen show the failure form.
     */
    boolean success = false;
    String msg = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_result);
        enableBackButton();
        Intent intent = getIntent();
        if (intent != null) {
            success = intent.getBooleanExtra("success", false);
            msg = intent.getStringExtra("msg");
        }

        if (!success) {
            ((ImageView) findViewById(R.id.image)).setImageResource(R.drawable.ic_error);
            ((TextView) findViewById(R.id.message)).setText(msg);
            ((Button) findViewById(R.id.btn_back)).setText(getString(R.string.coupon_scan));
        }
    }

    public void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                if (!success) {
                    startActivity(new Intent(this, CouponScanActivity.class));
                }
                finish();
                break;
        }
    }


    public static void show(Context context, boolean success, String msg) {
        Intent intent = new Intent(context, CouponResultActivity.class);
        intent.putExtra("success", success);
        intent.putExtra("msg", msg);
        context.startActivity(intent);
    }
}
