/*
 * Exposes one SQLite table, loginhistory, through a ContentProvider. Each URI names either the
 * whole table or one row by numeric id. getQueryParams turns the URI into a table, id column,
 * order and selection, which BaseContentProvider uses for the insert, query, update and delete
 * calls these overrides pass through. The database comes from the helper returned by
 * SolviroSQLiteOpenHelper.getInstance.
 */
package com.gardazo.ksherpospay.provider;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.gardazo.ksherpospay.provider.base.BaseContentProvider;
import com.gardazo.ksherpospay.provider.loginhistory.LoginhistoryColumns;

/**
 * 内容提供者
 */
public class SolviroProvider extends BaseContentProvider {

        private static final String TAG = SolviroProvider.class.getSimpleName();
        /**
         * Returned by hasDebug, so the base class always sees debugging off.
         */
        private static final boolean DEBUG = false;

        public static final String AUTHORITY = "com.solviro.ksherboss.provider";
        public static final String CONTENT_URI_BASE = "content://" + AUTHORITY;

        private static final int URI_TYPE_LOGINHISTORY = 0;
        private static final int URI_TYPE_LOGINHISTORY_ID = 1;

        /**
         * URIs that were never registered match as NO_MATCH, which getType and getQueryParams both
         * treat as unsupported.
         */
        private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

        private static final String TYPE_CURSOR_ITEM = "vnd.android.cursor.item/";
        private static final String TYPE_CURSOR_DIR = "vnd.android.cursor.dir/";

        static {
                // The bare table path maps to the whole table; the "/#" pattern matches only
                // numeric segments, so "loginhistory/7" is a single row and "loginhistory/abc"
                // matches nothing.
                URI_MATCHER.addURI(AUTHORITY, LoginhistoryColumns.TABLE_NAME, URI_TYPE_LOGINHISTORY);
                URI_MATCHER.addURI(AUTHORITY, LoginhistoryColumns.TABLE_NAME + "/#", URI_TYPE_LOGINHISTORY_ID);
        }


        @Override
        protected boolean hasDebug() {
                return DEBUG;
        }

        @Override
        public String getType(Uri uri) {
                switch (URI_MATCHER.match(uri)) {
                        case URI_TYPE_LOGINHISTORY:
                                return TYPE_CURSOR_DIR + LoginhistoryColumns.TABLE_NAME;
                        case URI_TYPE_LOGINHISTORY_ID:
                                return TYPE_CURSOR_ITEM + LoginhistoryColumns.TABLE_NAME;
                }
                return null;
        }

        @Override
        protected SQLiteOpenHelper createSqLiteOpenHelper() {
                return SolviroSQLiteOpenHelper.getInstance(getContext());
        }

        @Override
        protected QueryParams getQueryParams(Uri uri, String selection, String[] projection) {
                QueryParams res = new QueryParams();
                String id = null;
                int matchedId = URI_MATCHER.match(uri);
                switch (matchedId) {
                        case URI_TYPE_LOGINHISTORY:
                        case URI_TYPE_LOGINHISTORY_ID:
                                res.table = LoginhistoryColumns.TABLE_NAME;
                                res.idColumn = LoginhistoryColumns._ID;
                                res.tablesWithJoins = LoginhistoryColumns.TABLE_NAME;
                                res.orderBy = LoginhistoryColumns.DEFAULT_ORDER;
                                break;
                        default:
                                // Any other URI fails loudly, so no operation reaches an unknown
                                // table.
                                throw new IllegalArgumentException("The uri '" + uri + "' is not supported by this ContentProvider");
                }

                // Only the row URI sets id, so the whole-table case falls through with id still
                // null.
                switch (matchedId) {
                        case URI_TYPE_LOGINHISTORY_ID:
                                // The "/#" pattern guarantees this last segment is all digits
                                // before it is joined into the SQL text.
                                id = uri.getLastPathSegment();
                }
                if (null != id) {
                        if (null != selection) {
                                res.selection =  res.table + "." + res.idColumn + "=" + id + " and (" + selection + ")";
                        } else {
                                res.selection = res.table + "." + res.idColumn + "=" + id;
                        }
                } else {
                        // For the whole table, the caller's selection is used unchanged, including
                        // null for every row.
                        res.selection = selection;
                }
                return res;
        }

        @Override
        public Uri insert(Uri uri, ContentValues contentValues) {
                return super.insert(uri, contentValues);
        }

        @Override
        public int bulkInsert(Uri uri, ContentValues[] values) {
                return super.bulkInsert(uri, values);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
                return super.update(uri, values, selection, selectionArgs);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
                return super.delete(uri, selection, selectionArgs);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
}
