package com.gardazo.ksherpospay.preauth.entity;

import org.json.JSONObject;

/**
 * The pre-auth a web page hands over for capture or release, e.g.
 * {"alipay_preauth_no":"2024...","hold_amount":"100.50"}. hold_amount is the amount still held,
 * in major units.
 */
public class AuthData {

    public String alipay_preauth_no;
    public String hold_amount;

    /**
     * Returns false and leaves the fields unset when json is not a JSON object.
     */
    public boolean parse(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            alipay_preauth_no = obj.optString("alipay_preauth_no");
            hold_amount = obj.optString("hold_amount");
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }
}
