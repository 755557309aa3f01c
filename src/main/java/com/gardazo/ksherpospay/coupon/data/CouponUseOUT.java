package com.gardazo.ksherpospay.coupon.data;

/**
 * Reply of POST /Coupon/use_v2, read with Gson, so field names are the JSON keys.
 */
public class CouponUseOUT {

    public int code = -1;
    public String msg;
    public Data data;

    public static class Data {
        public String coupon_code;
        public String use_time;
        public String cashier_name;
    }
}
