package com.gardazo.ksherpospay.provider.spdb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database of the settings store: table "sharedpref" keeps one row per setting name, its value as
 * text. FuncSp and SharedPrefProvider both work on it.
 */
public class SPDBHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "sharedpref.db";
    private static final int DATABASE_VERSION = 1;

    public static final String TABLE_NAME = "sharedpref";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_VALUE = "value";

    /**
     * A name appears once; writing it again replaces the old row.
     */
    private static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ( "
            + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_NAME + " TEXT NOT NULL UNIQUE ON CONFLICT REPLACE, "
            + COLUMN_VALUE + " TEXT );";

    public SPDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
