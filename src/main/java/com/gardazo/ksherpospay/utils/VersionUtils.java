/*
 * Reports the app's version name and code from the installed package's PackageInfo. It falls back
 * to the BuildConfig constants when the lookup fails, the name is empty or the code is not
 * positive. Both getters share getPackageInfo, which catches any Throwable, prints it and returns
 * null.
 */
package com.gardazo.ksherpospay.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.solviro.ksherboss.BuildConfig;

/**
 * App version as the installed package reports it, falling back to the BuildConfig values when
 * the package manager has none.
 */
public class VersionUtils {

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        if (info != null && !TextUtils.isEmpty(info.versionName)) {
            return info.versionName;
        }
        return BuildConfig.VERSION_NAME;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // A code of 0 or less counts as missing, so the build's own code is returned instead.
        if (info != null && info.versionCode > 0) {
            return info.versionCode;
        }
        return BuildConfig.VERSION_CODE;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }
}
