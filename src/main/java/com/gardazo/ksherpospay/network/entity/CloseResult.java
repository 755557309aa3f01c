/*
 * Parses the response to a close-order request and reports whether the order ended up closed, plus
 * an error text for display. The constructor fills three string fields from the "data" object, and
 * getErrorInfo and isSuccess only read them.
 */
package com.gardazo.ksherpospay.network.entity;

import android.text.TextUtils;

import com.gardazo.ksherpospay.Application;
import com.solviro.ksherboss.R;

import org.json.JSONObject;

public class CloseResult {

    /**
     * 本次关闭订单的执行结果
     */
    private String result = "";

    /**
     * 错误码
     */
    private String err_code = "";

    /**
     * 错误返回的信息描述
     */
    private String err_msg = "";

    /**
     * Any Throwable while parsing is caught and printed, so a malformed body leaves all three
     * fields empty. isSuccess() is then false and getErrorInfo() returns the cancel_failed
     * resource.
     */
    public CloseResult(String content) {
        try {
            JSONObject json = new JSONObject(content);
            if (json.has("data")) {
                JSONObject data = json.optJSONObject("data");
                if (data != null) {
                    result = data.optString("result");
                    err_code = data.optString("err_code");
                    err_msg = data.optString("err_msg");
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * With err_msg "paid" and err_code "E1" this returns "paid(E1)". With only one of them
     * present, it returns that one alone.
     */
    public String getErrorInfo() {
        if (!TextUtils.isEmpty(err_msg)
                && !TextUtils.isEmpty(err_code)) {
            return String.format("%s(%s)", err_msg, err_code);
        }

        if (!TextUtils.isEmpty(err_msg)) {
            return err_msg;
        }

        if (!TextUtils.isEmpty(err_code)) {
            return err_code;
        }

        return Application.getInstance().getString(R.string.cancel_failed);
    }

    public boolean isSuccess() {
        // result is matched ignoring case, but the closed-order code must match exactly. Either
        // condition alone counts as success.
        return "SUCCESS".equalsIgnoreCase(result) || "SOLVIRO_ORDER_CLOSED".equals(err_code);
    }
}
