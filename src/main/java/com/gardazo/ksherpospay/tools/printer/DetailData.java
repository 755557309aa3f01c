package com.gardazo.ksherpospay.tools.printer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A day's transactions as the transactions page hands them to AndroidClient.printDetail, one item
 * per payment or refund. An empty operator_name means all cashiers. Amounts are in the smallest
 * unit of fee_type (fen).
 */
public class DetailData {

    public static final String TRADE_TYPE_REFUND = "refund";

    public String date;
    public String operator_name;
    public String fee_type;
    public List<Item> items = new ArrayList<>();

    public static class Item {
        public String time;         // 交易时间
        public String pay_type;     // 支付渠道, PayChannel wire value
        public String trade_type;   // "pay" or "refund"
        public String order_no;     // 订单号
        public long fee;            // 金额

        public boolean isRefund() {
            return TRADE_TYPE_REFUND.equalsIgnoreCase(trade_type);
        }
    }

    public DetailData(String json) {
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
                    item.time = itemJson.optString("time");
                    item.pay_type = itemJson.optString("pay_type");
                    item.trade_type = itemJson.optString("trade_type");
                    item.order_no = itemJson.optString("order_no");
                    item.fee = itemJson.optLong("fee");
                    items.add(item);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
