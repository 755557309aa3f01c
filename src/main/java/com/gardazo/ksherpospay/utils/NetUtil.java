/*
 * Reads the system's active network on every call and keeps no state, so the methods can be called
 * in any order. isConnected and getNetType both go through getActiveNetworkInfo and treat a
 * missing network and one that is present but not connected the same way. getNetType turns the
 * network's type, and for mobile its subtype, into an int code, and getNetTypeString turns that
 * code into a short name.
 */
package com.gardazo.ksherpospay.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Connection state from ConnectivityManager. getNetType sorts the active network into one of the
 * NET_TYPE values, and getNetTypeString gives the name the pay calls send as "attach".
 */
public class NetUtil {

    /**
     * These codes are what getNetType returns and what getNetTypeString takes; getNetTypeString
     * maps 0 and any value outside 1 to 7 to "NONE".
     */
    public static final int NET_TYPE_NONE = 0;
    public static final int NET_TYPE_WIFI = 1;
    public static final int NET_TYPE_2G = 2;
    public static final int NET_TYPE_3G = 3;
    public static final int NET_TYPE_4G = 4;
    public static final int NET_TYPE_MOBILE = 5;
    public static final int NET_TYPE_ETHERNET = 6;
    public static final int NET_TYPE_OTHER = 7;

    public static boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // A network that exists but is still connecting counts as not connected, so this gives
        // false until traffic can flow.
        return info != null && info.isConnected();
    }

    /**
     * NET_TYPE_NONE when nothing is connected. A mobile network is graded by its subtype; a
     * subtype that fits no generation gives NET_TYPE_MOBILE.
     */
    public static int getNetType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // This is the same test as in isConnected, so NET_TYPE_NONE comes back exactly when
        // isConnected would be false.
        if (info == null || !info.isConnected()) {
            return NET_TYPE_NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NET_TYPE_WIFI;
            case ConnectivityManager.TYPE_ETHERNET:
                return NET_TYPE_ETHERNET;
            case ConnectivityManager.TYPE_MOBILE:
                // Only LTE counts as 4G; a subtype not listed here, including
                // NETWORK_TYPE_UNKNOWN, falls to the default and gives NET_TYPE_MOBILE.
                switch (info.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        return NET_TYPE_2G;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        return NET_TYPE_3G;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return NET_TYPE_4G;
                    default:
                        return NET_TYPE_MOBILE;
                }
            // Any other connected type, such as Bluetooth tethering, ends up here.
            default:
                return NET_TYPE_OTHER;
        }
    }

    /**
     * For example NET_TYPE_WIFI gives "WIFI" and NET_TYPE_4G gives "4G".
     */
    public static String getNetTypeString(int netType) {
        switch (netType) {
            case NET_TYPE_WIFI:
                return "WIFI";
            case NET_TYPE_2G:
                return "2G";
            case NET_TYPE_3G:
                return "3G";
            case NET_TYPE_4G:
                return "4G";
            case NET_TYPE_MOBILE:
                return "MOBILE";
            case NET_TYPE_ETHERNET:
                return "ETHERNET";
            case NET_TYPE_OTHER:
                return "OTHER";
            // Both NET_TYPE_NONE and any code that is not one of the constants above end here.
            default:
                return "NONE";
        }
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // When the service is missing, the result is null, and the callers read that as no
        // network.
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
}
