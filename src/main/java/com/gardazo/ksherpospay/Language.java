/*
 * Maps a merchant fee-type currency code to a Region and looks up display strings for it: the
 * code, the Chinese name and the symbol. A lazily created singleton takes its first region from
 * NetworkAPI's fee type, and init can be called again later to switch it. Lookups index StringData
 * by Region ordinal for the row and StringID ordinal for the column.
 */
package com.gardazo.ksherpospay;

import android.text.TextUtils;

import com.gardazo.ksherpospay.network.NetworkAPI;

public class Language {
    public enum StringID {
        FEE_NAME, FEE_NAME_CN, FEE_CHAR
    }

    public enum Region {
        TH, US, GB, SG, EU, AED, CAD, JPY, IDR, MYR, RUB
    }

    private Region mRegion;
    private static Language sLanguage;
    /**
     * Rows must follow the Region declaration order and columns the StringID order. A new region
     * needs its row at the matching position, or lookups return the wrong currency.
     */
    private String[][] StringData = {{"THB", "泰铢", "฿"}, {"USD", "美元", "$"},
            {"GBP", "英镑", "￡"}, {"SGD", "新币", "S$"},
            {"EUR", "欧元", "€"}, {"AED", "迪拉姆", "AED"},
            {"CAD", "加元", "C$"}, {"JPY", "日元", "¥"},
            {"IDR", "印尼盾", "Rp"}, {"MYR", "令吉", "RM"},
            {"RUB", "卢布", "₽"},};

    private Language() {
        // The fee type comes from NetworkAPI at the moment of first access; later changes only
        // apply through an explicit init call.
        init(NetworkAPI.getInstance().getFeeType());
    }

    /**
     * Only the Thai and US regions show an exchange rate.
     */
    public boolean shouldShowRate() {
        Region region = getRegion();
        return region == Region.TH || region == Region.US;
    }

    public static Language getInstance() {
        if (sLanguage == null) {
            sLanguage = new Language();
        }
        return sLanguage;
    }

    public void init(String feeType) {
        setRegion(feeName2Region(feeType));
    }

    private Region feeName2Region(String feeName) {
        if (!TextUtils.isEmpty(feeName)) {
            // The code is trimmed but compared case-sensitively, so any unknown or differently
            // cased value falls through to TH.
            switch (feeName.trim()) {
                case "THB":
                    return Region.TH;
                case "USD":
                    return Region.US;
                case "SGD":
                    return Region.SG;
                case "GBP":
                    return Region.GB;
                case "EUR":
                    return Region.EU;
                case "AED":
                    return Region.AED;
                case "CAD":
                    return Region.CAD;
                case "JPY":
                    return Region.JPY;
                case "IDR":
                    return Region.IDR;
                case "MYR":
                    return Region.MYR;
                case "RUB":
                    return Region.RUB;
            }
        }
        // Empty, null or unrecognised fee types default to the Thai region.
        return Region.TH;
    }

    public void setRegion(Region region) {
        mRegion = region;
    }

    private String _getString(StringID stringID) {
        return StringData[mRegion.ordinal()][stringID.ordinal()];
    }

    public static String getString(StringID stringID) {
        return getInstance()._getString(stringID);
    }

    /**
     * Resolves a one-off fee type without changing the singleton's current region; for example,
     * "JPY" with FEE_CHAR gives "¥".
     */
    public static String getString(String feeType, StringID stringID) {

        Region region = getInstance().feeName2Region(feeType);
        return getInstance().StringData[region.ordinal()][stringID.ordinal()];
    }

    public Region getRegion() {
        return mRegion;
    }
}
