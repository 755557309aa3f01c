package com.gardazo.ksherpospay.preauth.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.gardazo.ksherpospay.Language;
import com.gardazo.ksherpospay.activity.base.PayResultBaseActivity;
import com.gardazo.ksherpospay.coupon.activity.MainActivity;
import com.gardazo.ksherpospay.network.AuthType;
import com.gardazo.ksherpospay.network.entity.auth.FreezeResult;
import com.gardazo.ksherpospay.utils.StringUtil;
import com.gardazo.ksherpospay.view.ViewPreAuthInfo;
import com.solviro.ksherboss.R;

/**
 * description: 预授权成功. Shows the result of a freeze, capture or release, told apart by the
 * "auth_type" extra; without it the result is a freeze (AUTH).
 */
public class PreAuthSuccessActivity extends PayResultBaseActivity {

    public static final String EXTRA_AUTH_TYPE = "auth_type";

    private FreezeResult freezeResult = new FreezeResult();
    private AuthType authType = AuthType.AUTH;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre_auth_success);
        if (getIntent() != null) {
            authType = AuthType.from(getIntent().getStringExtra(EXTRA_AUTH_TYPE));
        }
        setCenterTitle(authType.toDisplayString());

        ViewPreAuthInfo viewInfo = (ViewPreAuthInfo) findViewById(R.id.viewInfo);
        // paydata is the raw response of the operation. It is parsed here to fill the info view.
        freezeResult.parse(paydata);
        showViewPreAuthInfo(viewInfo, freezeResult);

        viewInfo.getType().setText(authType.toDisplayString());
        if (authType != AuthType.AUTH) {
            // Capture and release show the amount of this operation on the first amount row; the
            // hold row keeps the frozen amount from the response, labelled as the pre-auth amount.
            if (authType == AuthType.CAPTURE) {
                viewInfo.getTitleAuthAmount().setText(R.string.transaction_amount_);
            } else {
                viewInfo.getTitleAuthAmount().setText(authType.toDisplayString() + ":");
            }
            viewInfo.getAuthAmount().setText(Language.getString(Language.StringID.FEE_CHAR) + " " + StringUtil.double2Str2(amount));
            viewInfo.getViewAuthAmount().setVisibility(View.VISIBLE);
            viewInfo.getTitleHoldAmount().setText(getString(R.string.pre_auth_amount) + ":");
        }
    }

    public void onViewClick(View v) {
        switch (v.getId()) {
            case R.id.btn_home:
                startActivity(new Intent(this, MainActivity.class));
                finish();
                break;
        }
    }
}
