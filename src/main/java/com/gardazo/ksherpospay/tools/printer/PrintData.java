package com.gardazo.ksherpospay.tools.printer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A paid order as a web page hands it to AndroidClient.printOrder, for a copy of its receipt.
 * Amounts are in the smallest unit of fee_type (fen). Missing fields stay "" or 0.
 */
public class PrintData {

    public String pay_type;         // 支付渠道, PayChannel wire value
    public String mch_order_no;     // 商户订单号, may carry a POS number as "posNo|orderNo"
    public String solviro_order_no;
    public String channel_order_no;
    public long total_fee;          // 交易额
    public String fee_type;
    public String time;             // 交易时间, as the page shows it
    public String operator_name;    // 操作员
    public String consumer_remark;

    public PrintData(String json) {
        try {
            JSONObject data = new JSONObject(json);
            pay_type = data.optString("pay_type");
            mch_order_no = data.optString("mch_order_no");
            solviro_order_no = data.optString("solviro_order_no");
            channel_order_no = data.optString("channel_order_no");
            total_fee = data.optLong("total_fee");
            fee_type = data.optString("fee_type");
            time = data.optString("time");
            operator_name = data.optString("operator_name");
            consumer_remark = data.optString("consumer_remark");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
