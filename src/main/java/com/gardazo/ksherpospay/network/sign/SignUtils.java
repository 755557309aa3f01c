package com.gardazo.ksherpospay.network.sign;

import android.text.TextUtils;

import com.gardazo.ksherpospay.network.entity.LoginResult;
import com.gardazo.ksherpospay.utils.LoginManager;

import org.json.JSONObject;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Nonces for requests and the check of signed server replies.
 * <p>
 * A reply is {"code":..,"msg":..,"sign":"..","data":{..}}. Its sign is the lowercase hex MD5 of
 * the "data" pairs sorted by key, skipping null and empty values, each as key=value with the value
 * read by optString (nested objects and arrays as their JSON text), joined with "&", followed by
 * "&key=" and the merchant key: data {"b":"2","a":"1"} with key K signs "a=1&b=2&key=K", and an
 * empty data signs "key=K". The key is the one of the stored login; before there is one, the
 * login reply's own data.key.
 */
public class SignUtils {

    public enum Result {
        SUCCESS, SIGN_ERROR, JSON_ERROR, SESSION_EXPIRED
    }

    private static final String RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final int RANDOM_LENGTH = 32;
    private static final SecureRandom sRandom = new SecureRandom();

    /**
     * 32 random letters and digits, a fresh nonce_str for each request.
     */
    public static String randomStr() {
        StringBuilder sb = new StringBuilder(RANDOM_LENGTH);
        for (int i = 0; i < RANDOM_LENGTH; i++) {
            sb.append(RANDOM_CHARS.charAt(sRandom.nextInt(RANDOM_CHARS.length())));
        }
        return sb.toString();
    }

    /**
     * Order of checks: not a JSON object gives JSON_ERROR; status_code "SESSION_EXPIRED" gives
     * SESSION_EXPIRED whatever the sign; a missing or wrong sign gives SIGN_ERROR.
     */
    public static Result checkResponseData(String body) {
        JSONObject json;
        try {
            json = new JSONObject(body);
        } catch (Throwable e) {
            return Result.JSON_ERROR;
        }

        if ("SESSION_EXPIRED".equals(json.optString("status_code"))) {
            return Result.SESSION_EXPIRED;
        }

        String sign = json.optString("sign");
        if (TextUtils.isEmpty(sign)) {
            return Result.SIGN_ERROR;
        }

        JSONObject data = json.optJSONObject("data");
        String expected = md5(getSignText(data, getKey(data)));
        return sign.equalsIgnoreCase(expected) ? Result.SUCCESS : Result.SIGN_ERROR;
    }

    /**
     * The stored login's key when there is one, else data's own "key", else "".
     */
    private static String getKey(JSONObject data) {
        LoginResult loginResult = LoginManager.getInstance().getLoginResult();
        if (loginResult != null && !TextUtils.isEmpty(loginResult.key)) {
            return loginResult.key;
        }
        if (data != null) {
            return data.optString("key");
        }
        return "";
    }

    /**
     * The text that is hashed, e.g. "a=1&b=2&key=K".
     */
    private static String getSignText(JSONObject data, String key) {
        StringBuilder sb = new StringBuilder();
        if (data != null) {
            List<String> names = new ArrayList<>();
            Iterator<String> keys = data.keys();
            while (keys.hasNext()) {
                names.add(keys.next());
            }
            Collections.sort(names);
            for (String name : names) {
                if (data.isNull(name)) {
                    continue;
                }
                String value = data.optString(name);
                if (TextUtils.isEmpty(value)) {
                    continue;
                }
                sb.append(name).append("=").append(value).append("&");
            }
        }
        sb.append("key=").append(key);
        return sb.toString();
    }

    /**
     * Lowercase hex MD5 of the UTF-8 bytes of text; "" if the digest is not available.
     */
    public static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
