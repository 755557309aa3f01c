/*
 * Checks that settings written through Pref are stored as text name/value rows in
 * SharedPrefProvider's database, and that rows inserted or updated through the resolver come back
 * through Pref's typed getters. A second test covers FuncSp: a missing key, or stored text that
 * does not parse as the requested type, yields the caller's default, and its boolean getter also
 * accepts "1" and "0". Each test reads rows through stored(), which queries the provider directly
 * and bypasses Pref.
 */
package com.gardazo.ksherpospay.provider.spdb;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.gardazo.ksherpospay.Host;
import com.gardazo.ksherpospay.utils.Pref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The settings store: what Pref writes lives in the provider's database, and the provider's writes
 * are what Pref reads.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedPrefProviderTest {
    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        Host.boot();
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
    }

    /** The stored text of the name, read through the provider; null when there is no row. */
    private String stored(String name) {
        // Filters on the name column with a bound argument and finds the value column by name, so
        // column order does not matter; only the first matching row is read.
        try (Cursor cursor = resolver.query(SharedPrefProvider.URI, null, SPDBHelper.COLUMN_NAME + "=?",
                new String[]{name}, null)) {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(SPDBHelper.COLUMN_VALUE)) : null;
        }
    }

    @Test
    public void prefValuesLiveInTheProvidersDatabase() {
        Pref.putString(context, Pref.KEY_LAST_ACCOUNT, "0861111111");
        Pref.putInt(context, "tab", 3);
        Pref.putLong(context, Pref.KEY_LOGIN_TIME, 1714550400000L);
        Pref.putDouble(context, Pref.KEY_RATE, 0.2075);
        Pref.putBoolean(context, Pref.KEY_RECEIPT_COPY, true);
        // The second boolean put must replace the stored value rather than add a second row, as
        // the "false" read below shows.
        Pref.putBoolean(context, Pref.KEY_RECEIPT_COPY, false);
        assertEquals("0861111111", stored(Pref.KEY_LAST_ACCOUNT));
        // An int is stored as its decimal text.
        assertEquals("3", stored("tab"));
        assertEquals("1714550400000", stored(Pref.KEY_LOGIN_TIME));
        // A double keeps its digits as given, with no padding or trailing zeros.
        assertEquals("0.2075", stored(Pref.KEY_RATE));
        assertEquals("false", stored(Pref.KEY_RECEIPT_COPY));
        // A key that was never written has no row, so stored() returns null.
        assertNull(stored(Pref.KEY_POS_NO));

        // rows written through the provider, as another process would, are what Pref reads
        ContentValues row = new ContentValues();
        row.put(SPDBHelper.COLUMN_NAME, Pref.KEY_POS_NO);
        row.put(SPDBHelper.COLUMN_VALUE, "1");
        // Inserts a key that Pref never wrote, so the read below can only find it through the
        // provider.
        resolver.insert(SharedPrefProvider.URI, row);
        ContentValues rate = new ContentValues();
        rate.put(SPDBHelper.COLUMN_VALUE, "0.21");
        // The update matches by name and reports the one row it changed.
        assertEquals(1, resolver.update(SharedPrefProvider.URI, rate, SPDBHelper.COLUMN_NAME + "=?", new String[]{Pref.KEY_RATE}));
        // Pref returns the inserted text, not its default "0".
        assertEquals("1", Pref.getString(context, Pref.KEY_POS_NO, "0"));
        // Delta 0 holds because the stored text "0.21" parses to the same double as the literal.
        assertEquals(0.21, Pref.getDouble(context, Pref.KEY_RATE, 0), 0);
        // Values written through Pref earlier in this test read back as their original types.
        assertEquals(1714550400000L, Pref.getLong(context, Pref.KEY_LOGIN_TIME, 0));
        assertEquals(3, Pref.getInt(context, "tab", 0));
        assertFalse(Pref.getBoolean(context, Pref.KEY_RECEIPT_COPY, true));
    }

    @Test
    public void funcSpDefaults() {
        // absent keys give the caller's default
        assertEquals("none", FuncSp.getFuncSpStr(context, "absent", "none"));
        assertEquals(-1, FuncSp.getFuncSpInt(context, "absent", -1));
        assertEquals(-2L, FuncSp.getFuncSpLong(context, "absent", -2L));
        assertEquals(0.5, FuncSp.getFuncSpDouble(context, "absent", 0.5), 0);
        assertTrue(FuncSp.getFuncSpBoolean(context, "absent", true));
        // testFuncSpValue is false for a key that has no value.
        assertFalse(FuncSp.testFuncSpValue(context, "absent"));
        // text that does not parse gives the default too
        FuncSp.setFuncSpStr(context, "text", "abc");
        // Stored "abc" is neither a number nor a boolean, so each typed getter below falls back to
        // its default.
        assertEquals(7, FuncSp.getFuncSpInt(context, "text", 7));
        assertEquals(7L, FuncSp.getFuncSpLong(context, "text", 7L));
        assertEquals(7.5, FuncSp.getFuncSpDouble(context, "text", 7.5), 0);
        assertTrue(FuncSp.getFuncSpBoolean(context, "text", true));
        // booleans read the server's switch strings as well as their own
        FuncSp.setFuncSpStr(context, "switch", "1");
        assertTrue(FuncSp.getFuncSpBoolean(context, "switch", false));
        FuncSp.setFuncSpStr(context, "switch", "0");
        assertFalse(FuncSp.getFuncSpBoolean(context, "switch", true));
        // Once the key is set to true, testFuncSpValue reports true.
        FuncSp.setFuncSpBoolean(context, "switch", true);
        assertTrue(FuncSp.testFuncSpValue(context, "switch"));
    }
}
