/*
 * Tests the settings menu and its screens for one merchant's manager and cashier. A recorder
 * registered with the SettingUtils singleton stores each get or put outcome in a concurrent map.
 * await blocks until an entry appears and then removes it, so the tests can wait on server replies
 * that arrive off the main thread. The flows check which menu items each role sees, switches kept
 * only on the device, a language change that restarts the main screen, and a receipt switch that
 * is undone when the server refuses it. They also check that switches a manager saves reach the
 * cashier at the cashier's next login.
 */
package com.gardazo.ksherpospay.activity;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.gardazo.ksherpospay.Host;
import com.gardazo.ksherpospay.coupon.activity.MainActivity;
import com.gardazo.ksherpospay.preauth.activity.PreAuthSettingActivity;
import com.gardazo.ksherpospay.tools.SettingUtils;
import com.gardazo.ksherpospay.utils.LoginManager;
import com.gardazo.ksherpospay.utils.Pref;
import com.google.android.material.navigation.NavigationView;
import com.solviro.ksherboss.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.PayServer;

import static com.gardazo.ksherpospay.HostParts.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings menu and the screens it opens, for the bakery merchant 28601 of the stand-in data
 * (manager 0861111111, cashier 0862222222), whose settings no other test touches.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private static final String MANAGER = "0861111111";
    private static final String CASHIER = "0862222222";

    private PayServer server;
    private Locale locale;
    /** Server answers as the settings screens get them: "get <path>" / "put <key>" to the outcome. */
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    private final SettingUtils.SettingCallback recorder = new SettingUtils.SettingCallback() {
        @Override
        public void onGetSuccess(String key, List<SettingUtils.Config> configs) {
            StringBuilder values = new StringBuilder();
            for (SettingUtils.Config config : configs) {
                values.append(config.key).append('=').append(config.value).append(' ');
            }
            // Each key, value pair is joined as "key=value" with spaces between pairs, and the
            // string is trimmed. One setting reads "receipt_signature=1".
            answers.put("get " + key, values.toString().trim());
        }

        @Override
        public void onGetFail(String key, String message) {
            answers.put("get " + key, "fail");
        }

        @Override
        public void onPutSuccess(String key) {
            answers.put("put " + key, "ok");
        }

        @Override
        public void onPutFail(String key, String message) {
            answers.put("put " + key, "fail");
        }
    };

    @Before
    public void setUp() throws Exception {
        server = Host.boot();
        locale = Locale.getDefault();
        // The recorder is registered before any login, so the fetch the main screen makes at start
        // is captured too.
        SettingUtils.getInstance().registerSettingCallback(recorder);
    }

    @After
    public void tearDown() {
        // The recorder is removed so the singleton does not keep feeding answers from this test
        // into a later one.
        SettingUtils.getInstance().unregisterSettingCallback(recorder);
        // Restoring the locale saved in setUp keeps a language change made here from leaking into
        // other tests.
        Locale.setDefault(locale);
    }

    private static SettingActivity openSettings(Activity main) {
        NavigationView nav = main.findViewById(R.id.navigation_view);
        nav.getMenu().performIdentifierAction(R.id.action_settings, 0);
        return Host.next(main, SettingActivity.class);
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String await(String what) {
        // Removing the entry after the wait means a later await on the same key needs a fresh
        // reply, not the one already consumed.
        Host.waitFor(what, () -> answers.containsKey(what));
        return answers.remove(what);
    }

    /** What the server now keeps for the key, read the way the app reads it. */
    private String onServer(Activity activity, String objectId, String key) {
        // The value is fetched through the same call the screens use, and its reply is awaited
        // under "get objectId/key".
        SettingUtils.getInstance().get(activity, objectId, key);
        return await("get " + objectId + "/" + key);
    }

    @Test
    public void managerMenuLocalSwitchesAndLanguageChange() throws Exception {
        Activity main = login(MANAGER, "861111");
        SettingActivity settings = openSettings(main);
        // manager of an offline quick-pay merchant with pre-auth and one-QR, without POS numbers
        assertTrue(shown(settings, R.id.item_refund_setting) && shown(settings, R.id.item_pre_auth)
                && shown(settings, R.id.item_one_qrcode) && shown(settings, R.id.item_voice_prompt));
        // For this manager, the consumer remark item and the two POS and device number items are
        // hidden.
        assertFalse(shown(settings, R.id.item_consumer_remark) || shown(settings, R.id.item_pos_no)
                || shown(settings, R.id.item_device_no));

        settings.findViewById(R.id.item_message).performClick();
        MessageSettingActivity message = Host.next(settings, MessageSettingActivity.class);
        message.findViewById(R.id.cb_vibrate).performClick();
        // The vibrate switch is kept only in local preferences, so it is read back without waiting
        // on the server.
        assertTrue(Pref.getBoolean(message, Pref.KEY_MESSAGE_VIBRATE, false));
        settings.findViewById(R.id.item_voice_prompt).performClick();
        VoiceSettingActivity voice = Host.next(settings, VoiceSettingActivity.class);
        CheckBox prompt = voice.findViewById(R.id.cb_open_voice_prompt);
        assertTrue(prompt.isChecked());
        prompt.performClick();
        // The default of true makes the check meaningful: only a stored false passes.
        assertFalse(Pref.getBoolean(voice, Pref.KEY_OPEN_VOICE_PROMPT, true));

        settings.findViewById(R.id.item_change_password).performClick();
        WebActivity password = Host.next(settings, WebActivity.class);
        assertTrue(Host.loadPage(webView(password)).contains("name=\"new_password\""));

        assertTrue(Host.screen(settings).contains("English"));
        settings.findViewById(R.id.item_language).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // The language dialog lists exactly two choices, and the second is Thai.
        assertEquals(2, list.getCount());
        assertEquals("ไทย", list.getItemAtPosition(1));
        list.performItemClick(list.getChildAt(1), 1, 1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("th", Pref.getString(settings, Pref.KEY_LANGUAGE, ""));
        // Saving the language finishes both the main and settings screens and starts a new main
        // screen in Thai.
        MainActivity restarted = Host.next(settings, MainActivity.class);
        assertTrue(main.isFinishing() && settings.isFinishing());
        assertTrue(Host.screen(restarted), Host.screen(restarted).contains("คืนเงิน"));
    }

    @Test
    public void receiptSwitchIsSavedSentAndFlippedBackWhenTheServerRefuses() {
        Activity main = login(MANAGER, "861111");
        SettingActivity settings = openSettings(main);
        settings.findViewById(R.id.item_receipt).performClick();
        ReceiptSettingActivity receipt = Host.next(settings, ReceiptSettingActivity.class);
        // The fetch is awaited before the checkbox is read, so its state reflects the server
        // rather than the layout default.
        await("get 0/receipt_copy,receipt_copy_order,receipt_signature,receipt_any_cashier_print_all");
        CheckBox signature = receipt.findViewById(R.id.cb_signature);
        boolean before = signature.isChecked();

        signature.performClick();
        assertEquals("ok", await("put receipt_signature"));
        assertEquals(!before, Pref.getBoolean(receipt, Pref.KEY_RECEIPT_SIGNATURE, before));
        // Reading the setting back from the server confirms the put stored the new value as "1"
        // for on or "0" for off.
        assertEquals("receipt_signature=" + (before ? "0" : "1"), onServer(receipt, "0", "receipt_signature"));

        // the session ends on the server: the next change is refused and the box goes back
        server.expireSessions();
        CheckBox printAll = receipt.findViewById(R.id.cb_cashier_print_all);
        printAll.performClick();
        assertEquals("fail", await("put receipt_any_cashier_print_all"));
        // The box flips back asynchronously after the refusal, so the test polls for it instead of
        // checking once.
        Host.waitFor("box flipped back", () -> !printAll.isChecked());
        // and so is the stored setting that printing reads
        assertFalse(Pref.getBoolean(receipt, Pref.KEY_RECEIPT_ANY_CASHIER_PRINT_ALL, true));
    }

    @Test
    public void managersSwitchesReachTheCashierAtMainStart() {
        Activity main = login(MANAGER, "861111");
        SettingActivity settings = openSettings(main);
        settings.findViewById(R.id.item_pre_auth).performClick();
        PreAuthSettingActivity preAuth = Host.next(settings, PreAuthSettingActivity.class);
        await("get 0/pre_auth_cashier_enable");
        CheckBox cashierPreAuth = preAuth.findViewById(R.id.cb_pre_auth_cashier);
        // The box is clicked only when it is off, so it ends checked whatever state the fetch
        // reported.
        if (!cashierPreAuth.isChecked()) {
            cashierPreAuth.performClick();
            assertEquals("ok", await("put pre_auth_cashier_enable"));
        }
        settings.findViewById(R.id.item_receipt).performClick();
        ReceiptSettingActivity receipt = Host.next(settings, ReceiptSettingActivity.class);
        await("get 0/receipt_copy,receipt_copy_order,receipt_signature,receipt_any_cashier_print_all");
        CheckBox copy = receipt.findViewById(R.id.cb_copy);
        if (!copy.isChecked()) {
            copy.performClick();
            assertEquals("ok", await("put receipt_copy"));
        }
        NavigationView nav = main.findViewById(R.id.navigation_view);
        nav.getMenu().performIdentifierAction(R.id.action_logout, 0);
        Host.next(main, LoginActivity.class);

        Activity cashierMain = login(CASHIER, "862222");
        // The cashier's main screen fetches the settings at start, and the test waits until the
        // pre-auth flag from that fetch is stored as "1".
        Host.waitFor("cashier's settings", () -> "1".equals(Pref.getString(cashierMain, Pref.KEY_PRE_AUTH_CASHIER_ENABLE, "0")));
        assertTrue(LoginManager.getInstance().isAlipayPreauthEnable());
        assertTrue(shown(cashierMain, R.id.rl_pre_auth));
        SettingActivity cashierSettings = openSettings(cashierMain);
        assertFalse(shown(cashierSettings, R.id.item_refund_setting) || shown(cashierSettings, R.id.item_pre_auth));
        cashierSettings.findViewById(R.id.item_receipt).performClick();
        ReceiptSettingActivity cashierReceipt = Host.next(cashierSettings, ReceiptSettingActivity.class);
        CheckBox lockedCopy = cashierReceipt.findViewById(R.id.cb_copy);
        // The cashier sees the copy switch on but cannot change it, and cannot change the
        // signature switch either. Only copy_order stays editable.
        assertTrue(lockedCopy.isChecked() && !lockedCopy.isEnabled());
        assertFalse(cashierReceipt.findViewById(R.id.cb_signature).isEnabled());
        assertTrue(cashierReceipt.findViewById(R.id.cb_copy_order).isEnabled());
    }

    /** Logs in and waits until the main screen's settings fetch has answered. */
    private Activity login(String account, String password) {
        Activity main;
        try {
            main = Host.login(account, password);
        } catch (Exception e) {
            // Wrapping the checked exception lets the test methods that call this helper omit a
            // throws clause.
            throw new AssertionError(e);
        }
        // Logging in starts the main screen's settings fetch. Waiting for it here keeps its reply
        // from being mistaken for a later one.
        await("get 0/one_qrcode,pos_no,consumer_remark_enable,pre_auth_cashier_enable");
        return main;
    }
}
