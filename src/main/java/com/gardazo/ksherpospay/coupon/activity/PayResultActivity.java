/*
 * Shows the message of a PayResult passed in the starting intent. The header's left icon, the home
 * button and the back key each start MainActivity.
 */
package com.gardazo.ksherpospay.coupon.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gardazo.ksherpospay.activity.base.BaseActivity;
import com.gardazo.ksherpospay.coupon.data.PayResult;
import com.gardazo.ksherpospay.view.ViewHeader;
import com.solviro.ksherboss.R;

public class PayResultActivity extends BaseActivity {

    /**
     * Intent extra key for the Serializable PayResult that this screen displays.
     */
    public static String INTENT_DATA = "DATA";

    private PayResult mPayResult;

    private TextView mTvMessage;
    private Button mBtnHome;
    private ViewHeader mViewHeader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pay_result);

        Intent intent = getIntent();
        if (intent != null) {
            // Without an intent, mPayResult stays null, and setData2View reads its message.
            mPayResult = (PayResult) intent.getSerializableExtra(INTENT_DATA);
        }

        // initView binds the views, so it must run before setData2View, which uses mViewHeader and
        // mTvMessage.
        initView();

        setData2View();
    }

    private void setData2View(){
        mViewHeader.getLeftIcon().setVisibility(View.VISIBLE);
        mViewHeader.getLeftIcon().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PayResultActivity.this, MainActivity.class);
                startActivity(intent);
            }
        });
        mTvMessage.setText(mPayResult.message);
    }

    private void initView(){
        mTvMessage = findViewById(R.id.tv_message);
        mBtnHome = findViewById(R.id.btn_home);
        mViewHeader = findViewById(R.id.viewHeader);

        mBtnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PayResultActivity.this, MainActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Back does not call super, so this screen is not finished; MainActivity is started on top of
     * it.
     */
    @Override
    public void onBackPressed() {
        //click back butto[from bottom]
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }
}
