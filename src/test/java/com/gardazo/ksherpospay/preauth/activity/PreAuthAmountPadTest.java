/*
 * Presses pad keys on the pre-auth screens and checks the text shown and when confirm becomes
 * enabled. The freeze pad keeps at most two decimals and enables confirm only above zero. The
 * capture screen starts with a hold in its extra and keeps an amount and a percentage of the hold
 * in step, whichever of the two is being typed. It drops any key that would take the value past
 * the hold or past 100.
 */
package com.gardazo.ksherpospay.preauth.activity;

import android.content.Intent;

import com.gardazo.ksherpospay.Host;
import com.solviro.ksherboss.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.gardazo.ksherpospay.HostParts.pad;
import static com.gardazo.ksherpospay.HostParts.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The number pads of pre-auth: the freeze amount, and the capture or release amount or percentage
 * of a hold, never above the hold or 100 %.
 */
@RunWith(RobolectricTestRunner.class)
public class PreAuthAmountPadTest {

    @Before
    public void setUp() throws Exception {
        Host.boot();
    }

    @Test
    public void freezeAmountConfirmsOnlyAboveZero() {
        PreAuthActivity pad = Robolectric.buildActivity(PreAuthActivity.class).setup().get();
        // Nothing is typed yet, so confirm starts off.
        assertFalse(pad.findViewById(R.id.btn_confirm).isEnabled());
        pad(pad, "0.");
        assertEquals("0.", text(pad, R.id.tv_number));
        assertFalse(pad.findViewById(R.id.btn_confirm).isEnabled());
        // The digits go on after "0.": "0.05" has two decimals, and the 9 that would make a third
        // is dropped.
        pad(pad, "059");
        assertEquals("0.05", text(pad, R.id.tv_number));
        assertTrue(pad.findViewById(R.id.btn_confirm).isEnabled());
        // Four deletes take "0.05" to "0.0", "0." and "0", and the last one leaves "0" rather than
        // an empty field.
        for (int i = 0; i < 4; i++) {
            pad.findViewById(R.id.btn_del).performClick();
        }
        assertEquals("0", text(pad, R.id.tv_number));
        assertFalse(pad.findViewById(R.id.btn_confirm).isEnabled());
    }

    @Test
    public void captureAmountAndPercentStayWithinTheHold() {
        Intent intent = new Intent().putExtra(PreAuthCaptureActivity.EXTRA_DATA,
                "{\"alipay_preauth_no\":\"2088000000000001\",\"hold_amount\":\"200.00\"}");
        PreAuthCaptureActivity capture = Robolectric.buildActivity(PreAuthCaptureActivity.class, intent).setup().get();
        // The hold is shown with two decimals followed by more text, so only the start is checked.
        assertTrue(text(capture, R.id.tv_hold_current).startsWith("200.00 "));
        assertFalse(capture.findViewById(R.id.btn_confirm).isEnabled());

        // the amount: the percentage follows; a key that goes above the hold is dropped
        pad(capture, "250");
        // "2" and "25" are taken, but "250" would pass the hold of 200, so the 0 is dropped; 25 of
        // 200 is 12.5 %.
        assertEquals("25", text(capture, R.id.tv_amount_input));
        assertEquals("12.5", text(capture, R.id.tv_percent_input));
        assertTrue(capture.findViewById(R.id.btn_confirm).isEnabled());

        // the percentage goes on from what it shows; the amount follows; at most 100
        capture.findViewById(R.id.view_percent).performClick();
        // Four deletes take the percentage "12.5" through "12." and "12" to "1" and then "0", and
        // confirm turns off with it.
        for (int i = 0; i < 4; i++) {
            capture.findViewById(R.id.btn_del).performClick();
        }
        assertEquals("0", text(capture, R.id.tv_percent_input));
        assertFalse(capture.findViewById(R.id.btn_confirm).isEnabled());
        // "330" would be over 100, so the 0 is dropped; 33 % of 200 gives 66.
        pad(capture, "330");
        assertEquals("33", text(capture, R.id.tv_percent_input));
        assertEquals("66", text(capture, R.id.tv_amount_input));
        pad(capture, ".33");
        // 33.33 % of 200 gives 66.66.
        assertEquals("66.66", text(capture, R.id.tv_amount_input));

        // back on the amount, which again may not pass the hold
        capture.findViewById(R.id.view_amount).performClick();
        // Three deletes take "66.66" back to "66".
        for (int i = 0; i < 3; i++) {
            capture.findViewById(R.id.btn_del).performClick();
        }
        // "660" would pass the hold, so the key is dropped and both fields keep 66 and 33.
        pad(capture, "0");
        assertEquals("66", text(capture, R.id.tv_amount_input));
        assertEquals("33", text(capture, R.id.tv_percent_input));
    }
}
