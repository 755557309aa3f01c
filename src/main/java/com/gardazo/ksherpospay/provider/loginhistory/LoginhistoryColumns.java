/*
 * Names the loginhistory table, its content URI and its columns for SolviroProvider and its
 * callers. hasColumns tells whether a projection asks for any column other than _id.
 */
package com.gardazo.ksherpospay.provider.loginhistory;

import android.net.Uri;
import android.provider.BaseColumns;

import com.gardazo.ksherpospay.provider.SolviroProvider;

public class LoginhistoryColumns implements BaseColumns {
        public static final String TABLE_NAME = "loginhistory";
        /**
         * Built from the provider's base URI plus the table name, so it matches the provider's
         * whole-table pattern.
         */
        public static final Uri CONTENT_URI = Uri.parse(SolviroProvider.CONTENT_URI_BASE + "/" + TABLE_NAME);

        public static final String _ID = "_id";
        public static final String USER_ID = "user_id";
        public static final String USERNAME = "username";
        public static final String PASSWORD = "password";
        public static final String USER_TYPE = "user_type";
        public static final String LOGIN_TIME = "login_time";
        public static final String CREATE_TIME = "create_time";

        /**
         * Null here becomes the orderBy that getQueryParams hands to the base provider.
         */
        public static final String DEFAULT_ORDER = null;

        public static final String[] ALL_COLUMNS = new String[] {_ID, USER_ID, USERNAME, PASSWORD, USER_TYPE, LOGIN_TIME,
                        CREATE_TIME};

        /**
         * A null projection means all columns and returns true; an empty array, or one holding
         * only _id, returns false. Names count either bare or table-qualified, so
         * "loginhistory.username" matches the same as "username".
         */
        public static boolean hasColumns(String[] projection) {
                if (projection == null) return true;
                for (String c : projection) {
                        if (c.equals(USER_ID) || c.contains("." + USER_ID)) return true;
                        if (c.equals(USERNAME) || c.contains("." + USERNAME)) return true;
                        if (c.equals(PASSWORD) || c.contains("." + PASSWORD)) return true;
                        if (c.equals(USER_TYPE) || c.contains("." + USER_TYPE)) return true;
                        if (c.equals(LOGIN_TIME) || c.contains("." + LOGIN_TIME)) return true;
                        if (c.equals(CREATE_TIME) || c.contains("." + CREATE_TIME)) return true;
                }
                return false;
        }

}
