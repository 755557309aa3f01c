/*
 * Checks SettingUtils.updatePref, which saves a reply's configs into Pref and decides whether a
 * cashier's receipt-copy switches are locked by merchant-wide values. Three calls run in sequence
 * on the shared singleton, passing a manager flag and a request string whose prefix differs
 * between calls. After each call the test checks the stored Pref values and the two lock flags.
 */
package com.gardazo.ksherpospay.tools;

import android.content.Context;

import com.gardazo.ksherpospay.utils.Pref;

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

@RunWith(RobolectricTestRunner.class)
public class SettingUtilsTest {
    /**
     * The singleton keeps its lock flags between tests, so setUp clears both before each one.
     */
    private final SettingUtils settings = SettingUtils.getInstance();

    @Before
    public void setUp() {
        settings.mReceiptCopyManagerHasSetEnable = false;
        settings.mReceiptCopyOrderManagerHasSetEnable = false;
    }

    /** Configs of a get reply: key, value, key, value... */
    private static List<SettingUtils.Config> reply(String... pairs) {
        List<SettingUtils.Config> configs = new ArrayList<>();
        // Pairs are read two at a time; an odd count makes the last key's value lookup throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) {
            SettingUtils.Config config = new SettingUtils.Config();
            config.key = pairs[i];
            config.value = pairs[i + 1];
            configs.add(config);
        }
        return configs;
    }

    @Test
    public void updatePrefStoresTheReplyAndLocksCashierCopiesOnlyForMerchantWideOn() {
        Context context = RuntimeEnvironment.getApplication();
        // a manager's merchant-wide values: receipt switches as booleans, other settings as text
        settings.updatePref(context, reply("receipt_copy", "1", "receipt_signature", "0", "pos_no", "1"), true,
                "0/receipt_copy,receipt_signature,pos_no");
        // A receipt switch sent as "1" is stored as a boolean true.
        assertTrue(Pref.getBoolean(context, Pref.KEY_RECEIPT_COPY, false));
        // The signature switch "0" reads back as the text "false", so it too is stored as a
        // boolean, while pos_no keeps its text.
        assertEquals("false", Pref.getString(context, Pref.KEY_RECEIPT_SIGNATURE, ""));
        assertEquals("1", Pref.getString(context, Pref.KEY_POS_NO, ""));
        // The manager call leaves the lock flag false.
        assertFalse(settings.mReceiptCopyManagerHasSetEnable);

        // a cashier's own "on" does not lock his switch
        settings.updatePref(context, reply("receipt_copy_order", "1"), false, "6012/receipt_copy,receipt_copy_order");
        assertTrue(Pref.getBoolean(context, Pref.KEY_RECEIPT_COPY_ORDER, false));
        assertFalse(settings.mReceiptCopyOrderManagerHasSetEnable);

        // for a cashier, the merchant-wide "on" locks the switch, "off" leaves it his
        settings.updatePref(context, reply("receipt_copy", "1", "receipt_copy_order", "0"), false,
                "0/receipt_copy,receipt_copy_order,receipt_signature,receipt_any_cashier_print_all");
        // The merchant-wide "1" for receipt_copy sets its lock for a cashier.
        assertTrue(settings.mReceiptCopyManagerHasSetEnable);
        assertFalse(settings.mReceiptCopyOrderManagerHasSetEnable);
        // The merchant-wide "0" is still written, replacing the cashier's earlier true.
        assertFalse(Pref.getBoolean(context, Pref.KEY_RECEIPT_COPY_ORDER, true));
    }
}
