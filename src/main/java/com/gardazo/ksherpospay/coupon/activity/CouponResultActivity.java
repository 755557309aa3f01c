/*
 * Shows the outcome of a coupon action, opened through show() with a success flag and a message.
 * On failure it swaps in the error image, shows the message and relabels the bottom button with
 * the coupon-scan string. On success the layout's own content stays as it is. The header icon, the
 * bottom button and the system back key all lead to MainActivity.
 */
package com.gardazo.ksherpospay.coupon.activity;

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
    boolean success = false;
    String msg = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_new_result);
        enableBackButton();
        // Replaces the finish listener set by enableBackButton. The icon therefore starts
        // MainActivity instead of closing this screen, and this screen is not finished.
        getViewHeader().getLeftIcon().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(CouponResultActivity.this, MainActivity.class));
            }
        });
        Intent intent = getIntent();
        if (intent != null) {
            // When the extras are missing, success stays false and msg may be null, so a bare
            // intent shows the error layout.
            success = intent.getBooleanExtra("success", false);
            msg = intent.getStringExtra("msg");
        }
        if (!success) {
            ImageView imageView = (ImageView) findViewById(R.id.image);
            imageView.setImageResource(R.drawable.ic_error);
            TextView tv_message = (TextView) findViewById(R.id.message);
            tv_message.setText(msg);
            Button btn = (Button) findViewById(R.id.btn_back);
            btn.setText(getString(R.string.coupon_scan));
        }

    }

    public void onViewClick(View view) {
        switch (view.getId()) {
            // Only the bottom button is handled. It finishes this screen after starting
            // MainActivity, which the back icon and back key don't do.
            case R.id.btn_back:
                startActivity(new Intent(this, MainActivity.class));
                finish();
        }
    }

    public static void show(Context context, boolean success, String msg) {
        Intent intent = new Intent(context, CouponResultActivity.class);
        intent.putExtra("success", success);
        intent.putExtra("msg", msg);
        context.startActivity(intent);
    }

    /**
     * super is not called, so the back key doesn't close this screen; it only starts MainActivity.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, MainActivity.class));
    }
}
