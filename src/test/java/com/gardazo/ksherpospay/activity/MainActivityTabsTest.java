/*
 * Checks the old main screen after login: the drawer header fields and the menu items kept or
 * removed by role. It also checks the transactions and coupon tabs, which load web pages when
 * picked, and the order in which back acts. Back first closes the drawer, then steps back through
 * the page's history, and last finishes the screen. Tabs are picked through the drawer menu's
 * performIdentifierAction. Their web views are read through HostParts.webView once the tab's
 * fragment has created them.
 */
package com.gardazo.ksherpospay.activity;

import android.app.Activity;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.gardazo.ksherpospay.Host;
import com.gardazo.ksherpospay.fragment.LoadCouponFragment;
import com.gardazo.ksherpospay.fragment.LoadTransactionFragment;
import com.gardazo.ksherpospay.view.ViewHeader;
import com.google.android.material.navigation.NavigationView;
import com.solviro.ksherboss.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.gardazo.ksherpospay.HostParts.page;
import static com.gardazo.ksherpospay.HostParts.settle;
import static com.gardazo.ksherpospay.HostParts.text;
import static com.gardazo.ksherpospay.HostParts.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 4: the old main screen (drawer header, menu trimmed by role and flags, tabs, back).
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTabsTest {
    @Before
    public void setUp() throws Exception {
        Host.boot();
    }

    @Test
    public void managerSeesHeaderMenuAndWebTabsAndBackStepsOut() throws Exception {
        Activity main = Host.login("0833333333", "333333");
        assertTrue(main instanceof MainActivity);
        NavigationView nav = main.findViewById(R.id.navigation_view);
        View header = nav.getHeaderView(0);
        assertEquals("Phuket Dive Shop", text(header, R.id.merchant_name));
        assertEquals("ID: 10001", text(header, R.id.merchant_id));
        assertEquals("Anan", text(header, R.id.cashier_name));
        assertEquals(main.getString(R.string.login_id) + ": 0833333333", text(header, R.id.cashier_mobile));
        assertTrue(text(main.findViewById(android.R.id.content), R.id.version).startsWith("Version: "));

        Menu menu = nav.getMenu();
        // For this manager account, cashier management stays in the menu and the remote collection
        // and order items are removed.
        assertNotNull(menu.findItem(R.id.action_cashier_management));
        assertNull(menu.findItem(R.id.action_remote_collection));
        assertNull(menu.findItem(R.id.action_order));
        assertNotNull(menu.findItem(R.id.action_transaction));

        // the transactions tab loads its page on the first visit
        nav.getMenu().performIdentifierAction(R.id.action_transaction, 0);
        // The tab's web view exists only after its fragment is created, so the test waits for it
        // before reading the loaded URL.
        Host.waitFor("transactions page", () -> webView(main, LoadTransactionFragment.class) != null);
        WebView web = webView(main, LoadTransactionFragment.class);
        String first = shadowOf(web).getLastLoadedUrl();
        // The page URL carries the operator id and the merchant id from the login.
        assertTrue(first, first.contains("/SolviroBoss/summary_of_day?operator_id=1011") && first.contains("mch_id=10001"));
        String html = Host.loadPage(web);
        assertTrue(html, html.contains("<h1>Transactions</h1>"));

        // the page moves on inside the web view (which keeps both in its history, as a WebView
        // would), then back steps back in the page's history
        shadowOf(web).pushEntryToHistory(first);
        // Inserting text after "date=" gives a second URL different from the first, standing for
        // the page moving on.
        web.loadUrl(first.replace("date=", "date=2020-01-0"));
        shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
        Host.loadPage(web);
        // the page header's menu icon opens the drawer; back closes it first
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        ViewHeader pageHeader = page(main, LoadTransactionFragment.class).findViewById(R.id.viewHeader);
        pageHeader.getLeftIcon().performClick();
        // settle lets the drawer finish opening or closing before its state is checked.
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        main.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // A current index of 1, two entries in, shows that the first back only closed the drawer
        // and left the history alone.
        assertEquals(2, web.copyBackForwardList().getCurrentIndex() + 1);
        // The second back moves the web view back to the first URL. The third, with no history
        // left, finishes the screen.
        main.onBackPressed();
        assertEquals(first, web.copyBackForwardList().getCurrentItem().getUrl());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void cashierHasNoCashierManagementAndCouponTabLoadsItsPage() throws Exception {
        MainActivity main = (MainActivity) Host.login("0844444444", "444444");
        NavigationView nav = main.findViewById(R.id.navigation_view);
        // This cashier account has no cashier-management item.
        assertNull(nav.getMenu().findItem(R.id.action_cashier_management));
        assertEquals("Pim", text(nav.getHeaderView(0), R.id.cashier_name));

        nav.getMenu().performIdentifierAction(R.id.action_coupon, 0);
        Host.waitFor("coupon page", () -> webView(main, LoadCouponFragment.class) != null);
        String url = shadowOf(webView(main, LoadCouponFragment.class)).getLastLoadedUrl();
        // The coupon page URL uses this cashier's operator id with the same merchant id.
        assertTrue(url, url.contains("/Coupon/list?operator_id=1012&mch_id=10001"));
        assertTrue(Host.loadPage(webView(main, LoadCouponFragment.class)).contains("<h1>Coupon records</h1>"));

        ViewPager pager = main.findViewById(R.id.view_pager);
        // Picking the coupon item moves the pager to the coupon tab, and the collection item moves
        // it back.
        assertEquals(MainActivity.TAB_COUPON, pager.getCurrentItem());
        // the collection tab is shown again from the drawer
        nav.getMenu().performIdentifierAction(R.id.action_collection, 0);
        assertEquals(MainActivity.TAB_COLLECTIONS, pager.getCurrentItem());
    }
}
