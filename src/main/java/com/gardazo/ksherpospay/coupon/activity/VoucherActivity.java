/*
 * Shows the vouchers of one order and lets the cashier redeem the checked ones; the vouchers
 * arrive as a serialized VoucherInfo in the info extra. The adapter's check callback and
 * refreshView keep the buttons in step with the list. While any voucher is NORMAL, only the check
 * button shows, and it is enabled once a usable voucher is checked; otherwise the home and change
 * buttons show. useCoupon sends the checked codes with the order number, and on success
 * checkSuccess marks those vouchers used locally and refreshes the buttons.
 */
package com.gardazo.ksherpospay.coupon.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gardazo.ksherpospay.activity.base.ViewHeaderActivity;
import com.gardazo.ksherpospay.adapter.VoucherAdapter;
import com.gardazo.ksherpospay.dialog.MsgDialog;
import com.gardazo.ksherpospay.network.NetworkAPI;
import com.gardazo.ksherpospay.network.entity.ApiResult2;
import com.gardazo.ksherpospay.network.resp.VoucherInfo;
import com.gardazo.ksherpospay.utils.Util;
import com.gardazo.ksherpospay.view.ProgressDialog;
import com.solviro.ksherboss.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoucherActivity extends ViewHeaderActivity {
    private RecyclerView recyclerView;
    private Button btnHome;
    private Button btnCheck;
    private Button btnChange;
    private VoucherInfo voucherInfo;
    private VoucherAdapter voucherAdapter;
    /**
     * Key for the VoucherInfo extra; if the extra is missing, the activity finishes at once.
     */
    public static final String EXTRA_INFO = "info";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voucher);
        setCenterTitle(getString(R.string.voucher));
        enableBackButton();
        Intent intent = getIntent();
        // Return right after finish so that no view is set up without data.
        if (!intent.hasExtra(EXTRA_INFO)) {
            finish();
            return;
        }
        voucherInfo = (VoucherInfo) intent.getSerializableExtra(EXTRA_INFO);
        recyclerView = findViewById(R.id.recyclerView);
        btnHome = findViewById(R.id.btn_home);
        btnCheck = findViewById(R.id.btn_check);
        btnChange = findViewById(R.id.btn_change);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        voucherAdapter = new VoucherAdapter(this);
        // Each check toggle decides again whether the check button is enabled.
        voucherAdapter.setOnCheckChanged(new VoucherAdapter.onCheckChanged() {
            @Override
            public void onChange(int pos, boolean isChecked) {
                refreshCheckButton();
            }

        });
        recyclerView.setAdapter(voucherAdapter);
        voucherAdapter.setList(voucherInfo.getData());
        voucherAdapter.notifyDataSetChanged();

        refreshView();
    }

    /**
     * btn_change finishes this screen and goes back to whatever started it; btn_home opens
     * MainActivity.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_home:
                startActivity(new Intent(this, MainActivity.class));
                break;
            case R.id.btn_change:
                finish();
                break;
            case R.id.btn_check:
                useCoupon();
                break;
        }
    }

    /**
     * noUse is true when at least one voucher is still NORMAL. Example: with one NORMAL and one
     * used voucher, only the check button shows. When no voucher is NORMAL, home and change show
     * instead and the check button is hidden.
     */
    private void refreshView() {
        boolean noUse = false;
        List<VoucherInfo.VoucherItem> list = voucherInfo.getData();
        for (VoucherInfo.VoucherItem item : list) {
            if (item.getVoucherState() == VoucherInfo.VoucherState.NORMAL) {
                noUse = true;
                break;
            }
        }
        btnChange.setVisibility(noUse ? View.GONE : View.VISIBLE);
        btnHome.setVisibility(noUse ? View.GONE : View.VISIBLE);

        btnCheck.setVisibility(noUse ? View.VISIBLE : View.GONE);

        if (noUse) {
            refreshCheckButton();
        }
    }

    /**
     * Enables the button only when some item is both checked and canUse. With nothing checked, or
     * an empty list, it stays disabled.
     */
    private void refreshCheckButton() {
        boolean isCanCheck = false;
        List<VoucherInfo.VoucherItem> list = voucherAdapter.getList();
        for (VoucherInfo.VoucherItem item : list) {
            if (item.isChecked() && item.canUse()) {
                isCanCheck = true;
                break;
            }
        }
        btnCheck.setEnabled(isCanCheck);
    }

    /**
     * Builds a JSON array with one coupon_code object for each checked item and sends it with the
     * order number. Every checked item is included, without the canUse test that
     * refreshCheckButton applies. Nothing is sent when no item is checked.
     */
    private void useCoupon() {
        List<VoucherInfo.VoucherItem> list = voucherAdapter.getList();
        JSONArray jsonArray = new JSONArray();
        for (VoucherInfo.VoucherItem item : list) {
            if (item.isChecked()) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("coupon_code", item.coupon_code);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                jsonArray.put(obj);
            }
        }
        if (jsonArray.length() <= 0) {
            return;
        }

        ProgressDialog.getInstance().show(this, getString(R.string.loading));
        NetworkAPI.getInstance().couponUse_v3(voucherInfo.getOrder_no(), jsonArray.toString(), new NetworkAPI.NetworkCallback() {
            @Override
            public void onError(int code, String errmsg) {
                Util.dismissLoading(VoucherActivity.this);
                Util.toast(VoucherActivity.this, errmsg);
            }

            @Override
            public void onSuccess(int code, String content) {
                Util.dismissLoading(VoucherActivity.this);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // ApiResult2 judges the reply. On failure its msg is shown, or the raw
                        // content when msg is empty.
                        ApiResult2 apiResult = new ApiResult2(content);
                        if (apiResult.isSuccess()) {
                            showMessage(getString(R.string.check_success));
                            checkSuccess();
                        } else {
                            showMessage(TextUtils.isEmpty(apiResult.msg) ? content : apiResult.msg);
                        }
                    }
                });
            }
        });
    }

    /**
     * Updates the list in place instead of reloading it: each checked item gets the state used and
     * is unchecked. refreshView then works out again which buttons show.
     */
    private void checkSuccess() {
        List<VoucherInfo.VoucherItem> list = voucherAdapter.getList();
        for (VoucherInfo.VoucherItem item : list) {
            if (item.isChecked()) {
                item.state = "used";
                item.setChecked(false);
            }
        }
        voucherAdapter.notifyDataSetChanged();
        refreshView();
    }


    /**
     * Shows a dialog with one OK button and no click listener.
     */
    private void showMessage(String message) {
        MsgDialog msgDialog = new MsgDialog();
        msgDialog.showMessage(this, message, getResources().getString(R.string.ok), null);
    }

}
