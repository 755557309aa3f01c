package com.gardazo.ksherpospay.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.gardazo.ksherpospay.provider.loginhistory.LoginhistoryColumns;

/**
 * Database behind SolviroProvider. It holds the loginhistory table, one row per login.
 */
public class SolviroSQLiteOpenHelper extends SQLiteOpenHelper {

    private static final String DATABASE_FILE_NAME = "solviro.db";
    private static final int DATABASE_VERSION = 1;

    private static SolviroSQLiteOpenHelper sInstance;

    private static final String SQL_CREATE_TABLE_LOGINHISTORY = "CREATE TABLE IF NOT EXISTS "
            + LoginhistoryColumns.TABLE_NAME + " ( "
            + LoginhistoryColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + LoginhistoryColumns.USER_ID + " TEXT, "
            + LoginhistoryColumns.USERNAME + " TEXT, "
            + LoginhistoryColumns.PASSWORD + " TEXT, "
            + LoginhistoryColumns.USER_TYPE + " INTEGER, "
            + LoginhistoryColumns.LOGIN_TIME + " INTEGER, "
            + LoginhistoryColumns.CREATE_TIME + " INTEGER "
            + " );";

    /**
     * One helper per application, bound to the application context so it never holds a
     * component. A new application (as a test host makes for each run) gets its own helper.
     */
    public static synchronized SolviroSQLiteOpenHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new SolviroSQLiteOpenHelper(appContext);
        }
        return sInstance;
    }

    private final Context mContext;

    private SolviroSQLiteOpenHelper(Context context) {
        super(context, DATABASE_FILE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_TABLE_LOGINHISTORY);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
