/*
 * Camera screen that scans coupon codes. The amount mode and amount come from the intent in
 * onCreate and again in onNewIntent. A scan view is built into its container. On each decoded
 * result, scanning stops and the text goes to NetworkAPI.couponCheck. Every failure path restarts
 * scanning so another code can be tried. The input button passes the same extras to
 * CouponInputActivity so the code can be typed instead.
 */
package com.gardazo.ksherpospay.coupon.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.gardazo.ksherpospay.activity.base.ScanViewActivity;
import com.gardazo.ksherpospay.coupon.data.CouponCheckIN;
import com.gardazo.ksherpospay.coupon.data.CouponCheckOUT;
import com.gardazo.ksherpospay.dialog.MsgDialog;
import com.gardazo.ksherpospay.network.NetworkAPI;
import com.gardazo.ksherpospay.network.resp.VoucherInfo;
import com.gardazo.ksherpospay.utils.Util;
import com.gardazo.ksherpospay.view.ProgressDialog;
import com.google.gson.Gson;
import com.google.zxing.Result;
import com.solviro.ksherboss.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 优惠券扫描界面
 */
public class CouponScanActivity extends ScanViewActivity {
    /**
     * Extra keys that CouponInputActivity reads through these constants.
     */
    public static final String HAS_MONEY = "money";
    public static final String MONEY_NUM = "money_num";
    /**
     * Values for the HAS_MONEY extra. Only HAS is tested, so NO or any other value means no amount
     * is sent.
     */
    public static final String HAS = "1";
    public static final String NO = "2";
    /**
     * Must be set by the launching intent before a scan completes, because couponCheck calls
     * equals on it.
     */
    private String mCurrentHasMoney;
    private double mMoneyNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_scan_new);
        setCenterTitle(getString(R.string.scan_qr_code));
        initIntentData(getIntent());
        enableBackButton();

        ViewGroup scanViewContainer = (ViewGroup) findViewById(R.id.scanViewContainer);
        // The container must exist in activity_coupon_scan_new. Decoded codes then reach
        // onScanResult.
        createScanView(scanViewContainer);
    }

    private void initIntentData(Intent intent) {
        mCurrentHasMoney = intent.getStringExtra(HAS_MONEY);
        mMoneyNum = intent.getDoubleExtra(MONEY_NUM, 0);
    }

    public void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.btn_input:
                Intent intent = new Intent(this, CouponInputActivity.class);
                intent.putExtra(HAS_MONEY, mCurrentHasMoney);
                intent.putExtra(MONEY_NUM, mMoneyNum);
                startActivity(intent);
                break;
        }
    }

    /**
     * When an existing instance is reused, the new intent's extras replace the amount mode and
     * amount used by the next check.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        initIntentData(intent);
    }

    private void couponCheck(String couponcode) {
        CouponCheckIN in = new CouponCheckIN();
        in.saas_app_id = "2092";
        in.coupon_code = couponcode;
        // In amount mode both flags are 1 and total_fee is the Yuan2Fen value of mMoneyNum;
        // otherwise all three are 0. The fixed app id matches the input screen.
        if (mCurrentHasMoney.equals(HAS)) {
            in.is_check_total_fee = 1;
            in.total_fee = Util.Yuan2Fen(mMoneyNum);
            in.is_coupon_total_fee = 1;
        } else {
            in.is_check_total_fee = 0;
            in.total_fee = 0;
            in.is_coupon_total_fee = 0;
        }
        // The dialog stays up until one of the two callbacks dismisses it on the UI thread.
        ProgressDialog.getInstance().show(this, getString(R.string.loading));
        NetworkAPI.getInstance().couponCheck(in, new NetworkAPI.NetworkCallback() {
            @Override
            public void onError(int errno, final String errmsg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Util.dismissLoading(CouponScanActivity.this);
                        Util.showNetworkError(CouponScanActivity.this, errmsg);
                        // Scanning was stopped in onScanResult, so each failure path must call
                        // startScan or the camera stays idle.
                        startScan();
                    }
                });
            }

            @Override
            public void onSuccess(int errno, final String result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Util.dismissLoading(CouponScanActivity.this);
                        try {
                            JSONObject json = new JSONObject(result);
                            // A response whose source is "order_no" (any case) goes to
                            // VoucherActivity. Other responses are parsed as CouponCheckOUT; a
                            // body that is not a JSON object is shown as it is and scanning starts
                            // again.
                            if ("order_no".equalsIgnoreCase(json.optString("source"))) {
                                VoucherInfo info = new Gson().fromJson(result, VoucherInfo.class);
                                if (info.isSuccess()) {
                                    Intent intent = new Intent(CouponScanActivity.this, VoucherActivity.class);
                                    intent.putExtra(VoucherActivity.EXTRA_INFO, info);
                                    CouponScanActivity.this.startActivity(intent);
                                } else {
                                    new MsgDialog().showMessage(CouponScanActivity.this, info.getMsg(), getResources().getString(R.string.ok), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            startScan();
                                        }
                                    });
                                }
                                return;
                            }
                        } catch (JSONException e) {
                            // A body that isn't a JSON object is toasted as-is and scanning
                            // restarts. The return keeps it away from the Gson parse below.
                            e.printStackTrace();
                            Util.toast(CouponScanActivity.this, result);
                            startScan();
                            return;
                        }

                        // Reached only for a JSON object without the order_no source. This parse
                        // is not wrapped in a try.
                        CouponCheckOUT out = new Gson().fromJson(result, CouponCheckOUT.class);
                        if (out.code == 0) {
                            Intent intent = new Intent(CouponScanActivity.this, ReplaceMoneyCouponActivity.class);
                            // The scanned amount is attached as hasMoney only in amount mode.
                            if (mCurrentHasMoney.equals(HAS)) {
                                out.hasMoney = mMoneyNum;
                            }
                            intent.putExtra(ReplaceMoneyCouponActivity.DATA, out);
                            CouponScanActivity.this.startActivity(intent);
                        } else {
                            new MsgDialog().showMessage(CouponScanActivity.this, out.msg, getResources().getString(R.string.ok), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startScan();
                                }
                            });
                        }

                    }
                });
            }
        });
    }

    @Override
    protected void onScanResult(Result rawResult) {
        // Stopping first keeps a second decode from starting another request while this one is
        // pending. Scanning resumes only on the failure paths, because success moves to another
        // screen.
        stopScan();
        couponCheck(rawResult.getText());
    }
}
