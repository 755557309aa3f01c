package com.gardazo.ksherpospay.utils;

import android.text.TextUtils;

import com.gardazo.ksherpospay.network.entity.PushMsg;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.solviro.pushvoice.VoiceConstants;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives push messages and hands each one to MessageManager. The data pairs become one JSON
 * object, the form PushMsg parses (pushType, kon, amount, ...). A payment or refund notice is
 * announced first, as the message settings say: alert sound, vibration, and the spoken amount
 * (Thai notices only, the voice sounds being Thai).
 */
public class PushMessagingService extends FirebaseMessagingService {

    private static final long VIBRATE_MILLIS = 500;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String content = new JSONObject(remoteMessage.getData()).toString();
        PushMsg msg = new PushMsg(content);
        if (msg.isParseOK() && (msg.isOrderSuccess() || msg.isRefundSuccess())) {
            if (Pref.getBoolean(this, Pref.KEY_MESSAGE_ALERT_SOUND, Pref.DEFAULT_MESSAGE_ALERT_SOUND)) {
                Util.notification(this);
            }
            if (Pref.getBoolean(this, Pref.KEY_MESSAGE_VIBRATE, Pref.DEFAULT_MESSAGE_VIBRATE)) {
                Util.vibrate(this, VIBRATE_MILLIS);
            }
            if (Pref.getBoolean(this, Pref.KEY_MESSAGE_VOICE, Pref.DEFAULT_MESSAGE_VOICE)
                    && msg.country_id == PushMsg.COUNTRY_TH) {
                AudioUtil.getInstance().playVoice(this, voiceOf(msg));
            }
        }
        MessageManager.getInstance().dispatchOnNewMessage(content);
    }

    /**
     * The sounds of a notice: "collection" or "refund", the amount, "baht". 1250.50 reads
     * 1 thousand 2 hundred 5 ten dot 5 0; a 1 before ten is not spoken, zero decimals are left
     * out, and whole parts past the hundred-thousands are read digit by digit.
     */
    public static List<String> voiceOf(PushMsg msg) {
        List<String> names = new ArrayList<>();
        names.add(msg.isRefundSuccess() ? VoiceConstants.REFUND : VoiceConstants.COLLECTION);
        String amount = msg.amount.replace(",", "").trim();
        int dot = amount.indexOf(VoiceConstants.DOT_POINT);
        String whole = dot < 0 ? amount : amount.substring(0, dot);
        String decimals = dot < 0 ? "" : amount.substring(dot + 1);
        whole = whole.replaceFirst("^0+(?=\\d)", "");
        String[] units = {"", VoiceConstants.TEN, VoiceConstants.HUNDRED, VoiceConstants.THOUSAND,
                VoiceConstants.TEN_THOUSAND, VoiceConstants.HUNDRED_THOUSAND};
        if (whole.length() > units.length) {
            for (char c : whole.toCharArray()) {
                names.add(String.valueOf(c));
            }
        } else if (whole.isEmpty() || "0".equals(whole)) {
            names.add("0");
        } else {
            for (int i = 0; i < whole.length(); i++) {
                char c = whole.charAt(i);
                int unit = whole.length() - 1 - i;
                if (c == '0') {
                    continue;
                }
                if (!(c == '1' && unit == 1)) {
                    names.add(String.valueOf(c));
                }
                if (!TextUtils.isEmpty(units[unit])) {
                    names.add(units[unit]);
                }
            }
        }
        if (!decimals.isEmpty() && !decimals.matches("0+")) {
            names.add(VoiceConstants.DOT);
            for (char c : decimals.toCharArray()) {
                names.add(String.valueOf(c));
            }
        }
        names.add(VoiceConstants.BAHT);
        return names;
    }
}
