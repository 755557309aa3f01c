/*
 * Drives the QR-code collection screen through the real login and keypad against the pay server
 * that Host.boot starts. Each test logs in, keys an amount or opens PayActivity directly, then
 * reads the order number from the screen. It uses that number to query or change the order on the
 * server, and drives the main looper by hand so the polling timers and the voice prompt run. The
 * static helpers press, message and idleAndAnswer are shared with PayScanActivityTest. tearDown
 * turns the voice prompt back on because some tests switch it off in shared preferences.
 */
package com.gardazo.ksherpospay.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.gardazo.ksherpospay.Application;
import com.gardazo.ksherpospay.Host;
import com.gardazo.ksherpospay.network.NetworkAPI;
import com.gardazo.ksherpospay.network.PayChannel;
import com.gardazo.ksherpospay.utils.Pref;
import com.solviro.ksherboss.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.PayServer;

import static com.gardazo.ksherpospay.HostParts.keys;
import static com.gardazo.ksherpospay.HostParts.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 5: collecting by QR code (the customer scans the terminal's code), merchant 10001 (JSAPI).
 */
@RunWith(RobolectricTestRunner.class)
public class PayActivityTest {
    private PayServer server;
    /**
     * Filled by the MediaPlayer create listener in setUp, so a test can count the prompts the
     * screen created and inspect their state.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = Host.boot();
        // the device plays any prompt for a minute
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Each player the app creates is recorded here, so an empty list later proves no prompt
        // was created at all.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void tearDown() {
        // Tests that silence the prompt write false to this preference, and the preference
        // outlives the test. Restoring true keeps the next test's expectations of one started
        // player valid.
        Pref.putBoolean(Application.getInstance(), "open_voice_prompt", true);
    }

    @Test
    public void keypadToQrThenCustomerPaysShowsSuccess() throws Exception {
        Activity main = Host.login("0833333333", "333333");
        keys(main, R.id.btn_number1, R.id.btn_number2, R.id.btn_point, R.id.btn_number5);
        main.findViewById(R.id.btn_wechat_pay).performClick();

        PayActivity pay = Host.next(main, PayActivity.class);
        assertNotNull(((ImageView) pay.findViewById(R.id.iv_qrcode)).getDrawable());
        assertEquals("฿ 12.5", text(pay, R.id.tv_amount));
        // 1250 hundredths at the merchant's fee_rate 0.2075 are 259 fen
        assertEquals("≈ ¥ 2.59 CNY", text(pay, R.id.tv_amount_cny));
        // The screen shows the order number behind a "NO." prefix, which is cut off to get the
        // number the server knows.
        String orderNo = text(pay, R.id.tv_order_no).substring("NO.".length());
        assertEquals("NOTPAY", server.stateOf(orderNo));

        // the voice prompt plays two seconds in
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After two seconds of looper time exactly one player exists and has started, so the
        // prompt neither repeats nor waits for payment.
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());

        assertTrue(server.customerPays(orderNo));
        PaySuccessActivity success = Host.next(pay, PaySuccessActivity.class);
        // The QR screen finishes as the success screen opens, so back does not return to a paid
        // order.
        assertTrue(pay.isFinishing());
        String screen = Host.screen(success);
        assertTrue(screen, screen.contains(orderNo));
        assertTrue(screen, screen.contains("฿ 12.50"));
        assertTrue(screen, screen.contains(success.getString(R.string.wechat_pay)));
    }

    @Test
    public void keypadBuildsADecimalAmountAndEnablesPayOnlyAboveZero() throws Exception {
        Activity main = Host.login("0833333333", "333333");
        View wechat = main.findViewById(R.id.btn_wechat_pay);
        View alipay = main.findViewById(R.id.btn_alipay);
        // Two zeros give "0" because a leading zero gives way. The point and a final zero then
        // give "0.0", whose value is still zero.
        keys(main, R.id.btn_number0, R.id.btn_number0, R.id.btn_point, R.id.btn_number0);
        assertEquals("0.0", text(main, R.id.text_keyboard_number));
        assertFalse(wechat.isEnabled() || alipay.isEnabled());
        // The 5 makes "0.05". The second point is ignored, since the text already has one.
        keys(main, R.id.btn_number5, R.id.btn_point);
        assertEquals("0.05", text(main, R.id.text_keyboard_number));
        assertTrue(wechat.isEnabled() && alipay.isEnabled());
        // Five deletions empty the four characters of "0.05", and an emptied amount shows "0"
        // rather than a blank.
        keys(main, R.id.btn_del, R.id.btn_del, R.id.btn_del, R.id.btn_del, R.id.btn_del);
        assertEquals("0", text(main, R.id.text_keyboard_number));
        assertFalse(wechat.isEnabled());
        // a leading zero gives way; eight characters at most
        keys(main, R.id.btn_number7, R.id.btn_number6, R.id.btn_number5, R.id.btn_number4, R.id.btn_number3,
                R.id.btn_number2, R.id.btn_number1, R.id.btn_point, R.id.btn_number9);
        // Seven digits and the point fill the eight-character limit, so the trailing 9 is dropped.
        assertEquals("7654321.", text(main, R.id.text_keyboard_number));
        main.findViewById(R.id.btn_del).performLongClick();
        assertEquals("0", text(main, R.id.text_keyboard_number));
        assertFalse(alipay.isEnabled());
        // a zero amount starts nothing
        alipay.setEnabled(true);
        alipay.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No activity was queued, so no order was started for zero.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void switchingChannelClosesTheOrderAndOpensANewOneAndBackClosesIt() throws Exception {
        Pref.putBoolean(Application.getInstance(), "open_voice_prompt", false);
        Activity main = Host.login("0833333333", "333333");
        keys(main, R.id.btn_number3, R.id.btn_number0);
        main.findViewById(R.id.btn_wechat_pay).performClick();
        PayActivity wechat = Host.next(main, PayActivity.class);
        String first = text(wechat, R.id.tv_order_no).substring("NO.".length());

        RadioButton toAlipay = wechat.findViewById(R.id.rb_alipay);
        // A touch-down on the Alipay radio button, rather than a click, is what raises the
        // confirmation dialog in this flow.
        toAlipay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals("Switch the payment to Alipay?", message(ShadowDialog.getLatestDialog()));
        // button1 is the dialog's positive button and button2 its negative one.
        press(ShadowDialog.getLatestDialog(), android.R.id.button1);
        PayActivity alipay = Host.next(wechat, PayActivity.class);
        // The first screen finishes only after its order has been closed on the server, so the
        // test waits before checking the server state.
        Host.waitFor("the first QR screen closing", wechat::isFinishing);
        assertEquals("CLOSED", server.stateOf(first));
        String second = text(alipay, R.id.tv_order_no).substring("NO.".length());
        assertNotEquals(first, second);
        assertTrue(((RadioButton) alipay.findViewById(R.id.rb_alipay)).isChecked());
        // The amount is keyed as 30, and the Alipay screen shows no CNY estimate, unlike WeChat.
        assertEquals("฿ 30", text(alipay, R.id.tv_amount));
        assertEquals(View.GONE, alipay.findViewById(R.id.tv_amount_cny).getVisibility());

        // back asks first: "no" keeps the order, "yes" closes it and leaves
        alipay.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        press(ShadowDialog.getLatestDialog(), android.R.id.button2);
        assertFalse(alipay.isFinishing());
        alipay.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        press(ShadowDialog.getLatestDialog(), android.R.id.button1);
        Host.waitFor("close", alipay::isFinishing);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CLOSED", server.stateOf(second));
        // The toast is checked only after idling the looper, because it is posted after the close
        // reply.
        assertEquals(alipay.getString(R.string.order_has_closed), ShadowToast.getTextOfLatestToast());
        // the prompt was switched off
        assertTrue(players.isEmpty());
    }

    @Test
    public void aCouponGoesWithTheOrderOfTheSwitchedChannelAndIsRedeemedWhenPaid() throws Exception {
        Pref.putBoolean(Application.getInstance(), "open_voice_prompt", false);
        Activity main = Host.login("0833333333", "333333");
        // Opens the WeChat QR screen directly with a coupon code. The 27 passed here is the same
        // value that couponCheck receives below.
        PayActivity.show(main, PayChannel.WECHAT, 27, "886000000005", 3000, false);
        PayActivity wechat = Host.next(main, PayActivity.class);
        RadioButton toAlipay = wechat.findViewById(R.id.rb_alipay);
        toAlipay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        press(ShadowDialog.getLatestDialog(), android.R.id.button1);
        PayActivity alipay = Host.next(wechat, PayActivity.class);

        assertTrue(server.customerPays(text(alipay, R.id.tv_order_no).substring("NO.".length())));
        Host.next(alipay, PaySuccessActivity.class);
        // A one-element array lets the anonymous callback store the reply while the local
        // reference stays effectively final.
        String[] check = new String[1];
        NetworkAPI.getInstance().couponCheck("886000000005", 27, new NetworkAPI.NetworkCallback() {
            public void onSuccess(int code, String body) {
                check[0] = body;
            }

            public void onError(int code, String body) {
                check[0] = body;
            }
        });
        // Both callbacks store the body, so the wait ends on either outcome and the assertion
        // below decides which outcome was expected.
        Host.waitFor("coupon check", () -> check[0] != null);
        assertTrue(check[0], check[0].contains("The coupon is used"));
    }

    @Test
    public void pollingWaitsWhileUnpaidAndAnOrderClosedElsewhereFailsWithRetry() throws Exception {
        Activity main = Host.login("0833333333", "333333");
        keys(main, R.id.btn_number8);
        main.findViewById(R.id.btn_alipay).performClick();
        PayActivity pay = Host.next(main, PayActivity.class);
        String orderNo = text(pay, R.id.tv_order_no).substring("NO.".length());

        // two polls (5 s, then every 3 s) see NOTPAY: the QR stays
        idleAndAnswer(9);
        assertNull(shadowOf(pay).peekNextStartedActivity());
        assertFalse(pay.isFinishing());

        // another terminal closes the order: the next poll ends on the fail screen
        closeElsewhere(orderNo);
        // The poll after the close sees the order closed and opens the fail screen for the keyed ฿
        // 8.
        PayFailActivity fail = Host.next(pay, PayFailActivity.class);
        assertTrue(Host.screen(fail).contains("฿ 8.00"));
        fail.findViewById(R.id.btn_retry).performClick();
        PayActivity again = Host.next(fail, PayActivity.class);
        // Retry creates a fresh order in the same channel rather than reusing the closed one.
        assertNotEquals(orderNo, text(again, R.id.tv_order_no).substring("NO.".length()));
        assertTrue(((RadioButton) again.findViewById(R.id.rb_alipay)).isChecked());
    }

    @Test
    public void anOrderTheServerDoesNotKnowYetIsPolledOn() throws Exception {
        Host.login("0833333333", "333333");
        String reply = "{\"code\":0,\"data\":{\"result\":\"SUCCESS\",\"mch_order_no\":\"X1\","
                + "\"solviro_order_no\":\"NO-SUCH-ORDER\",\"total_fee\":\"500\",\"imgdat\":\"\"}}";
        // The screen takes the order reply as an extra. This reply names an order number the
        // server has never issued.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayActivity.class)
                .putExtra(PayActivity.EXTRA_CONTENT, reply).putExtra("channel", "wechat");
        PayActivity pay = Robolectric.buildActivity(PayActivity.class, intent).setup().get();
        // Twelve seconds of polls all find the order unknown, and the screen keeps waiting instead
        // of failing or finishing.
        idleAndAnswer(12);
        assertNull(shadowOf(pay).peekNextStartedActivity());
        assertFalse(pay.isFinishing());
        // without the order reply the screen closes at once
        assertTrue(Robolectric.buildActivity(PayActivity.class).setup().get().isFinishing());
    }

    /** Lets the app's timers run for the given seconds, giving the server time to answer each poll. */
    static void idleAndAnswer(int seconds) throws InterruptedException {
        // Each step advances the looper by 500 ms and then sleeps 60 ms of real time for the
        // server thread to answer. For example, 9 seconds gives 18 steps, which is 9 s of looper
        // time and about 1.1 s of real waiting.
        for (int i = 0; i < seconds * 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(60);
        }
        // A final idle runs whatever the last replies posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Closes the order through the server with this terminal's session, as another terminal would. */
    private void closeElsewhere(String orderNo) throws Exception {
        // Writing a body through setDoOutput turns the request into a POST of a form-encoded order
        // number.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/SolviroPay/order_close_edc").openConnection();
        c.setDoOutput(true);
        // The request carries the session cookie stored at login, so the server accepts it as this
        // terminal's own request.
        c.setRequestProperty("Cookie", "webpy_session_id=" + Pref.getString(Application.getInstance(), Pref.KEY_COOKIES, ""));
        try (OutputStream out = c.getOutputStream()) {
            out.write(("solviro_order_no=" + orderNo).getBytes(StandardCharsets.UTF_8));
        }
        // The close is confirmed on the server before the test lets the screen's next poll run.
        assertEquals(200, c.getResponseCode());
        assertEquals("CLOSED", server.stateOf(orderNo));
    }

    static void press(Dialog dialog, int button) {
        // The button is found by id inside the dialog, and the looper is idled so the work posted
        // by the click runs before the caller asserts.
        dialog.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String message(Dialog dialog) {
        // The dialog is cast to the app's own Dialog class, which exposes the message view, so its
        // text can be compared.
        return ((com.gardazo.ksherpospay.dialog.Dialog) dialog).getMessageView().getText().toString();
    }
}
