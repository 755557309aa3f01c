/*
 * Runs a Japanese merchant's sales through the real screens against the server that Host.boot()
 * starts. The server is kept so a test can read the latest order number it issued. The first test
 * collects 300 by one QR code, enters a POS number after success, sees it on screen and on the
 * receipt, then finds the order by that number through refund. The second checks that a second
 * code read while the first order settles makes no new order. The third covers the POS number
 * input's error, the setting switch stored through SettingUtils, the contact screen and the single
 * QR banner. putAndWait clicks the switch and blocks until a put succeeds.
 */
package com.gardazo.ksherpospay.japan.activity;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.gardazo.ksherpospay.Host;
import com.gardazo.ksherpospay.HostParts;
import com.gardazo.ksherpospay.activity.SettingActivity;
import com.gardazo.ksherpospay.activity.TradeQueryInputActivity;
import com.gardazo.ksherpospay.activity.WebActivity;
import com.gardazo.ksherpospay.coupon.activity.CollectionActivity;
import com.gardazo.ksherpospay.coupon.activity.MainActivity;
import com.gardazo.ksherpospay.coupon.activity.PaySuccessActivity;
import com.gardazo.ksherpospay.coupon.activity.PayTimeoutActivity;
import com.gardazo.ksherpospay.network.entity.DeviceInitResult;
import com.gardazo.ksherpospay.tools.SettingUtils;
import com.gardazo.ksherpospay.utils.Pref;
import com.gardazo.ksherpospay.view.MyProgressDialog;
import com.google.android.material.navigation.NavigationView;
import com.solviro.ksherboss.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.PayServer;

import static com.gardazo.ksherpospay.HostParts.code;
import static com.gardazo.ksherpospay.HostParts.pad;
import static com.gardazo.ksherpospay.HostParts.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Japan screens (PLAN.md job 11) for the JPY merchant 30001 of the stand-in server's data, which
 * has POS numbers and the one QR code on.
 */
