/*
 * Runs pre-authorisation end to end against the PayServer that Host.boot returns. It covers
 * freezing from the home grid, capturing and releasing from the records web page, querying a hold,
 * a failed freeze and the timeout screen. Each test logs in as the manager and freezes through
 * amountThenScan and scanCode. It then reaches each following screen with Host.next, naming the
 * class it expects. Results are read from what the screens show, from the FreezeResult in the
 * result screen's extra, and from the state the server reports for an order or hold. The records
 * page's buttons are driven by calling the JavaScript bridge directly with the JSON on the
 * matching button.
 */
package com.gardazo.ksherpospay.preauth.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.gardazo.ksherpospay.Host;
import com.gardazo.ksherpospay.HostParts;
import com.gardazo.ksherpospay.activity.WebActivity;
import com.gardazo.ksherpospay.activity.base.PayResultBaseActivity;
import com.gardazo.ksherpospay.network.PayChannel;
import com.gardazo.ksherpospay.network.entity.auth.FreezeResult;
import com.gardazo.ksherpospay.view.ViewHeader;
import com.gardazo.ksherpospay.view.ViewPreAuthInfo;
import com.gardazo.ksherpospay.webview.JavaScriptinterface;
import com.solviro.ksherboss.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.PayServer;

import static com.gardazo.ksherpospay.HostParts.buttonArg;
import static com.gardazo.ksherpospay.HostParts.code;
import static com.gardazo.ksherpospay.HostParts.pad;
import static com.gardazo.ksherpospay.HostParts.text;
import static com.gardazo.ksherpospay.HostParts.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 12: Alipay pre-authorisation against the stand-in server (data.json wallet codes decide the
 * freeze: 1345...6789 freezes, ...0001 waits, ...0002 lacks balance, unlisted codes are invalid).
 */
@RunWith(RobolectricTestRunner.class)
public class PreAuthFlowTest {
    /**
     * The manager logs in with this number and the password "111111" in every test; amountThenScan
     * asserts that this login shows the pre-auth button.
     */
    private static final String MANAGER = "0811111111";
    private static final String CODE_FREEZES = "134567890123456789";
    private static final String CODE_WAITS = "134500000000000001";
    private static final String CODE_NOT_ENOUGH = "134500000000000002";

