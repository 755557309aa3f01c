/*
 * Represents a push notification about a transaction or refund, parsed from JSON text passed to
 * the JsonData superclass. The parse() override reads the inherited jsonContent into string fields
 * and country_id, and the two is* checks classify pushType.
 */
package com.gardazo.ksherpospay.network.entity;

import com.gardazo.ksherpospay.network.entity.base.JsonData;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMsg extends JsonData {

    public String pushType;         // 推送消息类型
    public String kon;
    public String won;
    public String amount;           // 交易额
    public String transType;        // 交易类型
    public String transTime;        // 交易时间
    public String operator;         // 操作员
    public String m_name;           // 商户名
    public String channel;          // 支付渠道
    public String operator_id;      // 操作员id

    public int country_id;          // 国家id

    public static final int COUNTRY_TH = 2;

    /**
     * Accepts both an English sentence and a camelCase code, ignoring case. isOrderSuccess works
     * the same way.
     */
    public boolean isRefundSuccess() {
        return "Refund Successful".equalsIgnoreCase(pushType) || "refundSuccess".equalsIgnoreCase(pushType);
    }

    public boolean isOrderSuccess() {
        return "Transaction Successful".equalsIgnoreCase(pushType) || "orderSuccess".equalsIgnoreCase(pushType);
    }

    public PushMsg(String content) {
        super(content);
    }

    @Override
    protected boolean parse() {
        try {
            JSONObject json = new JSONObject(jsonContent);
            pushType = json.optString("pushType");
            kon = json.optString("kon");
            won = json.optString("won");
            amount = json.optString("amount");
            transType = json.optString("transType");
            transTime = json.optString("transTime");
            operator = json.optString("operator");
            m_name = json.optString("m_name");
            channel = json.optString("channel");
            operator_id = json.optString("operator_id");

            // optInt coerces a numeric string such as "3" to 3. A missing or non-numeric value
            // gives COUNTRY_TH, which is 2.
            country_id = json.optInt("country_id", COUNTRY_TH); // 默认泰国
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }
}
