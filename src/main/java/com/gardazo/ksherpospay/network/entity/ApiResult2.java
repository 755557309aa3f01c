package com.gardazo.ksherpospay.network.entity;

import org.json.JSONObject;

/**
 * Reply of the unsigned endpoints (coupon use, POS number update): {"code":0,"msg":"..."}. The
 * body may be anything, even an HTML error page; then isSuccess() is false and msg stays null, so
 * callers show the raw body instead.
 */
public class ApiResult2 {

    public int code = -1;
    public String msg;

    public ApiResult2(String content) {
        try {
            JSONObject json = new JSONObject(content);
            code = json.optInt("code", -1);
            msg = json.optString("msg");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public boolean isSuccess() {
        return code == 0;
    }
}
