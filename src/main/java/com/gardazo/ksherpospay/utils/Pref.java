/*
 * Names the keys of the app's stored settings and forwards typed reads and writes to FuncSp, so
 * callers never touch that store directly. Each accessor takes a Context and a key, and each read
 * also takes the default to fall back on. Several on/off switches are kept as strings compared
 * with "1", matching STATE_ENABLE and STATE_DISABLE. Others are booleans whose defaults are named
 * by the DEFAULT_ constants.
 */
package com.gardazo.ksherpospay.utils;

import android.content.Context;

import com.gardazo.ksherpospay.provider.spdb.FuncSp;

public final class Pref {

    public static final String KEY_COOKIES = "cookies";
    /**
     * Read by LoginManager.getOperatorMobile, which returns it with an empty-string default.
     */
    public static final String KEY_LAST_ACCOUNT = "last_account";
    /**
     * Holds the whole login payload as one string; LoginManager.init builds its LoginResult from
     * it.
     */
    public static final String KEY_LOGIN_DATA = "login_data";
    public static final String KEY_IS_CONFIRM = "is_confirm";
    /**
     * The stored key string differs from the constant's name, so code must use the constant, not a
     * guessed key.
     */
    public static final String KEY_REFUND_NEXT_DAY = "solviroBoss_RefundSetting";
    public static final String KEY_CLOCK_ID = "clock_id";
    public static final String KEY_DEVICE_INIT_DATA = "device_init_data";
    /**
     * Stored as a string: LoginManager treats only "1" as on, with "0" as the default, and also
     * requires quick-pay from DeviceInitResult.
     */
    public static final String KEY_ONE_QRCODE = "one_qrcode";
    public static final String KEY_POS_NO = "pos_no";
    public static final String KEY_LANGUAGE = "language";
    public static final String KEY_SHOW_ADD_FRINEND = "show_add_friend";
    public static final String KEY_LOGIN_TIME = "login_time";
    public static final String KEY_RATE = "rate";
    public static final String KEY_PUSH_ID = "google_push_id";
    public static final String KEY_REFUND_TODAY = "refund_today_enable";
    public static final String KEY_REFUND_OTHER_CASHIER = "refund_other_cashier_enable";
    /**
     * A string flag: only "1" lets non-manager operators use Alipay pre-authorization in
     * LoginManager.isAlipayPreauthEnable.
     */
    public static final String KEY_PRE_AUTH_CASHIER_ENABLE = "pre_auth_cashier_enable";
    public static final String KEY_CONSUMER_REMARK = "consumer_remark_enable";
    /**
     * Values for the string-typed switches; LoginManager counts only "1" as on, so any other
     * stored text reads as off.
     */
    public static final String STATE_ENABLE = "1";
    public static final String STATE_DISABLE = "0";
    public static final String KEY_MESSAGE_VOICE = "message_voice";
    public static final String KEY_MESSAGE_VIBRATE = "message_vibrate";
    public static final String KEY_MESSAGE_ALERT_SOUND = "message_alert_sound";

    public static final String KEY_RECEIPT_COPY = "receipt_copy";//打印小票 打印几联几联打印
    public static final String KEY_RECEIPT_COPY_ORDER = "receipt_copy_order";//集中打印
    public static final String KEY_RECEIPT_SIGNATURE = "receipt_signature";//打印签名
    public static final String KEY_RECEIPT_ANY_CASHIER_PRINT_ALL = "receipt_any_cashier_print_all";//任意收银台打印所有小票

    public static final String KEY_OPEN_VOICE_PROMPT = "open_voice_prompt";//是否启用机器说话功能

    /**
     * Fallbacks paired by name with the KEY_RECEIPT_, KEY_MESSAGE_ and KEY_OPEN_VOICE_PROMPT keys,
     * for use as the default in getBoolean.
     */
    public static final boolean DEFAULT_RECEIPT_COPY = false;
    public static final boolean DEFAULT_RECEIPT_COPY_ORDER = false;
    public static final boolean DEFAULT_RECEIPT_SIGNATURE = false;
    public static final boolean DEFAULT_RECEIPT_ANY_CASHIER_PRINT_ALL = false;
    public static final boolean DEFAULT_MESSAGE_VOICE = true;
    public static final boolean DEFAULT_MESSAGE_VIBRATE = false;
    public static final boolean DEFAULT_MESSAGE_ALERT_SOUND = true;
    public static final boolean DEFAULT_OPEN_VOICE_PROMPT = true;

    public static String getString(Context context, String key, String defStr) {
        return FuncSp.getFuncSpStr(context, key, defStr);
    }

    public static void putString(Context context, String key, String value) {
        FuncSp.setFuncSpStr(context, key, value);

    }

    public static int getInt(Context context, String key, int defInt) {
        return FuncSp.getFuncSpInt(context, key, defInt);
    }

    public static void putInt(Context context, String key, int value) {
        FuncSp.setFuncSpInt(context, key, value);

    }

    public static boolean getBoolean(Context context, String key, boolean defbool) {
        return FuncSp.getFuncSpBoolean(context, key, defbool);
    }

    /**
     * Unlike getBoolean it takes no default; the result comes entirely from
     * FuncSp.testFuncSpValue.
     */
    public static boolean getBooleanSP(Context context,String key){
        return FuncSp.testFuncSpValue(context,key);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        FuncSp.setFuncSpBoolean(context, key, value);

    }

    public static long getLong(Context context, String key, long defLong) {
        return FuncSp.getFuncSpLong(context, key, defLong);
    }

    public static void putLong(Context context, String key, long value) {
        FuncSp.setFuncSpLong(context, key, value);

    }

    public static double getDouble(Context context, String key, double defDouble) {
        return FuncSp.getFuncSpDouble(context, key, defDouble);
    }

    public static void putDouble(Context context, String key, double value) {
        FuncSp.setFuncSpDouble(context, key, value);

    }


}
