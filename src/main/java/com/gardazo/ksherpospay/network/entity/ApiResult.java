package com.gardazo.ksherpospay.network.entity;

import org.json.JSONObject;

/**
 * Common part of a signed server reply: {"code":0,"msg":"...","data":{...}}. code starts at -1,
 * so content that does not parse (for example the "" stored before any login) is never a success.
 */
public class ApiResult {

    public int code = -1;
    public String message;
    /**
     * The reply's "data" object, or null when it is absent or not an object. Subclasses read
     * their own fields from it.
     */
    public JSONObject data;

    /**
     * Any parse failure is swallowed and leaves the defaults.
     */
    public ApiResult(String content) {
        try {
            JSONObject json = new JSONObject(content);
            code = json.optInt("code", -1);
            message = json.optString("msg");
            data = json.optJSONObject("data");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Only code 0 counts as success.
     */
    public boolean isSuccess() {
        return code == 0;
    }
}
