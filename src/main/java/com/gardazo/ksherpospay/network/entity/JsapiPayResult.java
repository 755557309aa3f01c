package com.gardazo.ksherpospay.network.entity;

import org.json.JSONObject;

/**
 * Reply of the calls that create an order for the customer to pay (jsapi_pay_for_edc,
 * native_pay_edc, invite_pay_for_ksherboss): the PayResult fields plus the QR image, the RMB
 * amount and the pay link.
 */
public class JsapiPayResult extends PayResult {

    /**
     * QR code image as "data:image/png;base64,<data>", for Util.base64ToBitmap.
     */
    public String imgdat;
    /**
     * Amount in RMB fen, 0 when the reply has none.
     */
    public long rmb_total_fee;
    /**
     * Link the customer opens to pay, shared to WeChat by remote collection.
     */
    public String pay_url;

    @Override
    public boolean parse(String content) {
        if (!super.parse(content)) {
            return false;
        }
        try {
            JSONObject data = new JSONObject(content).optJSONObject("data");
            if (data != null) {
                imgdat = data.optString("imgdat");
                rmb_total_fee = data.optLong("rmb_total_fee");
                pay_url = data.optString("pay_url");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return true;
    }
}
