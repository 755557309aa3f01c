/*
 * Drives push notices through the running app under Robolectric and checks what the merchant sees,
 * feels and hears: the notice screen, the vibration, and the notification tone followed by the
 * spoken amount, played as clips from the app's assets. setUp records every data source the shadow
 * media player is asked to play in played, in order, so a test compares that list with the one it
 * expects. The static voiceOf is also called directly to check how an amount turns into clip
 * names.
 */
package com.gardazo.ksherpospay.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Vibrator;

import com.gardazo.ksherpospay.Constants;
import com.gardazo.ksherpospay.Host;
import com.gardazo.ksherpospay.HostParts;
import com.gardazo.ksherpospay.activity.PushMsgActivity;
import com.gardazo.ksherpospay.network.PayChannel;
import com.gardazo.ksherpospay.network.entity.PushMsg;
import com.solviro.ksherboss.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushMessagingServiceTest {
    /**
     * Filled by the media info provider in setUp; JUnit makes a new test instance per test method,
     * so each test starts with an empty list.
     */
    private final List<DataSource> played = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.boot();
        // A data source from an asset descriptor is keyed by "apk@" plus its start offset, so the
        // expected list built from descriptors opened anew equals the played one: two openFd calls
        // give different descriptor objects, but the same clip has the same offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            // Each clip lasts 100 ms with no preparation delay, so the tone and the six clips end
            // well within the three seconds idled below.
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
    }

    /** Job 16: a payment notice pushed to the new main screen is announced and shown, then closed. */
    @Test
    public void paymentNoticeIsAnnouncedAndShown() throws Exception {
        Activity main = Host.login("0822222222", "222222");
        JSONObject order = HostParts.paidOrder(PayChannel.ALIPAY, 250).getJSONObject("data");
        // Vibration is opted in here; the 500 ms checked below depends on it.
        Pref.putBoolean(main, Pref.KEY_MESSAGE_VIBRATE, true);
        HostParts.push(notice("orderSuccess", order.getString("solviro_order_no"), order.getString("channel_order_no"),
                "250.00", order.getString("time_end"), "5012"));
        PushMsgActivity shown = Host.next(main, PushMsgActivity.class);
        String screen = Host.screen(shown);
        for (String field : new String[]{order.getString("solviro_order_no"), order.getString("channel_order_no"), "250.00",
                "Malee", shown.getString(R.string.alipay_order_no_), shown.getString(R.string.transaction_amount_)}) {
            assertTrue(field + " in " + screen, screen.contains(field));
        }
        assertEquals(500, shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // Lets the tone and then each clip finish, so the next one can start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        List<DataSource> expected = new ArrayList<>();
        expected.add(DataSource.toDataSource(main, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)));
        // 250.00 is read as 2 hundred, 5 ten and baht, with no clip for the zero units and none
        // for the .00 decimals.
        for (String name : new String[]{"collection", "2", "hundred", "5", "ten", "baht"}) {
            AssetFileDescriptor clip = main.getAssets().openFd("sound/th_" + name + ".m4a");
            expected.add(DataSource.toDataSource(clip.getFileDescriptor(), clip.getStartOffset(), clip.getLength()));
        }
        assertEquals(expected, played);

        shown.findViewById(R.id.btn_close).performClick();
        assertTrue(shown.isFinishing());
    }

    /** The order in progress and the operator's own refund are not shown; settings off stay silent. */
    @Test
    public void filteredNoticesAndSilentSettings() throws Exception {
        Activity main = Host.login("0855555555", "555555");
        Pref.putBoolean(main, Pref.KEY_MESSAGE_ALERT_SOUND, false);
        Pref.putBoolean(main, Pref.KEY_MESSAGE_VOICE, false);
        // Marks SV900 as the order this device is collecting, so its own success notice is not
        // shown. The field is static, so it is reset to "" below to keep it out of later tests.
        Constants.CURRENT_SOLVIRO_ORDER_NO = "SV900";
        HostParts.push(notice("Transaction Successful", "SV900", "", "10.00", "", "1021"));
        HostParts.push(notice("refundSuccess", "SV901", "", "10.00", "", "1021"));
        // Gives both pushes time to start a screen; the assertion needs that neither did.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(main).getNextStartedActivity());

        HostParts.push(notice("Refund Successful", "SV902", "", "12.00", "2024-05-01 11:00:00", "1022"));
        PushMsgActivity shown = Host.next(main, PushMsgActivity.class);
        // The refund label is followed by a line break and then the amount.
        assertTrue(Host.screen(shown).contains(shown.getString(R.string.refund_amount_) + "\n12.00"));
        assertFalse(Host.screen(shown).contains(shown.getString(R.string.alipay_order_no_)));
        Constants.CURRENT_SOLVIRO_ORDER_NO = "";
        // Sound and voice are both off, so not even the notification tone was played.
        assertTrue(played.isEmpty());
    }

    /** The spoken amount: units, a silent 1 before ten, decimals, long numbers and refunds. */
    @Test
    public void voiceReadsTheAmount() {
        // 1,250.50: the comma is ignored, then 1 thousand, 2 hundred, 5 ten, "dot", and each
        // decimal digit in turn; the zero units are not spoken.
        assertEquals(Arrays.asList("collection", "1", "thousand", "2", "hundred", "5", "ten", "dot", "5", "0", "baht"),
                voice("orderSuccess", "1,250.50"));
        // 11.00: the prefix is "refund", the 1 of the tens is silent before "ten", and .00 adds
        // nothing.
        assertEquals(Arrays.asList("refund", "ten", "1", "baht"),
                voice("refundSuccess", "11.00"));
        // 1200000 is read digit by digit rather than by place names.
        assertEquals(Arrays.asList("collection", "1", "2", "0", "0", "0", "0", "0", "baht"),
                voice("orderSuccess", "1200000"));
    }

    /** The data pairs of a notice as the server pushes them. */
    private static Map<String, String> notice(String type, String kon, String won, String amount, String time, String operatorId) {
        // transType is Refund for both "refundSuccess" and "Refund Successful", because "efund"
        // matches whatever the case of the first letter. Operator 5012 is named Malee, the name
        // the first test expects on screen.
        String[] pairs = {"pushType", type, "kon", kon, "won", won, "amount", amount, "transType", type.contains("efund") ? "Refund" : "Payment",
                "transTime", time, "operator", "5012".equals(operatorId) ? "Malee" : "Somchai", "m_name", "Siam Noodle House",
                "channel", "alipay", "operator_id", operatorId, "country_id", "2"};
        Map<String, String> data = new HashMap<>();
        // Walks the flat array two at a time, so it must have an even length.
        for (int i = 0; i < pairs.length; i += 2) {
            data.put(pairs[i], pairs[i + 1]);
        }
        return data;
    }

    private static List<String> voice(String type, String amount) {
        // Builds a PushMsg whose JSON holds only pushType and amount, the two values the voice
        // test varies.
        return PushMessagingService.voiceOf(new PushMsg("{\"pushType\":\"" + type + "\",\"amount\":\"" + amount + "\"}"));
    }
}
