/*
 * Maps payment-channel codes, which travel as plain strings, to enum constants and back. Each
 * constant keeps its lowercase wire string, and toString returns it. from() parses an incoming
 * code, and toDisplayString() turns a constant into a localized label read from string resources.
 */
package com.gardazo.ksherpospay.network;

import android.text.TextUtils;

import com.gardazo.ksherpospay.Application;
import com.solviro.ksherboss.R;

public enum PayChannel {

    /**
     * UNSET carries an empty string and is what from() returns when nothing matches. PROMPTPAY's
     * wire string is "bbl_promptpay", not its constant name.
     */
    WECHAT("wechat"), ALIPAY("alipay"), PROMPTPAY("bbl_promptpay"), TRUEMONEY("truemoney"), JKOPAY("jkopay"), ALIPAYPLUS("alipayplus"), UNSET("");

    private String name;

    PayChannel(String channel) {
        this.name = channel;
    }

    /**
     * The input is lowercased before comparing, so "WeChat" gives WECHAT, but matching is
     * otherwise exact: "promptpay" gives UNSET because PROMPTPAY expects "bbl_promptpay". Null or
     * empty input also gives UNSET.
     */
    public static PayChannel from(String channel) {
        if (!TextUtils.isEmpty(channel)) {
            channel = channel.toLowerCase();
            if (WECHAT.toString().equals(channel)) {
                return WECHAT;
            }

            if (ALIPAY.toString().equals(channel)) {
                return ALIPAY;
            }

            if (PROMPTPAY.toString().equals(channel)) {
                return PROMPTPAY;
            }

            if (TRUEMONEY.toString().equals(channel)) {
                return TRUEMONEY;
            }

            if (JKOPAY.toString().equals(channel)) {
                return JKOPAY;
            }

            if (ALIPAYPLUS.toString().equals(channel)) {
                return ALIPAYPLUS;
            }
        }

        return UNSET;
    }

    /**
     * Compares this constant's name with each channel's name. UNSET matches none of them and gets
     * an empty string.
     */
    public String toDisplayString() {
        if (WECHAT.toString().equals(name)) {
            return Application.getInstance().getString(R.string.wechat_pay);
        }

        if (ALIPAY.toString().equals(name)) {
            return Application.getInstance().getString(R.string.alipay);
        }

        if (PROMPTPAY.toString().equals(name)) {
            return Application.getInstance().getString(R.string.promptpay);
        }

        if (TRUEMONEY.toString().equals(name)) {
            return Application.getInstance().getString(R.string.truemoney);
        }

        if (JKOPAY.toString().equals(name)) {
            return Application.getInstance().getString(R.string.jkopay);
        }

        if (ALIPAYPLUS.toString().equals(name)) {
            return Application.getInstance().getString(R.string.alipay_plus);
        }

        return "";
    }

    @Override
    public String toString() {
        return this.name;
    }
}
