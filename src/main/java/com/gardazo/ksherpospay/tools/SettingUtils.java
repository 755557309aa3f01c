package com.gardazo.ksherpospay.tools;

import android.content.Context;
import android.text.TextUtils;

import com.gardazo.ksherpospay.log.Logger;
import com.gardazo.ksherpospay.network.NetworkAPI;
import com.gardazo.ksherpospay.network.entity.ApiResult;
import com.gardazo.ksherpospay.utils.LoginManager;
import com.gardazo.ksherpospay.utils.Pref;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reads and writes settings kept on the server for the logged-in merchant. A setting belongs to an
 * objectId: "0" is merchant-wide (set by a manager), an operator id is that operator's own. Every
 * reply goes to all registered callbacks, on the OkHttp worker thread.
 */
public class SettingUtils {

    private static final String TAG = "SettingUtils";

    /**
     * objectId of the merchant-wide settings.
     */
    private static final String OBJECT_MERCHANT = "0";

    /**
     * Separates the objectId from the keys in the path a get reports back: "0/pos_no".
     */
    private static final String PATH_SPLIT = "/";

    private static final String KEY_SPLIT = ",";

    /**
     * Receipt switches are kept in Pref as booleans; every other setting as the server's string.
     */
    private static final String[] RECEIPT_KEYS = {Pref.KEY_RECEIPT_COPY, Pref.KEY_RECEIPT_COPY_ORDER,
            Pref.KEY_RECEIPT_SIGNATURE, Pref.KEY_RECEIPT_ANY_CASHIER_PRINT_ALL};

    /**
     * The receipt switches an operator may also set for himself (under his operator id), unless a
     * manager turned them on for everyone.
     */
    private static final String[] RECEIPT_OPERATOR_KEYS = {Pref.KEY_RECEIPT_COPY, Pref.KEY_RECEIPT_COPY_ORDER};

    /**
     * The merchant-wide switches that shape what this login may do (read through LoginManager).
     */
    private static final String[] MY_KEYS = {Pref.KEY_ONE_QRCODE, Pref.KEY_POS_NO, Pref.KEY_CONSUMER_REMARK,
            Pref.KEY_PRE_AUTH_CASHIER_ENABLE};

    /**
     * Set once a manager has turned the switch on merchant-wide; an operator then cannot change it.
     * Callers clear both before asking again.
     */
    public boolean mReceiptCopyManagerHasSetEnable = false;
    public boolean mReceiptCopyOrderManagerHasSetEnable = false;

    private final List<SettingCallback> mCallbacks = new CopyOnWriteArrayList<>();

    private static class Holder {
        private static SettingUtils instance = new SettingUtils();
    }

    private SettingUtils() {
    }

    public static SettingUtils getInstance() {
        return Holder.instance;
    }

    public static class Config {
        public String key;
        public String value;
    }

    /**
     * For a get, the first argument is the path "objectId/keys" (keys comma-joined as asked); for a
     * put, it is the key that was written.
     */
    public interface SettingCallback {
        void onGetSuccess(String key, List<Config> configs);

        void onGetFail(String key, String message);

        void onPutSuccess(String key);

        void onPutFail(String key, String message);
    }

