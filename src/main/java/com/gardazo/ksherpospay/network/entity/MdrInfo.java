package com.gardazo.ksherpospay.network.entity;

import org.json.JSONObject;

/**
 * Reply of /ksherboss/get_mdr_info: the amount with the merchant discount rate added, in local
 * hundredths, and the same in RMB fen. Both stay 0 when the reply does not parse.
 */
public class MdrInfo {

    public long local_total_fee;
    public long rmb_total_fee;

    public MdrInfo(String content) {
        try {
            JSONObject data = new JSONObject(content).optJSONObject("data");
            if (data != null) {
                local_total_fee = data.optLong("local_total_fee");
                rmb_total_fee = data.optLong("rmb_total_fee");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
