/*
 * Serves as the app's process-wide entry point: onCreate stores the instance in a static field,
 * sets up the API host through Constants.init, then starts a background thread. That thread
 * configures logging, logs the app version and device serial, and checks Google Play services
 * availability. The readable result of that check is kept for getGoogleServiceMessage. Every base
 * context is wrapped by LocaleHelper so resources follow the stored language, and the locale is
 * reapplied after configuration changes. getMainActivity returns the live instance of one of two
 * MainActivity classes, chosen by DeviceInitResult.isNewUI().
 */
package com.gardazo.ksherpospay;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import com.blankj.utilcode.util.Utils;
import com.gardazo.ksherpospay.activity.base.LocaleHelper;
import com.gardazo.ksherpospay.coupon.activity.MainActivity;
import com.gardazo.ksherpospay.log.LogUtil;
import com.gardazo.ksherpospay.log.Logger;
import com.gardazo.ksherpospay.network.entity.DeviceInitResult;
import com.gardazo.ksherpospay.utils.DeviceIDUtils;
import com.gardazo.ksherpospay.utils.VersionUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;

public class Application extends android.app.Application {
    private static final String TAG = "Application";
    /**
     * Holds null until onCreate runs; static getters in other classes, such as
     * Constants.urlWithLang, read it through getInstance.
     */
    private static Application sInstance;


    public static Application getInstance() {
        return sInstance;
    }

    /**
     * The two UI generations each keep their own MainActivity singleton, so callers must go
     * through this switch rather than either class directly.
     */
    public static Activity getMainActivity() {
        if (DeviceInitResult.isNewUI()) {
            return MainActivity.getInstance();
        } else {
            return com.gardazo.ksherpospay.activity.MainActivity.getInstance();
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before any other setup so later code that calls getInstance during startup sees
        // a non-null value.
        sInstance = this;
        Constants.init();
        init();
    }

    /**
     * Written by the background thread started in init, so it reads as the empty string until
     * checkGoogleService has finished.
     */
    private String googleServiceMessage = "";

    private void checkGoogleService() {
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        switch (result) {
            case ConnectionResult.SUCCESS:
                // Firebase Messaging auto-init is switched on only when Play services report
                // SUCCESS; every other result leaves it unchanged.
                FirebaseMessaging.getInstance().setAutoInitEnabled(true);
                googleServiceMessage = "check google service success";
                break;
            case ConnectionResult.SERVICE_MISSING:
                googleServiceMessage = "google service missing";
                break;
            case ConnectionResult.SERVICE_UPDATING:
                googleServiceMessage = "google service updating";
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                googleServiceMessage = "google service version too old";
                break;
            case ConnectionResult.SERVICE_DISABLED:
                googleServiceMessage = "google service disabled";
                break;
            case ConnectionResult.SERVICE_INVALID:
                googleServiceMessage = "google service invalid";
                break;
            default:
                googleServiceMessage = "check google service fail: result = " + result;
        }
        Logger.d(TAG, googleServiceMessage);
    }

    public String getGoogleServiceMessage() {
        return googleServiceMessage;
    }

    private void init() {
        Utils.init(this);
        // Runs off the main thread so the serial lookup and the Play services check do not delay
        // onCreate.
        new Thread() {
            @Override
            public void run() {
                LogUtil.setFileLogDirName("logs");
                // File logging is disabled, though the directory name and the seven-day retention
                // are still set for when it is turned on.
                LogUtil.setUseFileLog(false);
                LogUtil.setMaxKeepLogDateCount(7);
                Logger.d(TAG, "App onCreate(), version = V" + VersionUtils.getVersionName(Application.this));
                Logger.d(TAG, "sn = " + DeviceIDUtils.getSN());
                checkGoogleService();
            }
        }.start();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The returned context is discarded; the call is made for its side effect of reapplying
        // the stored language after the system configuration changes.
        LocaleHelper.onAttach(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the context before the framework attaches it, so every resource lookup made
        // through this Application uses the chosen locale.
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

}
