package com.gardazo.ksherpospay.coupon.data;

import java.io.Serializable;
import java.util.List;

/**
 * Reply of POST /Coupon/check_v2, read with Gson, so field names are the JSON keys. Amounts in
 * data are in hundredths. Serializable so the checked coupon can travel between screens.
 */
public class CouponCheckOUT implements Serializable {

    public int code = -1;
    public String msg;
    public Data data;
    /**
     * The sale amount the coupon was checked with, in major units; set by the app, not part of the
     * reply. 0 when no amount was given.
     */
    public double hasMoney;

    public static class Data implements Serializable {
        public String coupon_code;
        public String coupon_title_en;
        /**
         * HTML description of the coupon.
         */
        public String edc_describe;
        /**
         * -1 when the coupon is of a type this device cannot redeem.
         */
        public int check_status;
        /**
         * 1 usable, 2 used, 3 not started, 4 expired, 5 below the minimum spend, 6 refunded.
         */
        public int status;
        /**
         * 61, 62, 81 and 82 need the sale amount; 85 is a voucher.
         */
        public int coupon_style;
        /**
         * Discount on the checked amount.
         */
        public long coupon_total_fee;
        /**
         * What is left to pay after the discount.
         */
        public long pay_fee;
        /**
         * Minimum spend.
         */
        public long to_money;
        public String use_time;
        public String cashier_name;
        public String expiry_end_time;
        public EdcImg edc_img;
    }

    /**
     * Coupon pictures for the valid and the used/invalid look.
     */
    public static class EdcImg implements Serializable {
        public ImgList valid;
        public ImgList invalid;
    }

    public static class ImgList implements Serializable {
        public List<Img> data;
    }

    public static class Img implements Serializable {
        public String url;
    }
}
