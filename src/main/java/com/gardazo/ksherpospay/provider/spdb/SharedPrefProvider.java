/*
 * Stores key data as rows of a single "sharedpref" table in the SPDBHelper database, through a
 * ContentProvider. The URI is never used to choose a table, and no per-row URIs are built. Insert,
 * query and update each recreate the helper if it is missing. They return null or -1 when the
 * database cannot be opened; delete does nothing.
 */
package com.gardazo.ksherpospay.provider.spdb;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class SharedPrefProvider extends ContentProvider {
	public static final String AUTHORITY = "com.solviro.ksherboss.provider.sharedprefprovider";
	public static final Uri URI = Uri.parse("content://" + AUTHORITY + "/sharedpref");
	private SPDBHelper mDbHelper;
	@Override
	public boolean onCreate() {
		mDbHelper = new SPDBHelper(getContext());
		// Always true, because the helper was just constructed.
		return (mDbHelper != null);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db;
		try {
			if (mDbHelper == null) {
				mDbHelper = new SPDBHelper(getContext());
			}  
	        db = mDbHelper.getWritableDatabase();
		} catch (Throwable e) {
			return null;
		}
		if (null == db) {
			return null;
		}
		long id = db.insert("sharedpref", null, values);
		// SQLiteDatabase.insert returns -1 on failure, which becomes an exception here; on success
		// the caller gets back the same URI, not a row URI.
		if (id <= -1) {
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		return uri;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		try {
			if (mDbHelper == null) {
				mDbHelper = new SPDBHelper(getContext());
			}
			SQLiteDatabase db = mDbHelper.getReadableDatabase();
			if (null == db) {
				return null;
			}
			// The projection argument is not passed on; null columns return every column, with no
			// grouping.
			return db.query("sharedpref", null, selection, selectionArgs, null, null,
					sortOrder);
		} catch (Throwable e) {
			return null;
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db;
		try {
			if (mDbHelper == null) {
				mDbHelper = new SPDBHelper(getContext());
			}
			db = mDbHelper.getWritableDatabase();
			if (null == db) {
				return -1;
			}
		} catch (Throwable e) {
			return -1;
		}
		// Runs outside the try block, so errors from the update itself reach the caller; the
		// result is the number of rows changed.
		return db.update("sharedpref", values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Nothing is deleted, and the result always reports zero rows.
		return 0;
	}

}
