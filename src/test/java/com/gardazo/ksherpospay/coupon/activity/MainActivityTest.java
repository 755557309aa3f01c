/*
 * Runs the new MainActivity through Robolectric against a PayServer booted for each test, logging
 * in with different accounts. The tests cover collection by scan and by QR code, printing, the
 * drawer and its tabs, and the screens of failed and timed-out scan payments. They also cover
 * refund and order lookup, and which tiles and buttons each operator and device-init configuration
 * shows. Several tests switch the merchant's channels and business mode mid-test by handing JSON
 * built by deviceInit to DeviceInitResult.setData; CouponNewFlowTest reuses that builder. Shared
 * helpers type on the keypad, walk the scan-payment path and check view visibility.
 */
package com.gardazo.ksherpospay.coupon.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.gardazo.ksherpospay.Host;
import com.gardazo.ksherpospay.HostParts;
import com.gardazo.ksherpospay.activity.TradeQueryInputActivity;
import com.gardazo.ksherpospay.activity.TradeQueryScanActivity;
import com.gardazo.ksherpospay.coupon.data.PayResult;
import com.gardazo.ksherpospay.fragment.LoadCouponFragment;
import com.gardazo.ksherpospay.fragment.LoadTransactionFragment;
import com.gardazo.ksherpospay.japan.activity.RefundSelectActivity;
import com.gardazo.ksherpospay.network.entity.DeviceInitResult;
import com.gardazo.ksherpospay.utils.Pref;
import com.gardazo.ksherpospay.view.ViewHeader;
import com.google.android.material.navigation.NavigationView;
import com.solviro.ksherboss.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

import standin.PayServer;

