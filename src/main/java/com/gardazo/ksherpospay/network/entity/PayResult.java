/*
 * Holds the outcome of a payment call, parsed from its JSON response. A PayResult is created empty
 * and filled by parse(), and isSuccess() then checks the data-level result string. Envelope fields
 * come from the top level, and payment details come from the nested "data" object.
 */
package com.gardazo.ksherpospay.network.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class PayResult {

    public static final String RESULT_SUCCESS = "SUCCESS";
    public static final String RESULT_NOTPAY = "NOTPAY";
    public static final String RESULT_NOTSURE = "NOTSURE"; // 结果未确认

    public static final String SOLVIRO_ERROR_ORDER_NO = "SOLVIRO_ERROR_ORDER_NO";

    /**
     * Stays -1 until parse() finds a "code" key, so -1 also marks a response that was never parsed
     * or had no such key.
     */
    public int code = -1;
    public String msg;
    public String version;
    public String time_stamp;
    public String status_code;
    public String status_msg;
    public String sign;
    public String result;
    public String appid;
    public String nonce_str;
    public String channel_type;
    public String mch_order_no;
    public String solviro_order_no;
    public String channel_order_no;
    public double total_fee;
    public String fee_type;
    public String time_end;
    public String cash_fee_type;
    public double cash_fee;
    public double rate;
    public String device_id;
    public String attach;
    public String operator_id;
    public String openid;
    public String err_code;
    public String err_msg;

    public double channel_to_cash;
    public double mch_to_cash;
    public double raw_total_fee;

    public String consumer_remark;

    /**
     * Returns true once the top level has a "code" key, even when "data" is absent and the payment
     * fields stay null. Returns false for text that is not a JSON object or has no "code". A true
     * return therefore says nothing about payment success, which isSuccess() covers.
     */
    public boolean parse(String content) {
        try {
            JSONObject json = new JSONObject(content);
            if (json.has("code")) {
                code = json.optInt("code");
                msg = json.optString("msg");
                version = json.optString("version");
                time_stamp = json.optString("time_stamp");
                status_code = json.optString("status_code");
                status_msg = json.optString("status_msg");
                sign = json.optString("sign");
                JSONObject data = json.optJSONObject("data");
                if (data != null) {
                    result = data.optString("result");
                    appid = data.optString("appid");
                    nonce_str = data.optString("nonce_str");
                    channel_type = data.optString("channel_type");
                    mch_order_no = data.optString("mch_order_no");
                    solviro_order_no = data.optString("solviro_order_no");
                    channel_order_no = data.optString("channel_order_no");
                    // The numeric fields use optDouble, so a missing amount or rate becomes NaN,
                    // not 0.
                    total_fee = data.optDouble("total_fee");
                    fee_type = data.optString("fee_type");
                    time_end = data.optString("time_end");
                    cash_fee_type = data.optString("cash_fee_type");
                    cash_fee = data.optDouble("cash_fee");
                    rate = data.optDouble("rate");
                    device_id = data.optString("device_id");
                    attach = data.optString("attach");
                    operator_id = data.optString("operator_id");
                    openid = data.optString("openid");
                    err_code = data.optString("err_code");
                    err_msg = data.optString("err_msg");

                    channel_to_cash = data.optDouble("channel_to_cash");
                    mch_to_cash = data.optDouble("mch_to_cash");

                    raw_total_fee = data.optDouble("raw_total_fee");

                    // The other strings become "" when absent, but consumer_remark falls back to
                    // null.
                    consumer_remark = data.optString("consumer_remark", null);
                }
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The check ignores case, so "success" counts. A null result, from a response never parsed or
     * without data, gives false.
     */
    public boolean isSuccess() {
        return RESULT_SUCCESS.equalsIgnoreCase(result);
    }
}
