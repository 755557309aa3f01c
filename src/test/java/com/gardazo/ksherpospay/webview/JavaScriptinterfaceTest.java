/*
 * Exercises the web pages the app opens in its WebViews, against the running app under
 * Robolectric. It covers URLs built with the session, language and chosen date, page titles, links
 * that open further screens, and the JavaScript bridge that pages call to print, navigate, pick an
 * image, capture funds and log out. Pages are loaded through HostParts.open, and bridge calls are
 * made on the bridge object taken from the WebView. Printing is checked on the text of the printed
 * paper. One helper runs the image-picker round trip for any host activity; the other posts a
 * page's refund form over HTTP with the WebView's cookie.
 */
package com.gardazo.ksherpospay.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.gardazo.ksherpospay.Constants;
import com.gardazo.ksherpospay.Host;
import com.gardazo.ksherpospay.HostParts;
import com.gardazo.ksherpospay.activity.ContactActivity;
import com.gardazo.ksherpospay.activity.LoginActivity;
import com.gardazo.ksherpospay.activity.MainActivity;
import com.gardazo.ksherpospay.activity.WebActivity;
import com.gardazo.ksherpospay.fragment.WebViewFragment;
import com.gardazo.ksherpospay.network.PayChannel;
import com.gardazo.ksherpospay.preauth.activity.PreAuthCaptureActivity;
import com.gardazo.ksherpospay.utils.Pref;
import com.google.android.material.navigation.NavigationView;
import com.solviro.ksherboss.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JavaScriptinterfaceTest {
    @Before
    public void setUp() throws Exception {
        Host.boot();
    }

    /** Job 14: the transactions tab opens its page with session and language, picks a date, prints. */
    @Test
    public void transactionsPageWithSessionDateAndPrints() throws Exception {
        MainActivity main = (MainActivity) Host.login("0855555555", "555555");
        String no = HostParts.paidOrder(PayChannel.WECHAT, 100.50).getJSONObject("data").getString("solviro_order_no");
        NavigationView nav = main.findViewById(R.id.navigation_view);
        // Selecting the menu item directly opens the transactions tab, as a tap would.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.action_transaction));
        WebViewFragment page = null;
        // The page fragment sits inside a tab's child fragment manager. The last one found is
        // kept; page stays null if none is found, which fails on the next line.
        for (Fragment tab : main.getSupportFragmentManager().getFragments()) {
            for (Fragment inner : tab.getChildFragmentManager().getFragments()) {
                page = inner instanceof WebViewFragment ? (WebViewFragment) inner : page;
            }
        }
        WebView web = HostParts.webView(page.getView());
        String url = shadowOf(web).getLastLoadedUrl();
        // The session id in the URL must equal the value stored under the "cookies" preference.
        assertTrue(url, url.contains("&mch_id=10002&lang=en&webpy_session_id=" + Pref.getString(main, "cookies", "")));
        String html = HostParts.open(web);
        assertTrue(html.contains(no));
        TextView title = page.getView().findViewById(R.id.headerCenterTitle);
        // The title starts at today's date in yyyy-MM-dd form.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), title.getText().toString());

        title.performClick();
        DatePicker picker = ShadowDialog.getLatestDialog().findViewById(R.id.dp_data);
        // DatePicker months count from 0, so month 4 gives the -05- in the title.
        picker.updateDate(2024, 4, 1);
        assertEquals("2024-05-01", title.getText().toString());
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("&date=2024-05-01"));
        picker.updateDate(2024, 4, 2);
        String again = shadowOf(web).getLastLoadedUrl();
        // split with limit -1 keeps trailing empty pieces, so the piece count minus one counts
        // occurrences. show_print_all must appear once even after a second date change, not once
        // per change.
        assertEquals(again, 1, again.split("show_print_all=", -1).length - 1);
        // The order was paid today, so the page for the picked day does not list it.
        assertFalse(HostParts.open(web).contains(no));

        // Opens the printer port, so the bridge's print calls reach the paper that HostParts.paper
        // reads.
        HostParts.openPrinter();
        JavaScriptinterface bridge = HostParts.bridge(web);
        // Each bridge call gets the data-json argument that the page's button would pass.
        bridge.printOrder(HostParts.buttonArg(html, "printOrder", no));
        String paper = HostParts.paper();
        assertTrue(paper, paper.contains(HostParts.row("Total", "THB 100.50")) && paper.contains(HostParts.row("Operator", "Niran"))
                && paper.contains("[CODE_128 " + no + "]"));
        bridge.printSummary(HostParts.buttonArg(html, "printSummary", ""));
        bridge.printDetail(HostParts.buttonArg(html, "printDetail", ""));
        paper = HostParts.paper();
        // In the detail print, the order number appears indented by two spaces.
        assertTrue(paper, paper.contains("SUMMARY") && paper.contains("DETAIL") && paper.contains("  " + no));

        // the tab's page gets an image picked from its host, the main screen
        assertPickedImageReachesPage(main, web);

        // Pulls the href of the order's link out of the page and turns &amp; back into &, as a
        // browser would before following it.
        String link = html.replaceFirst("(?s).*<a href=\"([^\"]*order_no=" + no + "[^\"]*)\".*", "$1").replace("&amp;", "&");
        // true means the app handles the link itself, here by opening a WebActivity.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        WebActivity detail = Host.next(main, WebActivity.class);
        assertTrue(HostParts.open(HostParts.webView(detail)).contains(no));
        assertTrue(Host.screen(detail).contains(detail.getString(R.string.transaction)));

        // and so does a page on the new UI's web screen
        com.gardazo.ksherpospay.coupon.activity.WebActivity.show(main, Constants.getWebFullUrl("SolviroBoss/cashier_management?mch_id=10002"), "");
        com.gardazo.ksherpospay.coupon.activity.WebActivity cashiers = Host.next(main, com.gardazo.ksherpospay.coupon.activity.WebActivity.class);
        assertPickedImageReachesPage(cashiers, HostParts.webView(cashiers));
    }

    /**
     * A detail page: its URL as title until the page's own arrives, the print menu, the bridge's
     * calls (refund receipt, back URL, picked image, contact, capture, home, logout), the error page.
     */
    @Test
    public void detailPageBridgeCalls() throws Exception {
        Activity main = Host.login("0822222222", "222222");
        String no = HostParts.paidOrder(PayChannel.ALIPAY, 80).getJSONObject("data").getString("solviro_order_no");
        // a link with a parameter whose name ends another's keeps both values
        WebActivity.show(main, Constants.getWebFullUrl("SolviroBoss/get_transaction_details?mch_order_no=7&order_no=" + no), "", true, false);
        String loaded = shadowOf(HostParts.webView(Host.next(main, WebActivity.class))).getLastLoadedUrl();
        // order_no is the tail of mch_order_no's name. Both values must survive the app appending
        // its own parameters after them, hence the trailing &.
        assertTrue(loaded, loaded.contains("?mch_order_no=7&order_no=" + no + "&"));
        WebActivity.show(main, Constants.getWebFullUrl("SolviroBoss/get_transaction_details?order_no=" + no), "", true, false);
        WebActivity web = Host.next(main, WebActivity.class);
        WebView view = HostParts.webView(web);
        // Before the page has loaded, the title shows the URL that was loaded.
        assertEquals(Host.screen(web), shadowOf(view).getLastLoadedUrl(), HostParts.text(web, R.id.headerCenterTitle));
        String html = HostParts.open(view);
        // Once the page has loaded, its own title replaces the URL.
        assertEquals("Transaction", HostParts.text(web, R.id.headerCenterTitle));
        web.findViewById(R.id.headerRightTitle).performClick();
        // The right header button opens the print menu as a popup.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        JavaScriptinterface bridge = HostParts.bridge(view);

        // 3000 hundredths is the 30.00 checked on the receipt.
        String result = submitRefund(html, 3000);
        HostParts.openPrinter();
        bridge.printRefund(HostParts.buttonArg(result, "printRefund", no));
        String paper = HostParts.paper();
        assertTrue(paper, paper.contains("MERCHANT COPY") && paper.contains(HostParts.row("Refund amount", "THB 30.00")));

        // A back URL set by the page makes the first back load it as a full URL instead of closing
        // the screen; the next back closes it.
        bridge.setGobackUrl("/WeixinPos/SolviroBoss/summary_of_day?mch_id=28501");
        // Idles the main looper so the work the bridge call posted runs before the check.
        HostParts.idle();
        web.onBackPressed();
        assertEquals(Constants.getFullUrl("/WeixinPos/SolviroBoss/summary_of_day?mch_id=28501"), shadowOf(view).getLastLoadedUrl());
        assertFalse(web.isFinishing());
        web.onBackPressed();
        assertTrue(web.isFinishing());

        assertPickedImageReachesPage(web, view);

        bridge.goService();
        HostParts.idle();
        assertEquals(ContactActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        // The pre-auth number must reach the capture screen in its data extra.
        bridge.captureFunds("{\"alipay_preauth_no\":\"2024050122001\",\"hold_amount\":\"50.00\"}");
        HostParts.idle();
        Intent capture = shadowOf(web).getNextStartedActivity();
        assertEquals(PreAuthCaptureActivity.class.getName(), capture.getComponent().getClassName());
        assertTrue(capture.getStringExtra("data").contains("2024050122001"));

        bridge.gohome();
        HostParts.idle();
        Intent home = shadowOf(web).getNextStartedActivity();
        assertEquals(com.gardazo.ksherpospay.coupon.activity.MainActivity.class.getName(), home.getComponent().getClassName());
        // gohome opens the new main screen on its first tab.
        assertEquals(0, home.getIntExtra("tab", -1));

        // With no active network, the load error shows the bundled error page; opening that asset
        // below fails the test if the file is missing.
        shadowOf((ConnectivityManager) web.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(view).getWebViewClient().onReceivedError(view, -2, "net::ERR_INTERNET_DISCONNECTED", shadowOf(view).getLastLoadedUrl());
        assertEquals("file:///android_asset/networkerror.html", shadowOf(view).getLastLoadedUrl());
        web.getAssets().open("networkerror.html").close();

        bridge.logout();
        Host.next(web, LoginActivity.class);
        // Logging out through the bridge leaves the session marked expired.
        assertTrue(Constants.isSessionExpired());
    }

    /** A page opened to go back home: back before any page has started closes it, back elsewhere goes home. */
    @Test
    public void backToHomePageBackGoesHomeThenCloses() throws Exception {
        Activity main = Host.login("0822222222", "222222");
        String home = Constants.getWebFullUrl("SolviroBoss/cashier_management?mch_id=28501");
        WebActivity.show(main, home, "", false, true);
        WebActivity early = Host.next(main, WebActivity.class);
        // No page has started loading yet, so back closes the screen.
        early.onBackPressed();
        assertTrue(early.isFinishing());

        WebActivity.show(main, home, "", false, true);
        WebActivity web = Host.next(main, WebActivity.class);
        WebView view = HostParts.webView(web);
        // Loading the home page and then another page makes back return home rather than close.
        HostParts.open(view);
        view.loadUrl(Constants.getWebFullUrl("SolviroBoss/summary_of_day?mch_id=28501"));
        HostParts.open(view);
        web.onBackPressed();
        assertEquals(home, shadowOf(view).getLastLoadedUrl());
        assertFalse(web.isFinishing());
        // Back on the home page itself closes the screen.
        HostParts.open(view);
        web.onBackPressed();
        assertTrue(web.isFinishing());
    }

    /**
     * The page's pickImage opens the picker from the host; a cancel hands the page nothing, a
     * picked image reaches the page's callback as Base64 of its bytes.
     */
    private static void assertPickedImageReachesPage(Activity host, WebView view) {
        JavaScriptinterface bridge = HostParts.bridge(view);
        // Recorded so the cancel case can show that no JavaScript ran.
        String before = shadowOf(view).getLastEvaluatedJavascript();
        bridge.pickImage("onPicked");
        HostParts.idle();
        Intent pick = shadowOf(host).getNextStartedActivityForResult().intent;
        // The picker intent must be in both lists of started activities. Taking it from the plain
        // list too keeps the caller's later getNextStartedActivity checks from reading it.
        assertEquals(pick, shadowOf(host).getNextStartedActivity());
        shadowOf(host).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals(before, shadowOf(view).getLastEvaluatedJavascript());

        Uri image = Uri.parse("content://media/external/images/media/7");
        // The bytes name the host class, so each host's picked image differs.
        byte[] bytes = ("picked by " + host.getLocalClassName()).getBytes(StandardCharsets.UTF_8);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(image, new ByteArrayInputStream(bytes));
        bridge.pickImage("onPicked");
        HostParts.idle();
        pick = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(pick, shadowOf(host).getNextStartedActivity());
        shadowOf(host).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        // The page's callback is called by name, with the image's bytes in standard Base64 as a
        // quoted string.
        assertEquals("javascript:onPicked(\"" + Base64.getEncoder().encodeToString(bytes) + "\")",
                shadowOf(view).getLastEvaluatedJavascript());
    }

    /** The page's refund form, posted as the WebView would with its cookie. */
    private static String submitRefund(String html, long fee) throws Exception {
        // Takes the form's action URL, turning &amp; back into &, and the hidden order_no value.
        // The greedy .* picks the last match if the page holds several.
        String action = html.replaceFirst("(?s).*<form method=\"post\" action=\"([^\"]*)\".*", "$1").replace("&amp;", "&");
        String no = html.replaceFirst("(?s).*name=\"order_no\" value=\"([^\"]*)\".*", "$1");
        HttpURLConnection post = (HttpURLConnection) new URL(action).openConnection();
        post.setDoOutput(true);
        // The WebView's cookie for that URL goes with the post, as the WebView would send it.
        post.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(action));
        try (OutputStream out = post.getOutputStream()) {
            out.write(("order_no=" + no + "&refund_fee=" + fee).getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = post.getInputStream()) {
            // Returns the result page, whose printRefund button argument the caller uses.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
