/*
 * Parses the login response into operator, session and merchant fields. After the superclass
 * constructor runs, the content is parsed again here and read from its "data" object. The nested
 * "mch_info" value is handed to MrhInfo as text, and "remit_sale" is parsed in its own try block
 * into three rates.
 */
package com.gardazo.ksherpospay.network.entity;

import com.gardazo.ksherpospay.utils.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginResult extends ApiResult {

    public String cookie_id;
    public String operator_id;
    public String operator_name;
    public String key;
    public int rule_id;

    public MrhInfo mch_info;
    public String fee_rate;
    public double channel_to_cash;
    public double mch_to_cash;
    public double mch_to_channel;

    public boolean canset_one_qrcode = false;

    public boolean canset_pos_no = false;

    public boolean canset_short_device_no = false;

    public String short_device_no; // 短设备号
    public String force_modify_password;            //是否需要提示修改密码

    /**
     * Only JSONException is caught. If "remit_sale" is not valid JSON text, the rates keep their
     * defaults and the fields after it are still read.
     */
    public LoginResult(String content) {
        super(content);

        try {
            JSONObject json = new JSONObject(content);
            if (json.has("data")) {
                JSONObject data = json.optJSONObject("data");
                if (data != null) {
                    // Fields whose keys are missing stay null, 0 or false. Only short_device_no
                    // and force_modify_password are always assigned, becoming "" when absent.
                    if (data.has("cookie_id")) {
                        cookie_id = data.optString("cookie_id");
                    }
                    if (data.has("operator_id")) {
                        operator_id = data.optString("operator_id");
                    }
                    if (data.has("operator_name")) {
                        operator_name = data.optString("operator_name");
                    }
                    if (data.has("rule_id")) {
                        // optInt coerces numeric strings, so "7" gives 7, while a non-numeric
                        // value gives 0.
                        rule_id = data.optInt("rule_id");
                    }
                    if (data.has("key")) {
                        key = data.optString("key");
                    }
                    if (data.has("mch_info")) {
                        // optString yields the nested object's JSON text, which MrhInfo parses
                        // again.
                        mch_info = new MrhInfo(data.optString("mch_info"));
                    }
                    if (data.has("fee_rate")) {
                        fee_rate = data.optString("fee_rate");
                    }
                    if (data.has("remit_sale")) {
                        try {
                            JSONObject remitSale = new JSONObject(data.optString("remit_sale"));
                            // Each rate goes through StringUtil.getDouble on its string form. A
                            // missing key passes an empty string.
                            mch_to_cash = StringUtil.getDouble(remitSale.optString("mch_to_cash"));
                            channel_to_cash = StringUtil.getDouble(remitSale.optString("channel_to_cash"));
                            mch_to_channel = StringUtil.getDouble(remitSale.optString("mch_to_channel"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // The canset_ flags are true only for "1" or "Y"; any other value, such as
                    // "true", sets them false.
                    if (data.has("canset_one_qrcode")) {
                        String value = data.optString("canset_one_qrcode");
                        canset_one_qrcode = "1".equals(value) || "Y".equals(value);
                    }

                    if (data.has("canset_pos_no")) {
                        String value = data.optString("canset_pos_no");
                        canset_pos_no = "1".equals(value) || "Y".equals(value);
                    }

                    if (data.has("canset_short_device_no")) {
                        String value = data.optString("canset_short_device_no");
                        canset_short_device_no = "1".equals(value) || "Y".equals(value);
                    }

                    short_device_no = data.optString("short_device_no");
                    force_modify_password = data.optString("force_modify_password");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
