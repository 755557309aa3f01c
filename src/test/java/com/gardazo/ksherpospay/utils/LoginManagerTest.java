package com.gardazo.ksherpospay.utils;

import android.content.Context;

import com.gardazo.ksherpospay.network.entity.DeviceInitResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final LoginManager manager = LoginManager.getInstance();

    @After
    public void tearDown() {
        manager.destroy();
        DeviceInitResult.setData("");
    }

    /** Stores a login as the login screen does, for the rule id and the device's scan type. */
    private void loggedIn(int ruleId, String scanType) {
        Pref.putString(context, Pref.KEY_LOGIN_DATA, "{\"code\":0,\"data\":{\"operator_id\":\"6012\",\"rule_id\":\""
                + ruleId + "\",\"mch_info\":{\"mch_id\":\"28601\",\"enable_alipay_preauth\":\"Y\"}}}");
        manager.init();
        DeviceInitResult.setData("{\"code\":0,\"data\":{\"scan_type\":\"" + scanType + "\",\"use_alipay\":\"Y\"}}");
    }

    @Test
    public void flagsFollowTheSettingsStoredInPref() {
        loggedIn(1, "QUICK_PAY");
        assertFalse(manager.isConsumerRemark() || manager.isNeedPosNo() || manager.isOneQrcode()
                || manager.isAlipayPreauthEnable());
        for (String key : new String[]{Pref.KEY_CONSUMER_REMARK, Pref.KEY_POS_NO, Pref.KEY_ONE_QRCODE,
                Pref.KEY_PRE_AUTH_CASHIER_ENABLE}) {
            Pref.putString(context, key, Pref.STATE_ENABLE);
        }
        assertTrue(manager.isConsumerRemark() && manager.isNeedPosNo() && manager.isOneQrcode()
                && manager.isAlipayPreauthEnable());

        // one QR code only on a quick-pay device; a manager has pre-auth without the cashier switch
        Pref.putString(context, Pref.KEY_PRE_AUTH_CASHIER_ENABLE, Pref.STATE_DISABLE);
        loggedIn(0, "JSAPI");
        assertFalse(manager.isOneQrcode());
        assertTrue(manager.isAlipayPreauthEnable());
    }
}
