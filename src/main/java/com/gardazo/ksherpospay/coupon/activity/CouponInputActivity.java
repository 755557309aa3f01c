/*
 * Screen for typing in a coupon code. On confirm, the trimmed code goes to NetworkAPI.couponCheck,
 * along with the amount mode and amount passed in with CouponScanActivity's extra keys. The reply
 * is handled on the UI thread. A body whose source is "order_no" is read as VoucherInfo and opens
 * VoucherActivity on success. Any other body is read as CouponCheckOUT and opens
 * ReplaceMoneyCouponActivity when its code is 0. Rejections and network errors clear the field for
 * another try.
 */
package com.gardazo.ksherpospay.coupon.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.gardazo.ksherpospay.activity.base.BasePayActivity;
import com.gardazo.ksherpospay.coupon.data.CouponCheckIN;
import com.gardazo.ksherpospay.coupon.data.CouponCheckOUT;
import com.gardazo.ksherpospay.dialog.MsgDialog;
import com.gardazo.ksherpospay.network.NetworkAPI;
import com.gardazo.ksherpospay.network.resp.VoucherInfo;
import com.gardazo.ksherpospay.utils.Util;
import com.gardazo.ksherpospay.view.ProgressDialog;
import com.google.gson.Gson;
import com.solviro.ksherboss.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 优惠券输入验证界面
 */
public class CouponInputActivity extends BasePayActivity {

    private EditText etInput;
    /**
     * Holds the HAS_MONEY extra. The caller must supply it, because couponCheck calls equals on it
     * directly.
     */
    private String mCurrentHasMoney;
    /**
     * The amount from the MONEY_NUM extra, or 0 when that extra is missing. It is only converted
     * with Yuan2Fen and sent when mCurrentHasMoney equals HAS.
     */
    private double mMoneyNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_input_new);
        setCenterTitle(getResources().getString(R.string.scan_check_code));
        enableBackButton();


        etInput = (EditText) findViewById(R.id.et_input);
        initIntentData();
    }

    private void initIntentData() {
        Intent intent = getIntent();
        mCurrentHasMoney = intent.getStringExtra(CouponScanActivity.HAS_MONEY);
        mMoneyNum = intent.getDoubleExtra(CouponScanActivity.MONEY_NUM, 0);
    }

    public void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.btn_confirm:
                // Trimming makes a code of only spaces count as empty, so it shows the tip instead
                // of sending a request.
                String input = etInput.getText().toString() == null ? null : etInput.getText().toString().trim();
                if (!TextUtils.isEmpty(input)) {
                    couponCheck(input);
                } else {
                    Toast.makeText(this, getString(R.string.coupon_input_tip), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btn_scan:
                // Opens the scan activity in the activity package, not the coupon package's
                // CouponScanActivity, and passes the inherited mAmount and mPayChannel. Finishing
                // means back won't return to this screen.
                show(this, com.gardazo.ksherpospay.activity.CouponScanActivity.class, mAmount, mPayChannel);
                finish();
                break;
        }
    }


    private void couponCheck(String couponcode) {
        CouponCheckIN in = new CouponCheckIN();
        // The app id is fixed. In amount mode both flags are 1 and total_fee is the Yuan2Fen value
        // of mMoneyNum; in any other mode all three are sent as 0.
        in.saas_app_id = "2092";
        in.coupon_code = couponcode;
        if (mCurrentHasMoney.equals(CouponScanActivity.HAS)) {
            in.is_check_total_fee = 1;
            in.total_fee = Util.Yuan2Fen(mMoneyNum);
            in.is_coupon_total_fee = 1;
        } else {
            in.is_check_total_fee = 0;
            in.total_fee = 0;
            in.is_coupon_total_fee = 0;
        }
        // The dialog goes up before the request. Each callback moves to the UI thread with
        // runOnUiThread before dismissing it or touching views.
        ProgressDialog.getInstance().show(this, getString(R.string.loading));
        NetworkAPI.getInstance().couponCheck(in, new NetworkAPI.NetworkCallback() {
            @Override
            public void onError(int errno, final String errmsg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Util.dismissLoading(CouponInputActivity.this);
                        Util.showNetworkError(CouponInputActivity.this, errmsg);
                        resetInput();
                    }
                });
            }

            @Override
            public void onSuccess(int errno, final String result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Util.dismissLoading(CouponInputActivity.this);
                        try {
                            JSONObject json = new JSONObject(result);
                            // The order_no check runs first, and its return skips the
                            // CouponCheckOUT path below. A JSONException is only logged, so a body
                            // that isn't a JSON object still falls through to the Gson parse.
                            if ("order_no".equalsIgnoreCase(json.optString("source"))) {
                                VoucherInfo info = new Gson().fromJson(result, VoucherInfo.class);
                                if (info.isSuccess()) {
                                    Intent intent = new Intent(CouponInputActivity.this, VoucherActivity.class);
                                    intent.putExtra(VoucherActivity.EXTRA_INFO, info);
                                    CouponInputActivity.this.startActivity(intent);
                                } else {
                                    new MsgDialog().showMessage(CouponInputActivity.this, info.getMsg(), getResources().getString(R.string.ok), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            resetInput();
                                        }
                                    });
                                }
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // If Gson throws, out stays null and the raw body is toasted. The input is
                        // not cleared on this path.
                        CouponCheckOUT out = null;
                        try {
                            out = new Gson().fromJson(result, CouponCheckOUT.class);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        if (out == null) {
                            Toast.makeText(CouponInputActivity.this, result, Toast.LENGTH_SHORT).show();
                        } else {
                            if (out.code == 0) {
                                Intent intent = new Intent(CouponInputActivity.this, ReplaceMoneyCouponActivity.class);
                                // Only in amount mode is the entered amount attached as hasMoney
                                // before the data is passed on.
                                if (mCurrentHasMoney.equals(CouponScanActivity.HAS)) {
                                    out.hasMoney = mMoneyNum;
                                }
                                intent.putExtra(ReplaceMoneyCouponActivity.DATA, out);
                                CouponInputActivity.this.startActivity(intent);
                            } else {
                                new MsgDialog().showMessage(CouponInputActivity.this, out.msg, getResources().getString(R.string.ok), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        resetInput();
                                    }
                                });
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Called after a failed check so the next code starts from an empty field. A successful
     * hand-off leaves the text in place.
     */
    private void resetInput() {
        etInput.setText("");
    }


}
