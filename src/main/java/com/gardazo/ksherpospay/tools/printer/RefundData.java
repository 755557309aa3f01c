package com.gardazo.ksherpospay.tools.printer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A refund as a web page hands it to AndroidClient.printRefund. from_refund is true when the page
 * is the one that just made the refund (the merchant copy, with signature, is printed) and false
 * for a copy printed from the records. Amounts are in the smallest unit of fee_type (fen).
 */
public class RefundData {

    public String pay_type;         // 支付渠道, PayChannel wire value
    public boolean from_refund;
    public String mch_order_no;
    public String solviro_order_no;
    public String channel_order_no;
    public String refund_no;        // 退款单号
    public long total_fee;          // 原订单金额
    public long refund_fee;         // 退款金额
    public String fee_type;
    public String refund_time;      // 退款时间, as the page shows it
    public String operator_name;    // 操作员

    public RefundData(String json) {
        try {
            JSONObject data = new JSONObject(json);
            pay_type = data.optString("pay_type");
            from_refund = data.optBoolean("from_refund");
            mch_order_no = data.optString("mch_order_no");
            solviro_order_no = data.optString("solviro_order_no");
            channel_order_no = data.optString("channel_order_no");
            refund_no = data.optString("refund_no");
            total_fee = data.optLong("total_fee");
            refund_fee = data.optLong("refund_fee");
            fee_type = data.optString("fee_type");
            refund_time = data.optString("refund_time");
            operator_name = data.optString("operator_name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