    public void registerSettingCallback(SettingCallback callback) {
        if (callback != null && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void unregisterSettingCallback(SettingCallback callback) {
        mCallbacks.remove(callback);
    }

    /**
     * Asks for the comma-joined keys of objectId. Keys the server has no value for are missing
     * from the configs.
     */
    public void get(Context context, String objectId, String keys) {
        get(objectId, keys, null);
    }

    /**
     * Follows a get: runs with the configs of a successful reply, after the callbacks had them.
     */
    private interface NextStep {
        void onConfigs(List<Config> configs);
    }

    private void get(String objectId, String keys, final NextStep next) {
        final String path = objectId + PATH_SPLIT + keys;
        NetworkAPI.getInstance().getSetting(LoginManager.getInstance().getMerchId(), objectId, keys,
                new NetworkAPI.NetworkCallback() {
                    @Override
                    public void onSuccess(int code, String bodyContent) {
                        ApiResult result = new ApiResult(bodyContent);
                        if (!result.isSuccess()) {
                            onError(code, result.message);
                            return;
                        }
                        List<Config> configs = new ArrayList<>();
                        JSONObject data = result.data;
                        if (data != null) {
                            Iterator<String> names = data.keys();
                            while (names.hasNext()) {
                                Config config = new Config();
                                config.key = names.next();
                                config.value = data.optString(config.key);
                                configs.add(config);
                            }
                        }
                        for (SettingCallback callback : mCallbacks) {
                            callback.onGetSuccess(path, configs);
                        }
                        if (next != null) {
                            next.onConfigs(configs);
                        }
                    }

                    @Override
                    public void onError(int code, String errorContent) {
                        Logger.d(TAG, "get " + path + " fail: " + errorContent);
                        for (SettingCallback callback : mCallbacks) {
                            callback.onGetFail(path, errorContent);
                        }
                    }
                });
    }

    public void put(Context context, String objectId, final String key, String value) {
        NetworkAPI.getInstance().putSetting(LoginManager.getInstance().getMerchId(), objectId, key, value,
                new NetworkAPI.NetworkCallback() {
                    @Override
                    public void onSuccess(int code, String bodyContent) {
                        ApiResult result = new ApiResult(bodyContent);
                        if (!result.isSuccess()) {
                            onError(code, result.message);
                            return;
                        }
                        for (SettingCallback callback : mCallbacks) {
                            callback.onPutSuccess(key);
                        }
                    }

                    @Override
                    public void onError(int code, String errorContent) {
                        Logger.d(TAG, "put " + key + " fail: " + errorContent);
                        for (SettingCallback callback : mCallbacks) {
                            callback.onPutFail(key, errorContent);
                        }
                    }
                });
    }

    /**
     * Merchant-wide receipt switches; for an operator then also his own value of each copy switch
     * that the manager has not turned on. Asking in this order keeps a manager's "on" from being
     * overwritten by any callback that stores every config it gets. The replies reach updatePref
     * through the registered callbacks.
     */
    public void updateReceiptSetting(Context context) {
        NextStep operatorStep = null;
        if (!LoginManager.getInstance().isManager()) {
            operatorStep = new NextStep() {
                @Override
                public void onConfigs(List<Config> configs) {
                    List<String> keys = new ArrayList<>(Arrays.asList(RECEIPT_OPERATOR_KEYS));
                    for (Config config : configs) {
                        if (Pref.STATE_ENABLE.equals(config.value)) {
                            keys.remove(config.key);
                        }
                    }
                    if (!keys.isEmpty()) {
                        get(LoginManager.getInstance().getOperatorId(), TextUtils.join(KEY_SPLIT, keys), null);
                    }
                }
            };
        }
        get(OBJECT_MERCHANT, TextUtils.join(KEY_SPLIT, RECEIPT_KEYS), operatorStep);
    }

    public void updateMySetting(Context context) {
        get(OBJECT_MERCHANT, TextUtils.join(KEY_SPLIT, MY_KEYS), null);
    }

    /**
     * Stores the configs of one get reply; key is the path that reply came with. Receipt switches
     * ("1" = on) go in as booleans, every other setting as its string. A copy switch turned on
     * merchant-wide marks it as set by the manager, which locks it for an operator.
     */
    public void updatePref(Context context, List<Config> configs, boolean isManager, String key) {
        boolean merchantWide = key.startsWith(OBJECT_MERCHANT + PATH_SPLIT);
        for (Config config : configs) {
            if (Arrays.asList(RECEIPT_KEYS).contains(config.key)) {
                boolean enable = Pref.STATE_ENABLE.equals(config.value);
                Pref.putBoolean(context, config.key, enable);
                if (merchantWide && enable && !isManager) {
                    if (Pref.KEY_RECEIPT_COPY.equals(config.key)) {
                        mReceiptCopyManagerHasSetEnable = true;
                    } else if (Pref.KEY_RECEIPT_COPY_ORDER.equals(config.key)) {
                        mReceiptCopyOrderManagerHasSetEnable = true;
                    }
                }
            } else {
                Pref.putString(context, config.key, config.value);
            }
        }
    }
}
