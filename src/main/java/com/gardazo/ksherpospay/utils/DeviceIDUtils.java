package com.gardazo.ksherpospay.utils;

import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.gardazo.ksherpospay.Application;

import java.util.UUID;

/**
 * The device serial number sent as device_id and shown on the bind screen. It must stay the same
 * for the life of the install, because the server binds the terminal to it.
 */
public class DeviceIDUtils {

    /**
     * Stored under this name once a serial has been made up for a device that reports none.
     */
    private static final String KEY_DEVICE_SN = "device_sn";

    private static String sSN;

    /**
     * The hardware serial when the system reports one; otherwise the stored serial, made the first
     * time from ANDROID_ID, or from a random UUID when that is missing too. Never null or empty.
     */
    public static synchronized String getSN() {
        if (!TextUtils.isEmpty(sSN)) {
            return sSN;
        }
        String sn = Build.SERIAL;
        if (TextUtils.isEmpty(sn) || Build.UNKNOWN.equalsIgnoreCase(sn)) {
            sn = Pref.getString(Application.getInstance(), KEY_DEVICE_SN, "");
            if (TextUtils.isEmpty(sn)) {
                sn = Settings.Secure.getString(Application.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
                if (TextUtils.isEmpty(sn)) {
                    sn = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                }
                sn = sn.toUpperCase();
                Pref.putString(Application.getInstance(), KEY_DEVICE_SN, sn);
            }
        }
        sSN = sn;
        return sSN;
    }
}
