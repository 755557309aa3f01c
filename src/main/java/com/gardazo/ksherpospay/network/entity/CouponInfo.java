package com.gardazo.ksherpospay.network.entity;

import org.json.JSONObject;

/**
 * Reply of the coupon check GET WeixinPos/Coupon/check?code=&amount=:
 * {"code":0,"msg":"...","data":{"fee":900,"total_fee":1000,"coupon_name":"...",
 * "expiry_end":"..."}}. Amounts are in hundredths: total_fee is the checked sale amount and fee
 * what is left to pay after the coupon.
 */
public class CouponInfo extends ApiResult2 {

    public long fee;
    public long totalFee;
    public String couponName;
    public String expiryEnd;

    public CouponInfo(String content) {
        super(content);
        try {
            JSONObject data = new JSONObject(content).optJSONObject("data");
            if (data != null) {
                fee = data.optLong("fee");
                totalFee = data.optLong("total_fee");
                couponName = data.optString("coupon_name");
                expiryEnd = data.optString("expiry_end");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
