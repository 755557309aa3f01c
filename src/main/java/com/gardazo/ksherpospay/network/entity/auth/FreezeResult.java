package com.gardazo.ksherpospay.network.entity.auth;

import android.text.TextUtils;

import com.gardazo.ksherpospay.network.entity.PayResult;

import org.json.JSONObject;

/**
 * Reply of the pre-auth calls (barcode_freeze_edc, trade_pay_edc, unfreeze_edc, auth_query_edc):
 * the PayResult fields plus the pre-auth ones in "data". Amounts are strings in hundredths.
 */
public class FreezeResult extends PayResult {

    public String trans_time;
    public String solviro_request_no;
    public String channel_request_no;
    public String auth_no;
    public String total_freeze_amount;
    public String local_trans_time;
    public String local_expire_time;

    /**
     * Null or empty content, as from a missing intent extra, returns false and sets nothing.
     */
    @Override
    public boolean parse(String content) {
        if (TextUtils.isEmpty(content) || !super.parse(content)) {
            return false;
        }
        try {
            JSONObject data = new JSONObject(content).optJSONObject("data");
            if (data != null) {
                trans_time = data.optString("trans_time");
                solviro_request_no = data.optString("solviro_request_no");
                channel_request_no = data.optString("channel_request_no");
                auth_no = data.optString("auth_no");
                total_freeze_amount = data.optString("total_freeze_amount");
                local_trans_time = data.optString("local_trans_time");
                local_expire_time = data.optString("local_expire_time");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return true;
    }
}
