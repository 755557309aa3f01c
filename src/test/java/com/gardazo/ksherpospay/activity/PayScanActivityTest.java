/*
 * Tests the scan-to-pay path for a QUICK_PAY merchant: a keyed amount opens PayScanActivity, and
 * feeding handleResult a scanned code sends the payment to the server. The test then follows the
 * order to the success, fail, timeout or network error screen. Some tests make the server answer
 * differently through the code they scan, and the timeout and offline cases check that a later
 * check or a lost network leaves no loading dialog showing. The last test builds the scan and
 * success screens directly from intent extras to check how amounts, MDR and the CNY estimate are
 * shown.
 */
package com.gardazo.ksherpospay.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.gardazo.ksherpospay.Host;
import com.gardazo.ksherpospay.HostParts;
import com.solviro.ksherboss.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.PayServer;

import static com.gardazo.ksherpospay.HostParts.code;
import static com.gardazo.ksherpospay.HostParts.keys;
import static com.gardazo.ksherpospay.HostParts.text;
import static com.gardazo.ksherpospay.activity.PayActivityTest.message;
import static com.gardazo.ksherpospay.activity.PayActivityTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 6: collecting by scanning the customer's wallet code (merchant 10002 is QUICK_PAY).
 */
@RunWith(RobolectricTestRunner.class)
public class PayScanActivityTest {
    private PayServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.boot();
    }

    @Test
    public void scannedWalletCodePaysAndTheReceiptIsPrinted() throws Exception {
        // a paired printer, connected as the Bluetooth screen does
        HostParts.openPrinter();

        Activity main = Host.login("0855555555", "555555");
        keys(main, R.id.btn_number2, R.id.btn_number0);
        main.findViewById(R.id.btn_wechat_pay).performClick();
        PayScanActivity scan = Host.next(main, PayScanActivity.class);
        assertTrue(text(scan, R.id.tv_amount), text(scan, R.id.tv_amount).endsWith(" 20"));

        // handleResult stands in for a camera read. It takes the code exactly as a scanner would
        // deliver it.
        scan.handleResult(code("134567890123456789"));
        PaySuccessActivity success = Host.next(scan, PaySuccessActivity.class);
        // The order was created by the server during the payment, so its number is taken from the
        // server rather than from the screen.
        String orderNo = server.latestOrderNo();
        assertEquals("SUCCESS", server.stateOf(orderNo));
        assertTrue(Host.screen(success).contains(orderNo));

        String printed = HostParts.paper();
        assertTrue(printed, printed.contains("SALE"));
        assertTrue(printed, printed.contains(orderNo));
        assertTrue(printed, printed.contains("THB 20.00"));
        // The receipt carries the order number as a CODE_128 barcode, as well as in its text.
        assertTrue(printed, printed.contains("[CODE_128 " + orderNo + "]"));
    }

    @Test
    public void anUnconfirmedWalletEndsOnTheTimeoutScreenWhichChecksAgainOrLeaves() throws Exception {
        PayScanActivity scan = scanScreen(R.id.btn_alipay);
        String before = server.latestOrderNo();
        scan.handleResult(code("284500000000000001"));
        // the code read again while the order settles is not paid again
        Host.waitFor("the payment sent", () -> !before.equals(server.latestOrderNo()));
        Host.settle();
        scan.handleResult(code("284567890123456789"));
        // five queries a second apart all answer NOTSURE
        PayTimeoutActivity timeout = Host.next(scan, PayTimeoutActivity.class);
        String orderNo = server.latestOrderNo();
        assertEquals("NOTSURE", server.stateOf(orderNo));
        assertTrue(Host.screen(timeout).contains("฿ 5.00"));
        // No remark section is shown on this timeout screen.
        assertEquals(View.GONE, timeout.findViewById(R.id.view_remark).getVisibility());

        // The toast is reset so that the wait below matches only the toast raised by this check.
        ShadowToast.reset();
        timeout.findViewById(R.id.btn_check).performClick();
        Host.waitFor("still paying", () -> ShadowToast.getLatestToast() != null);
        assertEquals(timeout.getString(R.string.user_is_paying), ShadowToast.getTextOfLatestToast());

        // leaving asks first and goes back to the main screen
        timeout.onBackPressed();
        assertEquals(timeout.getString(R.string.pay_time_out_close), message(ShadowDialog.getLatestDialog()));
        press(ShadowDialog.getLatestDialog(), android.R.id.button1);
        // Confirming the exit dialog queues MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(timeout).getNextStartedActivity().getComponent().getClassName());

        // the customer confirms: the check still running sees the payment
        assertTrue(server.customerPays(orderNo));
        // The check started earlier is still polling after the exit dialog, so the late payment
        // still reaches the success screen.
        PaySuccessActivity success = Host.next(timeout, PaySuccessActivity.class);
        assertTrue(Host.screen(success).contains(orderNo));
    }

    @Test
    public void goingOfflineWhileTheOrderIsPolledEndsOnTheTimeoutScreen() throws Exception {
        PayScanActivity scan = scanScreen(R.id.btn_alipay);
        String before = server.latestOrderNo();
        scan.handleResult(code("284500000000000001"));
        Host.waitFor("the payment sent", () -> !before.equals(server.latestOrderNo()));
        // the device loses its network: the next query cannot reach the server
        offline(scan);
        // The poll that cannot reach the server ends on the timeout screen, not the network error
        // screen, because a payment was already sent.
        PayTimeoutActivity timeout = Host.next(scan, PayTimeoutActivity.class);
        assertTrue(scan.isFinishing());
        assertTrue(Host.screen(timeout).contains("฿ 5.00"));
        // still offline, checking there shows the network error and leaves no loading behind
        timeout.findViewById(R.id.btn_check).performClick();
        Host.next(timeout, NetworkErrorActivity.class);
        HostParts.idle();
        // The loading dialog shown for the check must be dismissed once the error screen opens.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aPaymentScannedOfflineShowsTheNetworkErrorAndLeavesNoLoadingBehind() throws Exception {
        PayScanActivity scan = scanScreen(R.id.btn_alipay);
        offline(scan);
        // Scanning while offline fails before any order exists, so the network error screen opens
        // directly.
        scan.handleResult(code("284500000000000001"));
        Host.next(scan, NetworkErrorActivity.class);
        HostParts.idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void refusedWalletCodesEndOnTheFailScreenWithTheReasonAndRetryScansAgain() throws Exception {
        PayScanActivity scan = scanScreen(R.id.btn_wechat_pay);
        scan.handleResult(code("134500000000000002"));
        PayFailActivity fail = Host.next(scan, PayFailActivity.class);
        // This code makes the server refuse the payment, and the refusal reason is shown as
        // WeChat's insufficient-funds text.
        assertEquals(fail.getString(R.string.wx_err_NOTENOUGH), text(fail, R.id.tv_info));
        assertEquals(View.GONE, fail.findViewById(R.id.view_qrcode_tip).getVisibility());
        fail.findViewById(R.id.btn_retry).performClick();
        scan = Host.next(fail, PayScanActivity.class);
        // Retry opens a new scan screen and finishes the fail screen.
        assertTrue(fail.isFinishing());

        // a code that is no wallet's: the tip for the channel
        scan.handleResult(code("999"));
        fail = Host.next(scan, PayFailActivity.class);
        assertEquals(fail.getString(R.string.wrong_qr_code), text(fail, R.id.tv_title));
        assertEquals(fail.getString(R.string.qr_code_wechat_tip), text(fail, R.id.tv_qrcode_tip));
        assertEquals(View.GONE, fail.findViewById(R.id.viewInfo).getVisibility());
    }

    @Test
    public void amountsShowTheMdrAndTheRmbEstimate() throws Exception {
        // merchant 10001 shows RMB for WeChat (remit rates 0.9928, 0.2090)
        Host.login("0833333333", "333333");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayScanActivity.class)
                .putExtra("amount", 100d).putExtra("amount_mdr", 101.5).putExtra("channel", "wechat");
        // A server-supplied RMB amount of 2121 fen is shown as-is, ¥ 21.21. The THB line shows the
        // amount with MDR, 101.5, not the raw 100.
        PayScanActivity scan = Robolectric.buildActivity(PayScanActivity.class, new Intent(intent).putExtra("amount_rmb", 2121L)).setup().get();
        assertEquals("฿ 101.5", text(scan, R.id.tv_amount));
        assertEquals("≈ ¥ 21.21 CNY", text(scan, R.id.tv_amount_cny));
        // no RMB amount from the server: 10000 -> 9928 -> 20.74
        scan = Robolectric.buildActivity(PayScanActivity.class, intent).setup().get();
        // Without the server figure, the estimate is computed from 100 baht: 10000 hundredths ×
        // 0.9928 = 9928, then × 0.2090 = 2074.952 fen. The expected 20.74 shows the fraction is
        // dropped, not rounded up to 20.75.
        assertEquals("≈ ¥ 20.74 CNY", text(scan, R.id.tv_amount_cny));
        // With a zero amount the screen finishes already in create.
        assertTrue(Robolectric.buildActivity(PayScanActivity.class, new Intent(intent).putExtra("amount", 0d)).create().get().isFinishing());

        // paid with MDR: amount, MDR and total
        Intent paid = new Intent(RuntimeEnvironment.getApplication(), PaySuccessActivity.class)
                .putExtra("paychannel", "alipay").putExtra("solviroOrderNo", "S1").putExtra("amount", 100d)
                .putExtra("paydata", "{\"code\":0,\"data\":{\"result\":\"SUCCESS\",\"total_fee\":\"10150\",\"raw_total_fee\":\"10000\"}}");
        PaySuccessActivity success = Robolectric.buildActivity(PaySuccessActivity.class, paid).setup().get();
        assertEquals("฿ 100.00", text(success, R.id.tv_trans_amount));
        // The MDR is total_fee minus raw_total_fee: 10150 − 10000 = 150 hundredths, shown as ฿
        // 1.50.
        assertEquals("฿ 1.50", text(success, R.id.tv_mdr));
        assertEquals("฿ 101.50", text(success, R.id.tv_total_amount));
        // without MDR only the total shows
        success = Robolectric.buildActivity(PaySuccessActivity.class, paid.putExtra("paydata",
                "{\"code\":0,\"data\":{\"total_fee\":\"10000\",\"raw_total_fee\":\"10000\"}}")).setup().get();
        // When total_fee equals raw_total_fee, the MDR row is hidden.
        assertEquals(View.GONE, success.findViewById(R.id.view_mdr).getVisibility());
        assertEquals("฿ 100.00", text(success, R.id.tv_total_amount));
    }

    /** Merchant 10002's scan screen for THB 5 in the given channel. */
    private static PayScanActivity scanScreen(int channelButton) throws Exception {
        // This is merchant 10002's login, which is the QUICK_PAY merchant and so opens the scan
        // screen.
        Activity main = Host.login("0855555555", "555555");
        keys(main, R.id.btn_number5);
        main.findViewById(channelButton).performClick();
        return Host.next(main, PayScanActivity.class);
    }

    /** No network, and the server out of reach. */
    private static void offline(Activity activity) throws Exception {
        // Two steps make the device offline. Clearing the active network makes the app see no
        // connection, and pointing the API at port 1 on the loopback address makes any request
        // that is still sent fail to connect.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        HostParts.apiHost("http://127.0.0.1:1");
    }
}
