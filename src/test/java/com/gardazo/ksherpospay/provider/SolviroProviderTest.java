/*
 * Exercises SolviroProvider's login-history table end to end through Robolectric's
 * ContentResolver, then checks two parts on their own: the table and selection the provider builds
 * from an id URI, and which projections LoginhistoryColumns.hasColumns accepts. The CRUD test
 * registers its observer before any write, so it records each change notification in order. It
 * builds rows with login() and reads them back with usernames(), which sorts by _ID, so the
 * expected lists follow insertion order.
 */
package com.gardazo.ksherpospay.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.gardazo.ksherpospay.Host;
import com.gardazo.ksherpospay.provider.base.BaseContentProvider;
import com.gardazo.ksherpospay.provider.loginhistory.LoginhistoryColumns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class SolviroProviderTest {
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        Host.boot();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Builds one insertable row; USER_ID is derived from the name, so "x" gives "u-x", and
     * USER_TYPE is fixed at 1.
     */
    private static ContentValues login(String username, long loginTime) {
        ContentValues values = new ContentValues();
        values.put(LoginhistoryColumns.USER_ID, "u-" + username);
        values.put(LoginhistoryColumns.USERNAME, username);
        values.put(LoginhistoryColumns.USER_TYPE, 1);
        values.put(LoginhistoryColumns.LOGIN_TIME, loginTime);
        return values;
    }

    /**
     * Projects only USERNAME and orders by _ID, so names come back in insertion order; it works
     * for the table URI and for a single-row URI alike, and try-with-resources closes the cursor
     * even if reading throws.
     */
    private List<String> usernames(Uri uri, String selection, String... args) {
        List<String> names = new ArrayList<>();
        try (Cursor cursor = resolver.query(uri, new String[]{LoginhistoryColumns.USERNAME}, selection, args,
                LoginhistoryColumns._ID)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        }
        return names;
    }

    @Test
    public void loginHistoryCrudThroughTheResolverWithChangeNotifications() {
        Uri table = LoginhistoryColumns.CONTENT_URI;
        List<Uri> changes = new ArrayList<>();
        // notifyForDescendants is true, so a change reported on a row URI, as the update below is,
        // still reaches this observer.
        resolver.registerContentObserver(table, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changes.add(uri);
            }
        });

        Uri first = resolver.insert(table, login("anna", 100));
        // The returned URI is the table URI with the new row id appended, so the row can be
        // addressed on its own.
        assertEquals(table + "/" + ContentUris.parseId(first), first.toString());
        // bulkInsert returns the number of rows it added, two here.
        assertEquals(2, resolver.bulkInsert(table, new ContentValues[]{login("ben", 200), login("chai", 300)}));
        assertEquals(List.of("anna", "ben", "chai"), usernames(table, null));
        // Querying the row URI limits the result to that one row.
        assertEquals(List.of("anna"), usernames(first, null));
        // The argument "150" is bound into the selection; only the rows with login times 200 and
        // 300 are above it.
        assertEquals(List.of("ben", "chai"), usernames(table, LoginhistoryColumns.LOGIN_TIME + ">?", "150"));
        // A row URI reports the item MIME type, not the directory type.
        assertEquals("vnd.android.cursor.item/loginhistory", resolver.getType(first));

        ContentValues renamed = new ContentValues();
        renamed.put(LoginhistoryColumns.USERNAME, "anne");
        // An update through the row URI with no selection changes exactly that row.
        assertEquals(1, resolver.update(first, renamed, null, null));
        assertEquals(1, resolver.delete(table, LoginhistoryColumns.USERNAME + "=?", new String[]{"ben"}));
        // On the row URI the selection is joined with the row id, so asking for the other name
        // there matches nothing and returns 0.
        assertEquals(0, resolver.delete(first, LoginhistoryColumns.USERNAME + "=?", new String[]{"ben"}));
        assertEquals(List.of("anne", "chai"), usernames(table, null));
        // insert, bulk insert, update, delete; the delete that removed nothing stays silent
        assertEquals(List.of(table, table, first, table), changes);

        try {
            // A path the provider does not map is rejected with IllegalArgumentException rather
            // than answered with an empty cursor.
            resolver.query(Uri.parse(SolviroProvider.CONTENT_URI_BASE + "/operators"), null, null, null, null);
            fail("an unknown uri is served");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("is not supported"));
        }
    }

    @Test
    public void queryParamsOfTheIdUriJoinTheRowIdWithTheSelection() {
        SolviroProvider provider = new SolviroProvider();
        Uri item = ContentUris.withAppendedId(LoginhistoryColumns.CONTENT_URI, 7);
        // getQueryParams is called on a bare instance, with no resolver, to inspect the table and
        // selection it would build.
        BaseContentProvider.QueryParams alone = provider.getQueryParams(item, null, null);
        assertEquals("loginhistory", alone.table);
        assertEquals("loginhistory._id=7", alone.selection);
        // The caller's selection goes in parentheses after the id clause, so an OR inside it
        // cannot widen the match beyond row 7.
        assertEquals("loginhistory._id=7 and (username=?)",
                provider.getQueryParams(item, "username=?", null).selection);
        // On the table URI the caller's selection passes through unchanged.
        assertEquals("username=?", provider.getQueryParams(LoginhistoryColumns.CONTENT_URI, "username=?", null).selection);
    }

    @Test
    public void hasColumnsNamesOnlyTheTablesOwnDataColumns() {
        assertTrue(LoginhistoryColumns.hasColumns(null));
        // One real data column is enough, even next to an expression such as count(*).
        assertTrue(LoginhistoryColumns.hasColumns(new String[]{"count(*)", LoginhistoryColumns.LOGIN_TIME}));
        assertTrue(LoginhistoryColumns.hasColumns(new String[]{"loginhistory." + LoginhistoryColumns.USERNAME}));
        // _ID alone does not count as a data column, and an empty projection names no columns, so
        // both give false.
        assertFalse(LoginhistoryColumns.hasColumns(new String[]{LoginhistoryColumns._ID}));
        assertFalse(LoginhistoryColumns.hasColumns(new String[]{}));
    }
}
