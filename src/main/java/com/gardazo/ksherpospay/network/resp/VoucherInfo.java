package com.gardazo.ksherpospay.network.resp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Reply of /Coupon/check_v2 when the code checked is an order number holding vouchers
 * ("source":"order_no"), read with Gson, so field names are the JSON keys:
 * {"code":0,"msg":"...","source":"order_no","order_no":"...","data":[{...VoucherItem...}]}.
 * Serializable so it can travel to VoucherActivity in an intent.
 */
public class VoucherInfo implements Serializable {

    public enum VoucherState {
        NORMAL, USED, EXPIRED, UNKNOWN
    }

    public int code = -1;
    public String msg;
    public String order_no;
    public List<VoucherItem> data;

    public boolean isSuccess() {
        return code == 0;
    }

    public String getMsg() {
        return msg;
    }

    public String getOrder_no() {
        return order_no;
    }

    /**
     * Never null: a reply without vouchers gives an empty list.
     */
    public List<VoucherItem> getData() {
        if (data == null) {
            data = new ArrayList<>();
        }
        return data;
    }

    /**
     * One voucher of the order. state is shown as it is and is one of "unused", "used" or
     * "expired".
     */
    public static class VoucherItem implements Serializable {

        public static final String STATE_UNUSED = "unused";
        public static final String STATE_USED = "used";
        public static final String STATE_EXPIRED = "expired";

        public String coupon_code;
        public String coupon_title_en;
        public String state;
        public String appointment_time;
        public String coupon_image;
        public String coupon_image_gray;

        /**
         * Picked for redeeming on screen; not part of the reply.
         */
        private transient boolean checked;

        /**
         * The state text compared ignoring case; anything else is UNKNOWN.
         */
        public VoucherState getVoucherState() {
            if (STATE_UNUSED.equalsIgnoreCase(state)) {
                return VoucherState.NORMAL;
            }
            if (STATE_USED.equalsIgnoreCase(state)) {
                return VoucherState.USED;
            }
            if (STATE_EXPIRED.equalsIgnoreCase(state)) {
                return VoucherState.EXPIRED;
            }
            return VoucherState.UNKNOWN;
        }

        /**
         * Only an unused voucher can be redeemed.
         */
        public boolean canUse() {
            return getVoucherState() == VoucherState.NORMAL;
        }

        public boolean isChecked() {
            return checked;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }
    }
}
