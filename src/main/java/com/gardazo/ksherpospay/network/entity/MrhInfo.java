/*
 * Parses the merchant-information JSON text into public fields. The constructor hands the text to
 * parse(), which copies the values one by one and turns some flag strings into booleans.
 */
package com.gardazo.ksherpospay.network.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class MrhInfo {

    public String allow_goods_pay;
    public String use_new_settlment_bank;
    public String bank_name;
    public String day_sum_limit;
    public String single_order_limit;
    public String mobile;
    public String country_id;
    public String mch_name;
    public String mch_brief_name;
    public String fee_type;
    public String mch_classification;
    public String mch_id;
    public String contact;
    public String mch_appid;
    public String address;
    public String SWIFT_code;
    public String shop_name;
    public String email;
    public String settlement_fee_type;
    public String price_fee_type;
    public double solviro_fee_rate;
    public String channel_customer_remit_sales;
    public String master_mch_id;
    public boolean allow_remote_pay = false;
    public String refund_mode;                  //退款模式，not，audit和balance
    public String enable_alipay_preauth;            //是否支持支付宝预授权

    public boolean use_promptpay;
    public boolean wechat_display_rmb;
    public boolean use_truemoney;

    public MrhInfo(String content) {
        parse(content);
    }

    /**
     * Only the JSONObject constructor can throw here, because the opt* calls return defaults
     * instead. So text that is not an object leaves every field at null, false or 0, and valid
     * text fills them all.
     */
    private void parse(String content) {
        try {
            JSONObject json = new JSONObject(content);
            // allow_goods_pay and use_new_settlment_bank stay null when absent. The strings read
            // without a has() check become "" instead.
            if (json.has("allow_goods_pay")) {
                allow_goods_pay = json.optString("allow_goods_pay");
            }
            if (json.has("use_new_settlment_bank")) {
                use_new_settlment_bank = json.optString("use_new_settlment_bank");
            }
            bank_name = json.optString("bank_name");
            day_sum_limit = json.optString("day_sum_limit");
            single_order_limit = json.optString("single_order_limit");
            mobile = json.optString("mobile");
            country_id = json.optString("country_id");
            mch_name = json.optString("mch_name");
            mch_brief_name = json.optString("mch_brief_name");
            fee_type = json.optString("fee_type");
            mch_classification = json.optString("mch_classification");
            mch_id = json.optString("mch_id");
            contact = json.optString("contact");
            mch_appid = json.optString("mch_appid");
            address = json.optString("address");
            SWIFT_code = json.optString("SWIFT_code");
            shop_name = json.optString("shop_name");
            email = json.optString("email");
            settlement_fee_type = json.optString("settlement_fee_type");
            price_fee_type = json.optString("price_fee_type");
            // optDouble returns NaN when the key is missing or not numeric, so in that case this
            // rate is NaN rather than 0.
            solviro_fee_rate = json.optDouble("solviro_fee_rate");
            channel_customer_remit_sales = json.optString("channel_customer_remit_sales");
            master_mch_id = json.optString("master_mch_id");

            // allow_remote_pay accepts "1" or "Y". The three flags below accept only an exact "Y",
            // and use_promptpay reads the key use_bbl_promptpay.
            if (json.has("allow_remote_pay")) {
                String value = json.optString("allow_remote_pay");
                allow_remote_pay = "1".equals(value) || "Y".equals(value);
            }
            refund_mode = json.optString("refund_mode");
            enable_alipay_preauth = json.optString("enable_alipay_preauth");
            use_promptpay = "Y".equals(json.optString("use_bbl_promptpay"));
            wechat_display_rmb = "Y".equals(json.optString("wechat_display_rmb"));
            use_truemoney = "Y".equals(json.optString("use_truemoney"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
