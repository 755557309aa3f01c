package com.gardazo.ksherpospay.provider.base;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.gardazo.ksherpospay.log.Logger;

/**
 * Generic CRUD provider over one SQLiteOpenHelper. A subclass names its database through
 * createSqLiteOpenHelper and maps each uri to its table through getQueryParams; every change is
 * announced on the uri it was made through.
 */
public abstract class BaseContentProvider extends ContentProvider {

    private static final String TAG = BaseContentProvider.class.getSimpleName();

    protected SQLiteOpenHelper mSqLiteOpenHelper;

    /**
     * When true, every call is logged with its uri.
     */
    protected abstract boolean hasDebug();

    protected abstract SQLiteOpenHelper createSqLiteOpenHelper();

    /**
     * Resolves the uri to its table. The returned selection already contains the row id of an item
     * uri, and/or the caller's selection.
     */
    protected abstract QueryParams getQueryParams(Uri uri, String selection, String[] projection);

    /**
     * Where a uri points: table is written, tablesWithJoins is read, idColumn names the row id,
     * selection is the complete where clause and orderBy the default sort.
     */
    public static class QueryParams {
        public String table;
        public String tablesWithJoins;
        public String idColumn;
        public String selection;
        public String orderBy;
    }

    @Override
    public boolean onCreate() {
        mSqLiteOpenHelper = createSqLiteOpenHelper();
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (hasDebug()) Logger.d(TAG, "insert uri=" + uri + " values=" + values);
        String table = getQueryParams(uri, null, null).table;
        long rowId = mSqLiteOpenHelper.getWritableDatabase().insert(table, null, values);
        if (rowId == -1) {
            return null;
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, rowId);
    }

    /**
     * All rows go in one transaction; the change is announced once at the end.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        if (hasDebug()) Logger.d(TAG, "bulkInsert uri=" + uri + " count=" + values.length);
        String table = getQueryParams(uri, null, null).table;
        SQLiteDatabase db = mSqLiteOpenHelper.getWritableDatabase();
        int res = 0;
        db.beginTransaction();
        try {
            for (ContentValues v : values) {
                long id = db.insert(table, null, v);
                if (id != -1) {
                    res++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (res != 0) {
            notifyChange(uri);
        }
        return res;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (hasDebug()) Logger.d(TAG, "update uri=" + uri + " values=" + values + " selection=" + selection);
        QueryParams queryParams = getQueryParams(uri, selection, null);
        int res = mSqLiteOpenHelper.getWritableDatabase().update(queryParams.table, values, queryParams.selection, selectionArgs);
        if (res != 0) {
            notifyChange(uri);
        }
        return res;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (hasDebug()) Logger.d(TAG, "delete uri=" + uri + " selection=" + selection);
        QueryParams queryParams = getQueryParams(uri, selection, null);
        int res = mSqLiteOpenHelper.getWritableDatabase().delete(queryParams.table, queryParams.selection, selectionArgs);
        if (res != 0) {
            notifyChange(uri);
        }
        return res;
    }

    /**
     * Reads from tablesWithJoins; without a sortOrder the uri's default order applies.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (hasDebug()) Logger.d(TAG, "query uri=" + uri + " selection=" + selection + " sortOrder=" + sortOrder);
        QueryParams queryParams = getQueryParams(uri, selection, projection);
        Cursor res = mSqLiteOpenHelper.getReadableDatabase().query(queryParams.tablesWithJoins, projection,
                queryParams.selection, selectionArgs, null, null,
                sortOrder == null ? queryParams.orderBy : sortOrder);
        res.setNotificationUri(getContext().getContentResolver(), uri);
        return res;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
