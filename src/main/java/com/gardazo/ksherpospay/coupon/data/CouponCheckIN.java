package com.gardazo.ksherpospay.coupon.data;

/**
 * Form of POST /Coupon/check_v2, sent by NetworkAPI.couponCheck(CouponCheckIN, ...). total_fee is
 * already in hundredths and is sent as it is.
 */
public class CouponCheckIN {

    public String saas_app_id;
    public String coupon_code;
    public long total_fee;
    /**
     * 1 when total_fee is given and the coupon's minimum spend is to be checked against it, else
     * 0.
     */
    public int is_check_total_fee;
    /**
     * 1 when the reply should work out the discount on total_fee, else 0.
     */
    public int is_coupon_total_fee;
}
