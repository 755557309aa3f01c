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

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JavaScriptinterfaceTest {
    @Before
    public void setUp() throws Exception {
        Host.boot();
    }

    /** Job 14: the transactions tab opens its page with session and language, picks a date, prints. */
    @Test
    public void transactionsPageCarriesTheSessionPicksADateAndPrints() throws Exception {
        MainActivity main = (MainActivity) Host.login("0855555555", "555555");
        String no = HostParts.paidOrder(PayChannel.WECHAT, 100.50).getJSONObject("data").getString("solviro_order_no");
        NavigationView nav = main.findViewById(R.id.navigation_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.action_transaction));
        WebViewFragment page = null;
        for (Fragment tab : main.getSupportFragmentManager().getFragments()) {
            for (Fragment inner : tab.getChildFragmentManager().getFragments()) {
                page = inner instanceof WebViewFragment ? (WebViewFragment) inner : page;
            }
        }
        WebView web = HostParts.webView(page.getView());
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.contains("&mch_id=10002&lang=en&webpy_session_id=" + Pref.getString(main, "cookies", "")));
        assertTrue(url, url.endsWith("&date=" + today));
        String html = HostParts.open(web);
        assertTrue(html.contains(no));
        TextView title = page.getView().findViewById(R.id.headerCenterTitle);
        assertEquals(today, title.getText().toString());

        title.performClick();
        DatePicker picker = ShadowDialog.getLatestDialog().findViewById(R.id.dp_data);
        picker.updateDate(2024, 4, 1);
        assertEquals("2024-05-01", title.getText().toString());
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("&date=2024-05-01"));
        assertFalse(HostParts.open(web).contains(no));

        HostParts.openPrinter();
        JavaScriptinterface bridge = HostParts.bridge(web);
        bridge.printOrder(HostParts.buttonArg(html, "printOrder", no));
        String paper = HostParts.paper();
        assertTrue(paper, paper.contains("MERCHANT COPY") && paper.contains("Solviro order no.           " + no)
                && paper.contains("Total                                 THB 100.50")
                && paper.contains("Operator                                   Niran") && paper.contains("[CODE_128 " + no + "]"));
        bridge.printSummary(HostParts.buttonArg(html, "printSummary", ""));
        bridge.printDetail(HostParts.buttonArg(html, "printDetail", ""));
        paper = HostParts.paper();
        assertTrue(paper, paper.contains("SUMMARY") && paper.contains("DETAIL") && paper.contains("  " + no));

        String link = html.replaceFirst("(?s).*<a href=\"([^\"]*order_no=" + no + "[^\"]*)\".*", "$1").replace("&amp;", "&");
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        WebActivity detail = Host.next(main, WebActivity.class);
        assertTrue(HostParts.open(HostParts.webView(detail.getWindow().getDecorView())).contains(no));
        assertTrue(Host.screen(detail).contains(detail.getString(R.string.transaction)));
    }

    /** The bridge's calls on a detail page: refund and its receipt, back URL, pick image, go on. */
    @Test
    public void detailPageBridgeCalls() throws Exception {
        Activity main = Host.login("0822222222", "222222");
        String no = HostParts.paidOrder(PayChannel.ALIPAY, 80).getJSONObject("data").getString("solviro_order_no");
        WebActivity.show(main, Constants.getWebFullUrl("SolviroBoss/get_transaction_details?order_no=" + no), "");
        WebActivity web = Host.next(main, WebActivity.class);
        WebView view = HostParts.webView(web.getWindow().getDecorView());
        assertEquals(Host.screen(web), shadowOf(view).getLastLoadedUrl(), title(web));
        String html = HostParts.open(view);
        assertEquals("Transaction", title(web));
        JavaScriptinterface bridge = HostParts.bridge(view);

        String result = submitRefund(html, 3000);
        HostParts.openPrinter();
        bridge.printRefund(HostParts.buttonArg(result, "printRefund", no));
        String paper = HostParts.paper();
        assertTrue(paper, paper.contains("REFUND") && paper.contains("MERCHANT COPY")
                && paper.contains("Refund amount                          THB 30.00") && paper.contains("Operator                                   Malee"));

        bridge.setGobackUrl("/WeixinPos/SolviroBoss/summary_of_day?mch_id=28501");
        HostParts.idle();
        web.onBackPressed();
        assertEquals(Constants.getFullUrl("/WeixinPos/SolviroBoss/summary_of_day?mch_id=28501"), shadowOf(view).getLastLoadedUrl());
        assertFalse(web.isFinishing());
        web.onBackPressed();
        assertTrue(web.isFinishing());

        Uri image = Uri.parse("content://media/external/images/media/7");
        byte[] bytes = "picked-image".getBytes(StandardCharsets.UTF_8);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(image, new ByteArrayInputStream(bytes));
        bridge.pickImage("onPicked");
        HostParts.idle();
        Intent pick = shadowOf(web).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(pick, shadowOf(web).getNextStartedActivity());
        shadowOf(web).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals("javascript:onPicked(\"" + Base64.getEncoder().encodeToString(bytes) + "\")",
                shadowOf(view).getLastEvaluatedJavascript());

        bridge.goService();
        HostParts.idle();
        started(web, ContactActivity.class);
        bridge.captureFunds("{\"alipay_preauth_no\":\"2024050122001\",\"hold_amount\":\"50.00\"}");
        HostParts.idle();
        Intent capture = started(web, PreAuthCaptureActivity.class);
        assertTrue(capture.getStringExtra("data").contains("2024050122001"));

        bridge.gohome();
        HostParts.idle();
        Intent home = started(web, com.gardazo.ksherpospay.coupon.activity.MainActivity.class);
        assertEquals(0, home.getIntExtra("tab", -1));

        bridge.logout();
        Host.next(web, LoginActivity.class);
        assertTrue(Constants.isSessionExpired());
    }

    /** Title from the intent over the page's, the print menu, and the error page when offline. */
    @Test
    public void titleMenuAndOfflineErrorPage() throws Exception {
        Activity main = Host.login("0822222222", "222222");
        String url = Constants.getWebFullUrl("SolviroBoss/summary_of_day?mch_id=28501");
        WebActivity.show(main, url, "Day", true, false);
        WebActivity web = Host.next(main, WebActivity.class);
        WebView view = HostParts.webView(web.getWindow().getDecorView());
        HostParts.open(view);
        assertEquals("Day", title(web));
        web.findViewById(R.id.headerRightTitle).performClick();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

        ConnectivityManager connectivity = (ConnectivityManager) web.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(view).getWebViewClient().onReceivedError(view, -2, "net::ERR_INTERNET_DISCONNECTED", url);
        assertEquals("file:///android_asset/networkerror.html", shadowOf(view).getLastLoadedUrl());
        try (InputStream page = web.getAssets().open("networkerror.html")) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("network"));
        }
        web.onBackPressed();
        assertTrue(web.isFinishing());
    }

    /** The screen the activity started last of that class; fails when it started none. */
    private static Intent started(Activity from, Class<?> type) {
        for (Intent intent = shadowOf(from).getNextStartedActivity(); intent != null; intent = shadowOf(from).getNextStartedActivity()) {
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError(type.getSimpleName() + " not started");
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.headerCenterTitle)).getText().toString();
    }

    /** The page's refund form, posted as the WebView would with its cookie. */
    private static String submitRefund(String html, long fee) throws Exception {
        String action = html.replaceFirst("(?s).*<form method=\"post\" action=\"([^\"]*)\".*", "$1").replace("&amp;", "&");
        String no = html.replaceFirst("(?s).*name=\"order_no\" value=\"([^\"]*)\".*", "$1");
        HttpURLConnection post = (HttpURLConnection) new URL(action).openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(action));
        try (OutputStream out = post.getOutputStream()) {
            out.write(("order_no=" + no + "&refund_fee=" + fee).getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = post.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
