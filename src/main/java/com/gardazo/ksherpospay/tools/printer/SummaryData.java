package com.gardazo.ksherpospay.tools.printer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A day's totals per pay channel as the transactions page hands them to AndroidClient.printSummary.
 * An empty operator_name means all cashiers. Amounts are in the smallest unit of fee_type (fen).
 */
public class SummaryData {

    public String date;
    public String operator_name;
    public String fee_type;
    public List<Item> items = new ArrayList<>();

    public static class Item {
        public String pay_type;     // 支付渠道, PayChannel wire value
        public int pay_count;       // 收款笔数
        public long pay_fee;        // 收款金额
        public int refund_count;    // 退款笔数
        public long refund_fee;     // 退款金额
    }

    public SummaryData(String json) {
        try {
            JSONObject data = new JSONObject(json);
            date = data.optString("date");
            operator_name = data.optString("operator_name");
            fee_type = data.optString("fee_type");
            JSONArray array = data.optJSONArray("items");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject itemJson = array.optJSONObject(i);
                    if (itemJson == null) {
                        continue;
                    }
                    Item item = new Item();
                    item.pay_type = itemJson.optString("pay_type");
                    item.pay_count = itemJson.optInt("pay_count");
                    item.pay_fee = itemJson.optLong("pay_fee");
                    item.refund_count = itemJson.optInt("refund_count");
                    item.refund_fee = itemJson.optLong("refund_fee");
                    items.add(item);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
