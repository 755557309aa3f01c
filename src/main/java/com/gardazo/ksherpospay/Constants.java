/*
 * Collects app-wide configuration and URL helpers. init picks the API host and must run first,
 * because HOST is empty until then and every builder prefixes it. urlWithLang appends the current
 * language and the stored session cookie, and the web and shop URL helpers route through it. The
 * class also provides session checks and cache clearing over fixed Pref keys, POS-number parsing
 * and payment brand colours.
 */
package com.gardazo.ksherpospay;

import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebView;

import com.gardazo.ksherpospay.activity.base.LocaleHelper;
import com.gardazo.ksherpospay.utils.LoginManager;
import com.gardazo.ksherpospay.utils.Pref;

public class Constants {
    public static final boolean DEBUG = false;

    public static final String BUGLY_APP_ID = "BUGLY_APP_ID_PLACEHOLDER";

    public static final String PACKAGE_NAME = "com.solviro.ksherboss";

    /*******************************************BEGIN HOST************************************************/
    public static final String HOST_DEBUG = "http://ht.devhost.example/front";
    public static final String HOST_ONLINE = "https://api.mch.payhost.example";

    /**
     * Empty until init runs, so any URL built earlier is just the relative path.
     */
    private static String HOST = "";
    /*******************************************END HOST************************************************/

    public static String CURRENT_SOLVIRO_ORDER_NO = "";

    public static void init() {
        // A JVM system property named ksherboss.api.host overrides the host; without it
        // HOST_ONLINE is used.
        HOST = System.getProperty("ksherboss.api.host", HOST_ONLINE);
        // WebView.setWebContentsDebuggingEnabled exists only from KitKat; any throwable it raises
        // is printed so app startup continues.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                WebView.setWebContentsDebuggingEnabled(com.gardazo.ksherpospay.Constants.DEBUG);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    public static String getApiHost() {
        return HOST;
    }

    public static String URL_API_POS() {
        return HOST + "/WeixinPos/";
    }

    public static String URL_API_PAY() {
        return HOST + "/SolviroPay/";
    }

    public static String getFullUrl(String subUrl) {
        return HOST + subUrl;
    }

    /**
     * Always joins with '&', so the given URL must already carry a query string.
     */
    public static String urlContainsClientType(String url) {
        return url + "&clientType=from_android ";
    }

    /**
     * Example: "/WeixinPos/a" with language "ja" and cookie "abc" becomes
     * "/WeixinPos/a?lang=jp&webpy_session_id=abc"; a URL already containing "?" gets "&lang=..."
     * instead. With no stored cookie the session id is empty.
     */
    public static String urlWithLang(String url) {
        String lang = LocaleHelper.getLang(Application.getInstance()).toString();
        if (lang.equals("ja")) lang = "jp";
        String cookie = Pref.getString(Application.getInstance(), "cookies", "");

        String param = "";
        if (url.contains("?")) {
            param = "&lang=" + lang + "&webpy_session_id=" + cookie;
        } else {
            param = "?lang=" + lang + "&webpy_session_id=" + cookie;
        }
        return url + param;
    }

    /*******************************************BEGIN SHOP************************************************/
    public static final String WX_APP_ID = "WX_APP_ID_PLACEHOLDER";
    public static String URL_API_SHOP() {
        return "https://shop.shophost.example";
    }

    public static String getShopFullUrl(String path) {
        return urlWithLang(URL_API_SHOP() + path);
    }

    public static String getCookieUrl() {
        return getWebFullUrl("login_pos_forweb");
    }

    public static String getWebFullUrl(String subUrl) {
        return urlWithLang(HOST + "/WeixinPos/" + subUrl);
    }

    public static String URL_DEVICE_BIND() {
        // Decided by a substring test on HOST: the online host gets the production bind URL, and
        // any other host, including an overridden one, gets the dev bind URL.
        if (HOST.contains("api.mch.payhost.example")) {
            return "http://bd.weixin.payhost.example/WeixinPos/bind_qrcode_pos?deviceid=";
        } else {
            return "http://ht.devhost.example/front/WeixinPos/bind_qrcode_pos?deviceid=";
        }
    }

    /**
     * The session counts as expired when either the operator id or the stored login_data JSON is
     * empty.
     */
    public static boolean isSessionExpired() {
        if (TextUtils.isEmpty(LoginManager.getInstance().getOperatorId())) {
            return true;
        }
        String loginDataJson = Pref.getString(Application.getInstance(), "login_data", "");
        return TextUtils.isEmpty(loginDataJson);
    }

    /**
     * Resets every login-related preference to an empty or false value, then tears down the
     * LoginManager state.
     */
    public static void clearCache() {
        Pref.putLong(Application.getInstance(), "login_time", 0);
        Pref.putString(Application.getInstance(), "login_data", "");
        Pref.putBoolean(Application.getInstance(), "is_confirm", false);
        Pref.putString(Application.getInstance(), "pos_no", "");
        Pref.putString(Application.getInstance(), "one_qrcode", "");
        Pref.putString(Application.getInstance(), "cookies", "");
        Pref.putString(Application.getInstance(), "consumer_remark_enable", "");
        LoginManager.getInstance().destroy();
    }

    public static final String POS_NO_SPLIT = "|";

    /**
     * split takes a regex, so the bar is escaped. Example: "P01|abc" gives "P01". Input that is
     * null, empty or lacks the bar gives "".
     */
    public static String getPosNo(String posNoCombine) {
        if (!TextUtils.isEmpty(posNoCombine) && posNoCombine.contains(POS_NO_SPLIT)) {
            return posNoCombine.split("\\" + POS_NO_SPLIT)[0];
        } else {
            return "";
        }
    }

    public static String getNetworkErrorHtml() {
        // Only the Japanese locale gets its own error page; every other language shares the
        // default asset.
        if (LocaleHelper.getLang(Application.getInstance()) == LocaleHelper.Lang.JA) {
            return "file:///android_asset/networkerror_jp.html";
        } else {
            return "file:///android_asset/networkerror.html";
        }
    }

    /*******************************************END SHOP************************************************/

    public static boolean isJapan() {
        // Based on the merchant currency region from Language, not on the UI locale.
        return Language.getInstance().getRegion() == Language.Region.JPY;
    }

    public static final String SDCARD_DIR = "gardazo";

    /**
     * ARGB colour ints, all with full alpha (0xff).
     */
    public static final class Color {
        public static final int WECHAT = 0xff1EAA39;
        public static final int ALIPAY = 0xff1677FF;
        public static final int TRUEMONEY = 0xfffe9327;
        public static final int JKOPAY = 0xffe60911;
        public static final int PROMPTPAY = 0xff24649b;
        public static final int MAIN = 0xfff76270;
    }

    public static String TRANSACTION_VIEW_DATE = "";
}
