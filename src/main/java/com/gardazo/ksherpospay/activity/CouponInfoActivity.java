/*
 * Shows a coupon that has been checked and lets the cashier redeem it through a chosen payment
 * channel. show() packs the coupon code and the raw check response into the intent; onCreate
 * parses the response into CouponInfo, and init fills the views and hides the WeChat or Alipay
 * button when the device's saved setup has that channel turned off. onKeyBoardClick maps each
 * button to a PayChannel, and couponUse either redeems the coupon directly through NetworkAPI or
 * hands it to a scan or pay screen.
 */
package com.gardazo.ksherpospay.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.gardazo.ksherpospay.Language;
import com.gardazo.ksherpospay.activity.base.ViewHeaderActivity;
import com.gardazo.ksherpospay.network.NetworkAPI;
import com.gardazo.ksherpospay.network.PayChannel;
import com.gardazo.ksherpospay.network.entity.ApiResult2;
import com.gardazo.ksherpospay.network.entity.CouponInfo;
import com.gardazo.ksherpospay.network.entity.DeviceInitResult;
import com.gardazo.ksherpospay.utils.StringUtil;
import com.gardazo.ksherpospay.utils.Util;
import com.gardazo.ksherpospay.view.ProgressDialog;
import com.solviro.ksherboss.R;

public class CouponInfoActivity extends ViewHeaderActivity {

    private static final String EXTRA_CODE = "code";
    private static final String EXTRA_CONTENT = "content";

    private String couponCode;
    private CouponInfo couponInfo;

    private TextView mTextFeeName;
    private TextView mTextCouponCode;
    private TextView mTextExpDate;
    private TextView mTextAmount;
    private TextView mTextDescription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_coupon_info);

        setCenterTitle(getString(R.string.coupon));
        enableBackButton();

        mTextAmount = findViewById(R.id.tv_amount);
        mTextFeeName = findViewById(R.id.tv_fee_name);
        mTextCouponCode = findViewById(R.id.tv_coupon_code);
        mTextDescription = findViewById(R.id.tv_description);
        mTextExpDate = findViewById(R.id.tv_exp_date);

        Intent intent = getIntent();
        if (intent != null) {
            couponCode = intent.getStringExtra(EXTRA_CODE);
            // EXTRA_CONTENT carries the raw couponCheck response, parsed here a second time.
            couponInfo = new CouponInfo(intent.getStringExtra(EXTRA_CONTENT));
        }
        init();
    }

    private void init() {
        // fee is held in hundredths and shown in whole units; for example, 1250 becomes 12.5
        // before double2Str formats it.
        mTextAmount.setText(Language.getString(Language.StringID.FEE_CHAR) + " " + StringUtil.double2Str(couponInfo.fee / 100.0));
        mTextFeeName.setText(Language.getString(Language.StringID.FEE_NAME));
        mTextCouponCode.setText(couponCode);
        mTextDescription.setText(couponInfo.couponName);
        mTextExpDate.setText(couponInfo.expiryEnd);
        DeviceInitResult result = DeviceInitResult.loadLocalData();

        if (!result.use_wechat) {
            findViewById(R.id.btn_wechat_pay).setVisibility(View.GONE);
        }
        if (!result.use_alipay) {
            findViewById(R.id.btn_alipay).setVisibility(View.GONE);
        }
    }

    /**
     * Public with a View parameter so it can serve as a click handler; ids other than the three
     * payment buttons do nothing.
     */
    public void onKeyBoardClick(View view) {
        switch (view.getId()) {
            case R.id.btn_alipay:
                couponUse(PayChannel.ALIPAY);
                break;

            case R.id.btn_wechat_pay:
                couponUse(PayChannel.WECHAT);
                break;

            case R.id.btn_other_pay:
                couponUse(PayChannel.UNSET);
                break;
        }
    }


    /**
     * Starts this screen with the coupon code and the JSON returned by the coupon check.
     */
    public static void show(Context context, String code, String content) {
        Intent intent = new Intent(context, CouponInfoActivity.class);
        intent.putExtra(EXTRA_CODE, code);
        intent.putExtra(EXTRA_CONTENT, content);
        context.startActivity(intent);
    }

    private void couponUse(PayChannel payChannel) {
        // The "other" channel redeems at once without a payment screen: the result screen opens on
        // success or on a server refusal, while a network error only shows a toast and leaves this
        // screen open.
        if (payChannel == PayChannel.UNSET) {
            ProgressDialog.getInstance().show(this, getString(R.string.loading));
            NetworkAPI.getInstance().couponUse(couponCode, couponInfo.totalFee, "", new NetworkAPI.NetworkCallback() {
                @Override
                public void onError(int errorCode, String reason) {
                    Util.dismissLoading(CouponInfoActivity.this);
                    Util.toast(CouponInfoActivity.this, reason);
                }

                @Override
                public void onSuccess(int statusCode, String content) {
                    Util.dismissLoading(CouponInfoActivity.this);
                    ApiResult2 result = new ApiResult2(content);
                    if (result.isSuccess()) {
                        showCouponResult(true, "");
                    } else {
                        // The server's msg is preferred, with the raw response as fallback when
                        // msg is empty.
                        showCouponResult(false, !TextUtils.isEmpty(result.msg) ? result.msg : content);
                    }
                }
            });
        } else if (DeviceInitResult.isBsC(payChannel)) {
            PayScanActivity.showPay(this, couponInfo.fee / 100.0, payChannel, couponCode, couponInfo.totalFee, true);
        } else {
            PayActivity.show(this, payChannel, couponInfo.fee / 100.0, couponCode, couponInfo.totalFee, true);
        }
    }

    /**
     * The screen closes after opening the result, so going back does not return to a coupon that
     * has already been used.
     */
    private void showCouponResult(boolean success, String msg) {
        CouponResultActivity.show(this, success, msg);
        finish();
    }
}
