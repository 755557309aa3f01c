package com.gardazo.ksherpospay.coupon.data;

import java.io.Serializable;

/**
 * Outcome handed to the coupon pay result screen in an intent.
 */
public class PayResult implements Serializable {

    public String message;
}
