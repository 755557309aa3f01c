package com.gardazo.ksherpospay.log;

import android.util.Log;

/**
 * Debug log entry point for the app. Every line goes to logcat, and to the day's log file as well
 * when LogUtil has file logging switched on.
 */
public class Logger {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
        LogUtil.writeFile(tag, msg);
    }
}