import static com.gardazo.ksherpospay.HostParts.code;
import static com.gardazo.ksherpospay.HostParts.text;
import static com.gardazo.ksherpospay.HostParts.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The new main screen (PLAN.md job 9) for merchant 28501 of the stand-in server's data.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private PayServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.boot();
    }

    @Test
    public void newMainCollectsByScanPrintsAndTransactionsReloadOnPush() throws Exception {
        // The printer is opened before the sale so HostParts.paper can return what the success
        // screen prints.
        HostParts.openPrinter();
        Activity main = Host.login("0811111111", "111111");
        NavigationView nav = main.findViewById(R.id.navigation_view);
        assertEquals("Siam Noodle House", text(nav.getHeaderView(0), R.id.merchant_name));
        // This operator's drawer carries cashier management, unlike the 0822222222 login tested
        // below, whose drawer lacks it.
        assertTrue(nav.getMenu().findItem(R.id.action_cashier_management) != null);
        assertTrue(Host.screen(main).contains("Operator Somchai"));
        assertVisible(main, R.id.btn_collection, R.id.rl_order, R.id.rl_coupon, R.id.rl_pre_auth);

        main.findViewById(R.id.btn_collection).performClick();
        CollectionActivity collection = Host.next(main, CollectionActivity.class);
        type(collection, "12.5");
        collection.findViewById(R.id.next).performClick();
        // The first dialog asks about a coupon; button2, the negative button, declines it so the
        // channel chooser comes next.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick(); // no coupon
        ShadowDialog.getLatestDialog().findViewById(R.id.wechat).performClick();
        PayScanActivity scan = Host.next(collection, PayScanActivity.class);
        scan.handleResult(code("134567890123456789"));
        PaySuccessActivity success = Host.next(scan, PaySuccessActivity.class);
        String orderNo = server.latestOrderNo();
        assertEquals("SUCCESS", server.stateOf(orderNo));
        assertTrue(Host.screen(success).contains(orderNo));
        assertTrue(Host.screen(success).contains("฿ 12.50"));
        // The success screen starts no further activity for this merchant.
        assertNull("no POS numbers here", shadowOf(success).getNextStartedActivity());
        String printed = HostParts.paper();
        // The receipt must hold the SALE header, a CODE_128 barcode of the order number and the
        // total row in the layout HostParts.row gives.
        assertTrue(printed, printed.contains("SALE") && printed.contains("[CODE_128 " + orderNo + "]")
                && printed.contains(HostParts.row("Total", "THB 12.50")));

        main.findViewById(R.id.btn_transaction).performClick();
        TransactionActivity transactions = Host.next(main, TransactionActivity.class);
        WebView page = webView(transactions);
        assertTrue(Host.loadPage(page).contains(orderNo));
        // Blanking the page first means the later check proves a new load happened rather than
        // reading the earlier one.
        page.loadUrl("about:blank");
        Pref.putBoolean(main, Pref.KEY_MESSAGE_ALERT_SOUND, false);
        // An orderSuccess push carrying the order number is expected to make the transactions page
        // load its summary_of_day URL again.
        HostParts.push(Map.of("pushType", "orderSuccess", "kon", orderNo));
        Host.waitFor("reload", () -> shadowOf(page).getLastLoadedUrl().contains("summary_of_day"));
        assertTrue(Host.loadPage(page).contains(orderNo));
    }

    @Test
    public void transactionsAndCouponTabsMenuIconOpensTheDrawer() throws Exception {
        MainActivity main = (MainActivity) Host.login("0811111111", "111111");
        NavigationView nav = main.findViewById(R.id.navigation_view);
        // This merchant's drawer has no use-coupon item.
        assertNull(nav.getMenu().findItem(R.id.action_use_coupon));
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        for (int item : new int[]{R.id.action_transaction, R.id.action_coupon}) {
            // Each tab is chosen by calling onNavigationItemSelected directly with the drawer's
            // own menu item.
            main.onNavigationItemSelected(nav.getMenu().findItem(item));
            Class<? extends Fragment> tab = item == R.id.action_coupon ? LoadCouponFragment.class : LoadTransactionFragment.class;
            Host.waitFor("the tab's page", () -> HostParts.webView(main, tab) != null);
            // The drawer is settled before each check so its open state is read after any movement
            // has finished.
            HostParts.settle(drawer);
            assertFalse(drawer.isDrawerOpen(Gravity.START));
            ((ViewHeader) HostParts.page(main, tab).findViewById(R.id.viewHeader)).getLeftIcon().performClick();
            HostParts.settle(drawer);
            assertTrue(drawer.isDrawerOpen(Gravity.START));
        }
    }

    @Test
    public void gridAndCollectionButtonsFollowTheOperatorAndTheFlags() throws Exception {
        Activity main = Host.login("0822222222", "222222");
        assertVisible(main, R.id.btn_collection, R.id.rl_order, R.id.rl_coupon);
        // a cashier gets pre-auth only when the manager allowed it (pre_auth_cashier_enable)
        assertGone(main, R.id.rl_pre_auth);
        // The cashier gets no cashier management but does get remote collection.
        NavigationView nav = main.findViewById(R.id.navigation_view);
        assertNull(nav.getMenu().findItem(R.id.action_cashier_management));
        assertTrue(nav.getMenu().findItem(R.id.action_remote_collection) != null);

        // an online merchant keeps only what is not a sale at the counter
        DeviceInitResult.setData(deviceInit("Y", "online", "QUICK_PAY", "use_wechat", "use_alipay"));
        // A new MainActivity is built after setData so that the online device-init reply applies
        // while the screen is created.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertGone(main, R.id.btn_collection, R.id.rl_order, R.id.rl_coupon);
        assertVisible(main, R.id.btn_transaction, R.id.btn_refund);
        nav = main.findViewById(R.id.navigation_view);
        assertNull(nav.getMenu().findItem(R.id.action_remote_collection));

        // Coupon flag "N" and no channels at all: the coupon tile hides, and collection refuses
        // with a toast and starts nothing.
        DeviceInitResult.setData(deviceInit("N", "offline", "QUICK_PAY"));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertGone(main, R.id.rl_coupon);
        main.findViewById(R.id.btn_collection).performClick();
        assertEquals(main.getString(R.string.no_channel_opened_tip), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        // more than two channels: one Next button and a chooser of the enabled ones
        DeviceInitResult.setData(deviceInit("N", "offline", "QUICK_PAY", "use_wechat", "use_alipay", "use_truemoney"));
        // Main is not rebuilt here; the three-channel data is read when the collection screen
        // opens.
        main.findViewById(R.id.btn_collection).performClick();
        CollectionActivity collection = Host.next(main, CollectionActivity.class);
        // With three channels, the buttons for single channels are all hidden in favour of Next.
        assertGone(collection, R.id.btn_wechat_pay, R.id.btn_alipay, R.id.btn_true_money);
        type(collection, "5");
        collection.findViewById(R.id.next).performClick();
        View chooser = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Of the six chooser entries, only the three enabled channels are visible.
        for (int id : new int[]{R.id.wechat, R.id.alipay, R.id.truemoney, R.id.promptpay, R.id.jkopay, R.id.alipayplus}) {
            assertEquals(id == R.id.wechat || id == R.id.alipay || id == R.id.truemoney ? View.VISIBLE : View.GONE,
                    chooser.findViewById(id).getVisibility());
        }

        // up to two channels get a button each; WeChat without quick pay is paid by QR code
        DeviceInitResult.setData(deviceInit("N", "offline", "JSAPI", "use_wechat", "use_bbl_promptpay"));
        main.findViewById(R.id.btn_collection).performClick();
        collection = Host.next(main, CollectionActivity.class);
        assertVisible(collection, R.id.btn_wechat_pay, R.id.btn_prompt_pay);
        assertGone(collection, R.id.next, R.id.btn_alipay, R.id.btn_true_money, R.id.btn_jkopay, R.id.btn_alipayplus);
        // "0." alone leaves the amount at zero, so the WeChat button stays disabled until the 5
        // makes it 0.5.
        type(collection, "0.");
        assertFalse(collection.findViewById(R.id.btn_wechat_pay).isEnabled());
        type(collection, "5");
        collection.findViewById(R.id.btn_wechat_pay).performClick();
        PayActivity qr = Host.next(collection, PayActivity.class);
        String orderNo = server.latestOrderNo();
        // The QR screen shows the order number made for it, prefixed with "NO.".
        assertTrue(Host.screen(qr).contains("NO." + orderNo));
        // switching to PromptPay closes this order and makes a new one
        qr.findViewById(R.id.rb_promptpay).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Confirming with button1 switches channel; the server then holds the first order as
        // CLOSED and a newer order for PromptPay.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        PayActivity promptPay = Host.next(qr, PayActivity.class);
        assertEquals("CLOSED", server.stateOf(orderNo));
        assertTrue(Host.screen(promptPay).contains("NO." + server.latestOrderNo()));
        // The new screen opens with PromptPay already selected.
        assertTrue(((RadioButton) promptPay.findViewById(R.id.rb_promptpay)).isChecked());
    }

    @Test
    public void scanPaymentEndsOnTheFailOrTimeoutScreen() throws Exception {
        Activity main = Host.login("0811111111", "111111");
        // Camera permission is denied before the scan, so the scan screen has to request it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        PayScanActivity wrong = scanPay(main, "999999999999999999");
        // the system cancels the camera request and answers with no results; the screen goes on
        assertNull(shadowOf(wrong).getNextStartedActivity().getComponent());
        // The request code is read back from the shadow so the empty answer reaches the request
        // the screen actually made.
        wrong.onRequestPermissionsResult(shadowOf(wrong).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        // Permission is granted afterwards so later scans in this test need not ask again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // This code is expected to end on PayFailActivity with the wrong-QR-code title.
        PayFailActivity fail = Host.next(wrong, PayFailActivity.class);
        assertEquals(fail.getString(R.string.wrong_qr_code), text(fail, R.id.tv_title));
        // Retry goes back to a fresh PayScanActivity.
        fail.findViewById(R.id.btn_retry).performClick();
        Host.next(fail, PayScanActivity.class);

        // the customer's wallet does not confirm within the five queries
        String before = server.latestOrderNo();
        PayScanActivity waiting = scanPay(main, "284500000000000001");
        // the code read again while the order settles is not paid again
        Host.waitFor("the payment sent", () -> !before.equals(server.latestOrderNo()));
        Host.settle();
        // The second code arrives while the first order is still being polled, and the flow must
        // still end on the timeout screen.
        waiting.handleResult(code("284567890123456789"));
        PayTimeoutActivity timeout = Host.next(waiting, PayTimeoutActivity.class);
        String orderNo = server.latestOrderNo();
        // NOTSURE is the server's state for this order once the queries end without confirmation.
        assertEquals("NOTSURE", server.stateOf(orderNo));
        // a check that fails ends its round, so the next check shows its dialog again
        HostParts.apiHost("http://127.0.0.1:1");
        timeout.findViewById(R.id.btn_check).performClick();
        Host.settle();
        HostParts.apiHost(server.baseUrl());
        // The customer now pays on the server, so the next check can find the order paid.
        assertTrue(server.customerPays(orderNo));
        timeout.findViewById(R.id.btn_check).performClick();
        // The dialog showing here belongs to the second check, and success follows once that check
        // reads the paid order.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Host.screen(Host.next(timeout, PaySuccessActivity.class)).contains(orderNo));

        // the device loses its connection while the order is polled: the timeout screen still opens
        PayScanActivity offline = scanPay(main, "284500000000000001");
        // The looper runs for 100 ms so the payment is under way before the connection is cut.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        HostParts.apiHost("http://127.0.0.1:1");
        // Both an unreachable API host and no active network are set while polling goes on.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Host.next(offline, PayTimeoutActivity.class);
    }

    @Test
    public void refundAndCheckOrderFindPastOrders() throws Exception {
        Activity main = Host.login("0822222222", "222222");
        main.findViewById(R.id.btn_refund).performClick();
        Host.next(main, TradeQueryScanActivity.class);
        // With a pos_no stored, Refund opens a choice between refund by order and refund by POS
        // number instead of going straight to the scanner.
        Pref.putString(main, "pos_no", "1");
        main.findViewById(R.id.btn_refund).performClick();
        RefundSelectActivity select = Host.next(main, RefundSelectActivity.class);
        select.findViewById(R.id.btn_refund_order).performClick();
        Host.next(select, TradeQueryScanActivity.class);
        select.findViewById(R.id.btn_refund_pos_no).performClick();
        // The POS-number input screen hides its scan button.
        assertGone(Host.next(select, TradeQueryInputActivity.class), R.id.btn_scan);

        main.findViewById(R.id.btn_check_order).performClick();
        OrderScanActivity scan = Host.next(main, OrderScanActivity.class);
        // Scanning order 770000000001 opens a web page showing its status and 930000000003.
        scan.handleResult(code("770000000001"));
        String page = Host.loadPage(webView(Host.next(scan, WebActivity.class)));
        assertTrue(page.contains("Order status") && page.contains("930000000003"));
        scan.findViewById(R.id.btn_input).performClick();
        OrderInputActivity input = Host.next(scan, OrderInputActivity.class);
        input.findViewById(R.id.btn_confirm).performClick();
        assertEquals(input.getString(R.string.input_check_code_tip), ShadowToast.getTextOfLatestToast());
        ((EditText) input.findViewById(R.id.et_input)).setText(" 930000000004 ");
        // The padded " 930000000004 " is still expected to open order 770000000001's page with its
        // items.
        input.findViewById(R.id.btn_confirm).performClick();
        page = Host.loadPage(webView(Host.next(input, WebActivity.class)));
        assertTrue(page.contains("Order 770000000001") && page.contains("Thai tea"));

        main.findViewById(R.id.btn_order_records).performClick();
        page = Host.loadPage(webView(Host.next(main, WebActivity.class)));
        assertTrue(page.contains("<h1>Orders</h1>") && page.contains("770000000001"));

        // back-to-home mode: Back before the page has started leaves the screen
        WebActivity.show(main, server.baseUrl() + "/SolviroTrip/view/order_list", "", false, true);
        WebActivity orders = Host.next(main, WebActivity.class);
        orders.onBackPressed();
        assertTrue(orders.isFinishing());
    }

    @Test
    public void payResultShowsItsMessageAndGoesHome() {
        // A PayResult holding only a message is passed as the INTENT_DATA extra.
        PayResult result = new PayResult();
        result.message = "Coupon used, nothing left to pay";
        PayResultActivity screen = Robolectric.buildActivity(PayResultActivity.class,
                new Intent().putExtra(PayResultActivity.INTENT_DATA, result)).setup().get();
        assertTrue(Host.screen(screen).contains("Coupon used, nothing left to pay"));
        screen.findViewById(R.id.btn_home).performClick();
        // The home button starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** Opens collection from home, pays the amount 7 by scan with Alipay and delivers the customer's code. */
    private static PayScanActivity scanPay(Activity main, String code) {
        main.findViewById(R.id.btn_collection).performClick();
        CollectionActivity collection = Host.next(main, CollectionActivity.class);
        type(collection, "7");
        collection.findViewById(R.id.next).performClick();
        // Declines the coupon dialog, then picks Alipay from the chooser.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.alipay).performClick();
        PayScanActivity scan = Host.next(collection, PayScanActivity.class);
        // The code is delivered right away and the screen returned, so each caller decides which
        // screen to wait for next.
        scan.handleResult(code(code));
        return scan;
    }


    /** A device-init reply as the server gives it: coupon flag, business mode, scan type, channels. */
    static String deviceInit(String coupon, String mode, String scanType, String... channels) {
        // Builds the data object with mch_id 28501 and the three string fields. Each channel name
        // becomes a key set to "Y"; for example, "use_wechat" adds ,"use_wechat":"Y".
        StringBuilder data = new StringBuilder("{\"mch_id\":\"28501\",\"can_use_coupon_cancellation\":\"" + coupon
                + "\",\"business_mode\":\"" + mode + "\",\"scan_type\":\"" + scanType + "\"");
        for (String channel : channels) {
            data.append(",\"").append(channel).append("\":\"Y\"");
        }
        // The data builder never closes its own brace, so the final "}}" closes both the data
        // object and the outer reply.
        return "{\"code\":0,\"msg\":\"success\",\"data\":" + data + "}}";
    }

    /** Types on the collection keypad. */
    static void type(Activity collection, String amount) {
        // Index i of digits holds the key for digit i, so c - '0' picks the key straight from the
        // character.
        int[] digits = {R.id.btn_number0, R.id.btn_number1, R.id.btn_number2, R.id.btn_number3, R.id.btn_number4,
                R.id.btn_number5, R.id.btn_number6, R.id.btn_number7, R.id.btn_number8, R.id.btn_number9};
        for (char c : amount.toCharArray()) {
            // The amount may hold only digits and '.', the only characters mapped to keys here.
            collection.findViewById(c == '.' ? R.id.btn_point : digits[c - '0']).performClick();
        }
    }

    private static void assertVisible(Activity activity, int... ids) {
        for (int id : ids) {
            // The view's resource entry name is the assertion message, so a failure names the view
            // that was not visible.
            assertEquals(activity.getResources().getResourceEntryName(id), View.VISIBLE, activity.findViewById(id).getVisibility());
        }
    }

    private static void assertGone(Activity activity, int... ids) {
        for (int id : ids) {
            // As in assertVisible, a failure is labelled with the view's resource entry name.
            assertEquals(activity.getResources().getResourceEntryName(id), View.GONE, activity.findViewById(id).getVisibility());
        }
    }
}
