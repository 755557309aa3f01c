package com.gardazo.ksherpospay.busmodle;

/**
 * EventBus event: the sale amount entered for a coupon that needs one, posted to the coupon
 * screen so it checks the coupon again with that amount.
 */
public class CheckForMoney {

    /**
     * In major units, e.g. 12.5.
     */
    public double mMoney;
}
