package com.gardazo.ksherpospay.coupon.data;

import java.io.Serializable;

/**
 * Form of POST /Coupon/use_v2, sent by NetworkAPI.couponUse(CouponUseIN, ...). total_fee is in
 * major units and converted to hundredths when sent. Serializable because pay screens carry it
 * until the payment is done and then redeem the coupon with it.
 */
public class CouponUseIN implements Serializable {

    public String saas_app_id;
    public String coupon_code;
    public double total_fee;
    public String total_fee_type;
    public String mch_order_no;
    public String device_no;
    public String device_app;
    /**
     * 1 when the discount is taken off total_fee, else 0.
     */
    public int is_coupon_total_fee;
}
