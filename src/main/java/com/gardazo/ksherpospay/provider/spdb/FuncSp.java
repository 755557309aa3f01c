package com.gardazo.ksherpospay.provider.spdb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gardazo.ksherpospay.log.Logger;

import java.io.File;

/**
 * The settings store behind Pref: every value is kept as text in the "sharedpref" table of
 * SPDBHelper, the same table SharedPrefProvider offers to other components. Numbers and booleans
 * are written with String.valueOf and parsed back; an absent key or a value that does not parse
 * gives the caller's default.
 *
 * The database is used directly, not through SharedPrefProvider: Pref is already read from
 * Application.attachBaseContext (the language), before the app's ContentProviders are installed,
 * and in this process the provider would only hand the calls on to the same database.
 */
public class FuncSp {

    private static final String TAG = "FuncSp";

    private static SPDBHelper sHelper;
    private static File sDatabaseFile;

    /**
     * One helper per database file. Before the Application exists the context has no application
     * context yet, so the given context is used.
     */
    private static SQLiteDatabase getDatabase(Context context) {
        File file = context.getDatabasePath(SPDBHelper.DATABASE_NAME);
        if (sHelper == null || !file.equals(sDatabaseFile)) {
            Context appContext = context.getApplicationContext();
            sHelper = new SPDBHelper(appContext != null ? appContext : context);
            sDatabaseFile = file;
        }
        return sHelper.getWritableDatabase();
    }

    /**
     * Null when the key is absent or the database cannot be read (a test host, for one, opens no
     * database while the Application is still being attached).
     */
    private static synchronized String getValue(Context context, String key) {
        Cursor cursor = null;
        try {
            cursor = getDatabase(context).query(SPDBHelper.TABLE_NAME, new String[]{SPDBHelper.COLUMN_VALUE},
                    SPDBHelper.COLUMN_NAME + "=?", new String[]{key}, null, null, null);
            if (cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Throwable e) {
            Logger.d(TAG, "read " + key + " failed: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * The table keeps one row per name, so the insert replaces the row the key already has.
     */
    private static synchronized void setValue(Context context, String key, String value) {
        try {
            ContentValues values = new ContentValues();
            values.put(SPDBHelper.COLUMN_NAME, key);
            values.put(SPDBHelper.COLUMN_VALUE, value);
            getDatabase(context).insert(SPDBHelper.TABLE_NAME, null, values);
        } catch (Throwable e) {
            Logger.d(TAG, "write " + key + " failed: " + e);
        }
    }

    public static String getFuncSpStr(Context context, String key, String def) {
        String value = getValue(context, key);
        return value != null ? value : def;
    }

    public static void setFuncSpStr(Context context, String key, String value) {
        setValue(context, key, value);
    }

    public static int getFuncSpInt(Context context, String key, int def) {
        String value = getValue(context, key);
        try {
            return value != null ? Integer.parseInt(value) : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static void setFuncSpInt(Context context, String key, int value) {
        setValue(context, key, String.valueOf(value));
    }

    public static long getFuncSpLong(Context context, String key, long def) {
        String value = getValue(context, key);
        try {
            return value != null ? Long.parseLong(value) : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static void setFuncSpLong(Context context, String key, long value) {
        setValue(context, key, String.valueOf(value));
    }

    public static double getFuncSpDouble(Context context, String key, double def) {
        String value = getValue(context, key);
        try {
            return value != null ? Double.parseDouble(value) : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static void setFuncSpDouble(Context context, String key, double value) {
        setValue(context, key, String.valueOf(value));
    }

    /**
     * "true" and "false" (any case) are booleans, and so are the switch strings "1" and "0" that
     * setting screens store as they come from the server; anything else gives def.
     */
    public static boolean getFuncSpBoolean(Context context, String key, boolean def) {
        String value = getValue(context, key);
        if ("true".equalsIgnoreCase(value) || "1".equals(value)) {
            return true;
        } else if ("false".equalsIgnoreCase(value) || "0".equals(value)) {
            return false;
        }
        return def;
    }

    public static void setFuncSpBoolean(Context context, String key, boolean value) {
        setValue(context, key, String.valueOf(value));
    }

    /**
     * True only when the key holds the boolean true; absent keys read as false.
     */
    public static boolean testFuncSpValue(Context context, String key) {
        return getFuncSpBoolean(context, key, false);
    }
}