@RunWith(RobolectricTestRunner.class)
public class PayScanActivityTest {
    private PayServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.boot();
    }

    @Test
    public void japanCashierPaysByOneQrCodeAndFindsTheOrderByItsPosNumber() throws Exception {
        // Opens the printer so the receipt text can later be read back through HostParts.paper().
        HostParts.openPrinter();
        // the first start stores Japanese and restarts the main screen
        MainActivity main = Host.next(Host.login("09087654321", "777777"), MainActivity.class);
        Host.settle();
        main.findViewById(R.id.btn_collection).performClick();
        CollectionActivity collection = Host.next(main, CollectionActivity.class);
        // The decimal point key is disabled, so the 300 typed next is whole yen.
        assertFalse(collection.findViewById(R.id.btn_point).isEnabled());
        collection.findViewById(R.id.btn_number3).performClick();
        collection.findViewById(R.id.btn_number0).performClick();
        collection.findViewById(R.id.btn_number0).performClick();
        collection.findViewById(R.id.next).performClick();
        PayScanActivity scan = Host.next(collection, PayScanActivity.class);
        // With one QR code the all-wallet banner is hidden, the Alipay+ logo shows and JKOPay's
        // does not.
        assertEquals(View.GONE, scan.findViewById(R.id.view_top_all).getVisibility());
        assertEquals(View.VISIBLE, scan.findViewById(R.id.logo_alipayplus).getVisibility());
        assertEquals(View.GONE, scan.findViewById(R.id.logo_jkopay).getVisibility());
        // Feeds a customer code straight to the screen's scan result handler, as if it had been
        // scanned.
        scan.handleResult(code("134567890123456789"));

        PaySuccessActivity success = Host.next(scan, PaySuccessActivity.class);
        String orderNo = server.latestOrderNo();
        // Any progress dialog shown during payment must be closed by the time the success screen
        // is up.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse("no waiting dialog is left up", dialog instanceof MyProgressDialog && dialog.isShowing());
        }
        assertTrue(Host.screen(success).contains(success.getString(R.string.wechat_pay)));
        // Success opens the POS number input on its own, and the receipt stays empty until a
        // number is given.
        PosNoInputActivity posNo = Host.next(success, PosNoInputActivity.class);
        assertEquals("the receipt waits for the POS number", "", HostParts.paper());
        pad(posNo, "70012");
        // After five digits confirm is still disabled; the sixth digit, typed next, enables it.
        assertFalse(posNo.findViewById(R.id.btn_confirm).isEnabled());
        pad(posNo, "3");
        posNo.findViewById(R.id.btn_confirm).performClick();
        Host.waitFor("POS no. accepted", posNo::isFinishing);
        // The input has finished, but its result is handed to the success screen by hand, using
        // the result code and intent the input set.
        shadowOf(success).receiveResult(shadowOf(success).getNextStartedActivityForResult().intent,
                shadowOf(posNo).getResultCode(), shadowOf(posNo).getResultIntent());
        assertTrue(Host.screen(success).contains("700123"));
        assertTrue(HostParts.paper().contains(HostParts.row("POS no.", "700123")));

        // Refund by POS number goes through the refund choice screen and a typed query to an order
        // page in a WebView.
        main.findViewById(R.id.btn_refund).performClick();
        RefundSelectActivity select = Host.next(main, RefundSelectActivity.class);
        select.findViewById(R.id.btn_refund_pos_no).performClick();
        TradeQueryInputActivity input = Host.next(select, TradeQueryInputActivity.class);
        ((EditText) input.findViewById(R.id.et_input)).setText("700123");
        input.findViewById(R.id.btn_confirm).performClick();
        String page = Host.loadPage(webView(Host.next(input, WebActivity.class)));
        assertTrue(page.contains(orderNo));
        // Japan's merchant order numbers are the 17 digits of the time, without the device suffix
        Matcher mchOrderNo = Pattern.compile("Merchant order no</th><td>([^<]*)<").matcher(page);
        assertTrue(mchOrderNo.find());
        assertTrue(mchOrderNo.group(1), mchOrderNo.group(1).matches("\\d{17}"));
        // only a manager may switch POS numbers
        PosNoSettingActivity setting = Robolectric.buildActivity(PosNoSettingActivity.class).setup().get();
        assertFalse(setting.findViewById(R.id.cb_pos_no).isEnabled());
    }

    /** The customer's code read again while the order is being settled charges nothing more. */
    @Test
    public void aCodeReadAgainWhileTheOrderSettlesIsNotPaidAgain() throws Exception {
        MainActivity main = Host.next(Host.login("09087654321", "777777"), MainActivity.class);
        Host.settle();
        main.findViewById(R.id.btn_collection).performClick();
        CollectionActivity collection = Host.next(main, CollectionActivity.class);
        collection.findViewById(R.id.btn_number5).performClick();
        collection.findViewById(R.id.next).performClick();
        PayScanActivity scan = Host.next(collection, PayScanActivity.class);
        // Recorded before the first read, so the wait below can tell when a new order has been
        // made.
        String before = server.latestOrderNo();
        // The first code leaves its order pending with the wallet.
        scan.handleResult(code("134500000000000001"));
        Host.waitFor("the order waiting for the wallet", () -> !before.equals(server.latestOrderNo()));
        Host.settle();
        String orderNo = server.latestOrderNo();
        // A second code during settling ends on the timeout screen, and latestOrderNo is
        // unchanged, so no second order was made.
        scan.handleResult(code("134567890123456789"));
        Host.next(scan, PayTimeoutActivity.class);
        assertEquals(orderNo, server.latestOrderNo());
    }

    @Test
    public void posNumberSettingRefundChoiceAndContact() throws Exception {
        MainActivity main = Host.next(Host.login("09012345678", "666666"), MainActivity.class);
        Host.settle();
        // Opens the POS number input directly for an all-zero order number that the server does
        // not know.
        PosNoInputActivity.showForResult(main, "00000000000000000000", com.gardazo.ksherpospay.network.PayChannel.WECHAT, 1);
        PosNoInputActivity posNo = Host.next(main, PosNoInputActivity.class);
        // onKeyDown returns true for Back, so the screen consumes the key.
        assertTrue(posNo.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        pad(posNo, "123456");
        posNo.findViewById(R.id.btn_confirm).performClick();
        Host.waitFor("server answer", () -> ShadowToast.getLatestToast() != null);
        // For an unknown order the server's message comes back as a toast, and the input stays
        // open.
        assertEquals("The order does not exist", ShadowToast.getTextOfLatestToast());
        assertFalse(posNo.isFinishing());

        NavigationView nav = main.findViewById(R.id.navigation_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.action_settings));
        SettingActivity settings = Host.next(main, SettingActivity.class);
        settings.findViewById(R.id.item_pos_no).performClick();
        PosNoSettingActivity setting = Host.next(settings, PosNoSettingActivity.class);
        Host.settle();
        CheckBox posNoBox = setting.findViewById(R.id.cb_pos_no);
        // For this login the switch is both enabled and on.
        assertTrue(posNoBox.isEnabled() && posNoBox.isChecked());
        // Turning it off and waiting for the put means the refund check below sees POS numbers
        // off.
        putAndWait(posNoBox);
        // Japan without POS numbers: refund by typed order number only
        main.findViewById(R.id.btn_refund).performClick();
        // Refund now goes straight to the typed query screen, with its scan button hidden.
        assertEquals(View.GONE, Host.next(main, TradeQueryInputActivity.class).findViewById(R.id.btn_scan).getVisibility());
        // The local pos_no is set to "1", yet the new setting screen unticks the box once the
        // server's stored value arrives.
        Pref.putString(main, "pos_no", "1");
        setting = Robolectric.buildActivity(PosNoSettingActivity.class).setup().get();
        CheckBox stored = setting.findViewById(R.id.cb_pos_no);
        Host.waitFor("the server's pos_no", () -> !stored.isChecked());
        // Flipping the switch again stores POS numbers as on at the server.
        putAndWait(stored);

        // The service menu item opens the Japan contact screen.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.action_solviro_service));
        Host.next(main, ContactJPActivity.class);

        // all four wallets of a one-QR merchant show as one banner
        DeviceInitResult.setData("{\"code\":0,\"msg\":\"\",\"data\":{\"scan_type\":\"QUICK_PAY\",\"use_wechat\":\"Y\","
                + "\"use_alipay\":\"Y\",\"use_jkopay\":\"Y\",\"use_alipayplus\":\"Y\"}}");
        // The device data, with scan type QUICK_PAY and all four wallets on, is set before this
        // screen is built. The all-wallet banner then replaces the common one.
        PayScanActivity scan = Robolectric.buildActivity(PayScanActivity.class,
                new Intent().putExtra("amount", 500d)).setup().get();
        assertEquals(View.VISIBLE, scan.findViewById(R.id.view_top_all).getVisibility());
        assertEquals(View.GONE, scan.findViewById(R.id.view_top_common).getVisibility());
    }

    /** Flips the POS number box and waits until the server stored the setting. */
    private static void putAndWait(CheckBox box) {
        // A one-element array lets the anonymous callback set a flag that the waiting lambda can
        // read.
        boolean[] stored = new boolean[1];
        SettingUtils.SettingCallback callback = new SettingUtils.SettingCallback() {
            public void onGetSuccess(String tag, List<SettingUtils.Config> configs) {
            }

            public void onGetFail(String tag, String msg) {
            }

            public void onPutSuccess(String tag) {
                stored[0] = true;
            }

            public void onPutFail(String tag, String msg) {
            }
        };
        // The callback is registered before the click so the put's answer cannot be missed, and
        // removed afterwards so later tests do not receive it.
        SettingUtils.getInstance().registerSettingCallback(callback);
        box.performClick();
        Host.waitFor("put_setting", () -> stored[0]);
        SettingUtils.getInstance().unregisterSettingCallback(callback);
    }

}