    /**
     * Set in setUp from Host.boot; the tests ask it for the state of an order or hold and use it
     * to complete a waiting payment.
     */
    private PayServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.boot();
    }

    @Test
    public void freezeFromHomeGridShowsTheHold() throws Exception {
        Activity main = Host.login(MANAGER, "111111");
        PreAuthScanActivity scan = amountThenScan(main, "12.5");
        // The amount "12.5" typed on the pad is shown as 12.50 on the scan screen.
        assertTrue(Host.screen(scan).contains("12.50"));
        PreAuthSuccessActivity ok = scanCode(scan, CODE_FREEZES, PreAuthSuccessActivity.class);

        assertEquals(ok.getString(R.string.pre_auth_type_auth), text(ok, R.id.headerCenterTitle));
        ViewPreAuthInfo info = ok.findViewById(R.id.viewInfo);
        assertTrue(info.getAuthAmount().getText().toString().endsWith(" 12.50"));
        // The hold number on screen must be the auth_no in the result extra, and the server must
        // report that hold as FROZEN.
        String authNo = info.getAlipayPreauthNo().getText().toString();
        assertEquals(authNo, hold(ok).auth_no);
        assertEquals("FROZEN", server.stateOf(authNo));
    }

    @Test
    public void captureFromTheRecordsPageTakesPartOfTheHold() throws Exception {
        Activity main = Host.login(MANAGER, "111111");
        String authNo = hold(scanCode(amountThenScan(main, "40"), CODE_FREEZES, PreAuthSuccessActivity.class)).auth_no;
        PreAuthRecordActivity records = records(main);
        WebView page = webView(records);

        // Calls the bridge the way the page's captureFunds button would, with that button's JSON.
        bridge(page, "captureFunds", authNo);
        PreAuthCaptureActivity capture = Host.next(records, PreAuthCaptureActivity.class);
        assertTrue(Host.screen(capture).contains("40.00"));
        // Captures 5 of the 40 held.
        pad(capture, "5");
        capture.findViewById(R.id.btn_confirm).performClick();
        // Confirm asks once more in a dialog before the capture goes through.
        confirmDialog();
        PreAuthSuccessActivity ok = Host.next(capture, PreAuthSuccessActivity.class);

        assertEquals(ok.getString(R.string.pre_auth_type_capture), text(ok, R.id.headerCenterTitle));
        ViewPreAuthInfo info = ok.findViewById(R.id.viewInfo);
        // After a capture, the amount row is titled transaction_amount_ instead of the freeze
        // title.
        assertEquals(ok.getString(R.string.transaction_amount_), info.getTitleAuthAmount().getText().toString());
        assertTrue(info.getAuthAmount().getText().toString().endsWith(" 5.00"));
        // The capture is an order of its own, looked up by the order number in the success
        // screen's extra.
        assertEquals("SUCCESS", server.stateOf(ok.getIntent().getStringExtra(PayResultBaseActivity.EXTRA_SOLVIRO_ORDERNO)));
        // the page, loaded again, offers what is left of the hold
        assertTrue(buttonArg(Host.loadPage(page), "captureFunds", "\"" + authNo + "\"").contains("\"35.00\""));
    }

    @Test
    public void releaseByPercentFromTheRecordsPageGivesTheHoldBack() throws Exception {
        Activity main = Host.login(MANAGER, "111111");
        String authNo = hold(scanCode(amountThenScan(main, "20"), CODE_FREEZES, PreAuthSuccessActivity.class)).auth_no;
        PreAuthRecordActivity records = records(main);
        WebView page = webView(records);

        bridge(page, "releaseFunds", authNo);
        PreAuthReleaseActivity release = Host.next(records, PreAuthReleaseActivity.class);
        // Switches the pad to percentage before typing.
        release.findViewById(R.id.view_percent).performClick();
        pad(release, "100");
        // 100 % of the 20 held gives the amount 20.
        assertEquals("20", text(release, R.id.tv_amount_input));
        release.findViewById(R.id.btn_confirm).performClick();
        confirmDialog();
        PreAuthSuccessActivity ok = Host.next(release, PreAuthSuccessActivity.class);

        assertEquals(ok.getString(R.string.pre_auth_release), text(ok, R.id.headerCenterTitle));
        ViewPreAuthInfo info = ok.findViewById(R.id.viewInfo);
        // A release titles the amount row with the release label and a colon.
        assertEquals(ok.getString(R.string.pre_auth_release) + ":", info.getTitleAuthAmount().getText().toString());
        assertTrue(info.getAuthAmount().getText().toString().endsWith(" 20.00"));
        // nothing is left: the page no longer offers capture or release for this hold
        assertNull(buttonArg(Host.loadPage(page), "releaseFunds", "\"" + authNo + "\""));
    }

    @Test
    public void queryByScanOrTypedNumberOpensTheDetailsPage() throws Exception {
        Activity main = Host.login(MANAGER, "111111");
        FreezeResult held = hold(scanCode(amountThenScan(main, "15"), CODE_FREEZES, PreAuthSuccessActivity.class));
        PreAuthRecordActivity records = records(main);
        ViewHeader header = records.findViewById(R.id.viewHeader);

        // The header's right icon opens the query scan.
        header.getRightIcon().performClick();
        PreAuthQueryScanActivity scan = Host.next(records, PreAuthQueryScanActivity.class);
        // Scanning the hold's auth_no finds it: the details page lists its order number and the
        // state FROZEN.
        scan.handleResult(code(held.auth_no));
        String html = Host.loadPage(webView(Host.next(scan, WebActivity.class)));
        assertTrue(html, html.contains("<td>" + held.solviro_order_no + "</td>") && html.contains("<td>FROZEN</td>"));

        header.getRightIcon().performClick();
        PreAuthQueryScanActivity scan2 = Host.next(records, PreAuthQueryScanActivity.class);
        // The input button opens typing instead of scanning.
        scan2.findViewById(R.id.btn_input).performClick();
        PreAuthQueryInputActivity input = Host.next(scan2, PreAuthQueryInputActivity.class);
        // Confirming an empty field shows a toast and stays on the screen.
        input.findViewById(R.id.btn_confirm).performClick();
        assertEquals(input.getString(R.string.transaction_order_number_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) input.findViewById(R.id.et_input)).setText(" " + held.solviro_order_no + " ");
        // The spaces around the typed order number are expected to be ignored, and the page then
        // lists the auth_no.
        input.findViewById(R.id.btn_confirm).performClick();
        html = Host.loadPage(webView(Host.next(input, WebActivity.class)));
        assertTrue(html, html.contains("<td>" + held.auth_no + "</td>"));
    }

    @Test
    public void failedFreezeShowsTheReasonAndRetryScansAgain() throws Exception {
        Activity main = Host.login(MANAGER, "111111");
        PreAuthFailActivity fail = scanCode(amountThenScan(main, "30"), CODE_NOT_ENOUGH, PreAuthFailActivity.class);
        // Lack of balance shows the wx_err_NOTENOUGH text as the reason.
        assertEquals(fail.getString(R.string.wx_err_NOTENOUGH), text(fail, R.id.tv_info));

        fail.findViewById(R.id.btn_retry).performClick();
        PreAuthScanActivity again = Host.next(fail, PreAuthScanActivity.class);
        // Retry goes back to the scan screen with the same amount, 30.00.
        assertTrue(Host.screen(again).contains("30.00"));
        // An unknown code gives the wrong-QR title, shows the code tip and hides the reason line.
        PreAuthFailActivity wrong = scanCode(again, "999", PreAuthFailActivity.class);
        assertEquals(wrong.getString(R.string.wrong_qr_code), text(wrong, R.id.tv_title));
        assertTrue(wrong.findViewById(R.id.view_qrcode_tip).isShown());
        assertFalse(wrong.findViewById(R.id.tv_info).isShown());
    }

    @Test
    public void timeoutScreenQueriesUntilTheHoldSettles() throws Exception {
        Activity main = Host.login(MANAGER, "111111");
        // the wallet keeps answering NOTSURE: after its five queries the scan hands over
        PreAuthScanActivity scan = amountThenScan(main, "25");
        // This code starts queries that keep answering NOTSURE.
        scan.handleResult(code(CODE_WAITS));
        // the code read again while the hold settles freezes nothing more
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Host.settle();
        // The screen reached after both reads must be the timeout screen.
        PreAuthTimeoutActivity timeout = scanCode(scan, CODE_FREEZES, PreAuthTimeoutActivity.class);
        String solviroOrderNo = timeout.getIntent().getStringExtra(PayResultBaseActivity.EXTRA_SOLVIRO_ORDERNO);
        // The server still holds the order as NOTSURE, so the check on this screen cannot succeed
        // yet.
        assertEquals("NOTSURE", server.stateOf(solviroOrderNo));

        // still waiting: a toast each answer, and after ten queries the check gives up
        timeout.findViewById(R.id.btn_check).performClick();
        // The progress dialog shown while the check queries; the wait ends when it closes.
        Dialog progress = ShadowDialog.getLatestDialog();
        Host.waitFor("the check to give up", () -> !progress.isShowing());
        assertEquals(timeout.getString(R.string.user_is_paying), ShadowToast.getTextOfLatestToast());
        // Only after the check has given up is the customer's payment made, and customerPays must
        // succeed for the waiting order.
        assertTrue(server.customerPays(solviroOrderNo));
        // Five more seconds of the main looper must not open any screen, since the earlier check
        // has ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(timeout).peekNextStartedActivity());

        // frozen now: the next check opens the success screen
        timeout.findViewById(R.id.btn_check).performClick();
        // With the order paid, one check now opens the success screen, whose extra holds a hold
        // with an auth_no.
        PreAuthSuccessActivity ok = Host.next(timeout, PreAuthSuccessActivity.class);
        assertFalse(hold(ok).auth_no.isEmpty());

        // an order the server does not know ends on the fail screen with its message
        Intent intent = new Intent(main, PreAuthTimeoutActivity.class);
        // Builds the timeout screen's extra by hand with an order number the server does not have;
        // the other arguments are empty or 1.
        PayResultBaseActivity.writeExtra(intent, PayChannel.ALIPAY, "NO-SUCH-ORDER", "", "", 1, "", "", "");
        PreAuthTimeoutActivity unknown = Robolectric.buildActivity(PreAuthTimeoutActivity.class, intent).setup().get();
        unknown.findViewById(R.id.btn_check).performClick();
        PreAuthFailActivity fail = Host.next(unknown, PreAuthFailActivity.class);
        // The fail screen shows the server's message as it stands.
        assertEquals("The order does not exist", text(fail, R.id.tv_info));
    }

    // ------------------------------------------------------------------ what the user does

    /** Home grid → pre-auth → amount on the pad → confirm: the scan screen. */
    static PreAuthScanActivity amountThenScan(Activity main, String amount) {
        // The pre-auth button must be shown on the home grid for this login.
        assertTrue(main.findViewById(R.id.btn_pre_auth).isShown());
        main.findViewById(R.id.btn_pre_auth).performClick();
        PreAuthActivity pad = Host.next(main, PreAuthActivity.class);
        // The amount string goes through HostParts.pad, then confirm opens the scan screen.
        pad(pad, amount);
        pad.findViewById(R.id.btn_confirm).performClick();
        return Host.next(pad, PreAuthScanActivity.class);
    }

    /** The camera reads the customer's code; returns the screen the scan leads to. */
    static <T extends Activity> T scanCode(PreAuthScanActivity scan, String code, Class<T> next) {
        // handleResult receives the code as if the camera had read it, and Host.next returns the
        // screen of the given class.
        scan.handleResult(code(code));
        return Host.next(scan, next);
    }

    private static PreAuthRecordActivity records(Activity main) {
        main.findViewById(R.id.btn_pre_auth_record).performClick();
        return Host.next(main, PreAuthRecordActivity.class);
    }

    /** The page's script calling the bridge with the JSON on the hold's capture or release button. */
    private static void bridge(WebView page, String method, String authNo) throws Exception {
        // buttonArg finds, in the page's HTML, the JSON argument of the method's button whose call
        // holds the quoted authNo; the release test expects null when there is no such button.
        String json = buttonArg(Host.loadPage(page), method, "\"" + authNo + "\"");
        assertNotNull(method + " for " + authNo, json);
        // The bridge object is taken from the WebView and called directly; "captureFunds" picks
        // capture, and any other name picks release.
        JavaScriptinterface client = HostParts.bridge(page);
        if ("captureFunds".equals(method)) {
            client.captureFunds(json);
        } else {
            client.releaseFunds(json);
        }
    }

    private static void confirmDialog() {
        // button1 is the dialog's positive button.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
    }

    // ------------------------------------------------------------------ what the screens show

    private static FreezeResult hold(PayResultBaseActivity result) {
        // Parses the pay data extra that the result screen was started with into a FreezeResult.
        FreezeResult hold = new FreezeResult();
        hold.parse(result.getIntent().getStringExtra(PayResultBaseActivity.EXTRA_PAYDATA));
        return hold;
    }


}
