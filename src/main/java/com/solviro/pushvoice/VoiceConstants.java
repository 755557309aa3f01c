/*
 * Holds shared string constants: four payment channel identifiers, a sound file path pattern, and
 * word keys for amounts, units and transaction types.
 */
package com.solviro.pushvoice;

public class VoiceConstants {
    public static final String WECHATPAY = "wechat";
    public static final String ALIPAY = "alipay";
    public static final String PROMPTPAY = "bbl_promptpay";
    public static final String TRUEMONEY = "truemoney";
    /**
     * Format pattern with one %s slot; formatting it with BAHT gives sound/th_baht.m4a.
     */
    public static final String FILE_PATH = "sound/th_%s.m4a";
    /**
     * The literal period character, unlike DOT, which holds the word key "dot".
     */
    public static final String DOT_POINT = ".";
    public static final String DOT = "dot";
    public static final String TEN_THOUSAND = "ten_thousand";
    public static final String COLLECTION = "collection";
    public static final String BAHT = "baht";
    public static final String REFUND = "refund";
    public static final String TEN = "ten";
    public static final String THOUSAND = "thousand";
    public static final String  HUNDRED_THOUSAND = "hundred_thousand";
    public static final String  HUNDRED = "hundred";
}
