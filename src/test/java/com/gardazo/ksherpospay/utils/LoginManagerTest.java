/*
 * Checks how LoginManager derives role and feature flags from three sources: the stored login
 * reply, the device-init reply held by DeviceInitResult, and local switches in Pref. The login()
 * helper writes the reply and re-runs init() so the manager parses it again. The flags checked
 * right after device() or put() change without another init(). setUp clears Constants' cache
 * before each test.
 */
package com.gardazo.ksherpospay.utils;

import com.gardazo.ksherpospay.Constants;
import com.gardazo.ksherpospay.Host;
import com.gardazo.ksherpospay.network.entity.DeviceInitResult;
import com.gardazo.ksherpospay.network.entity.RefundMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginManagerTest {
    @Before
    public void setUp() throws Exception {
        Host.boot();
        Constants.clearCache();
    }

    @Test
    public void theManagerIsRuleZeroAndACashierNeedsTheLocalSwitchForPreAuth() {
        // Before any login the rule id is -1 and the user is not a manager.
        assertEquals(-1, LoginManager.getInstance().getRuleId());
        assertFalse(LoginManager.getInstance().isManager());

        device("{'use_alipay':'Y'}");
        // Rule id 0 marks the manager, and the merchant's pre-auth flag counts in lower case as
        // well.
        login("'rule_id':'0'", "'enable_alipay_preauth':'y'");
        assertTrue(LoginManager.getInstance().isManager());
        assertTrue(LoginManager.getInstance().isAlipayPreauthEnable());

        login("'rule_id':'1'", "'enable_alipay_preauth':'Y'");
        assertFalse(LoginManager.getInstance().isManager());
        // For a cashier the merchant flag alone is not enough; the local switch must also hold
        // "1".
        assertFalse(LoginManager.getInstance().isAlipayPreauthEnable());
        put(Pref.KEY_PRE_AUTH_CASHIER_ENABLE, "1");
        assertTrue(LoginManager.getInstance().isAlipayPreauthEnable());

        // the device must take Alipay, whatever the role and the switch
        device("{'use_alipay':'N'}");
        // With use_alipay N, pre-auth stays off for the cashier and then for the manager.
        assertFalse(LoginManager.getInstance().isAlipayPreauthEnable());
        login("'rule_id':'0'", "'enable_alipay_preauth':'Y'");
        assertFalse(LoginManager.getInstance().isAlipayPreauthEnable());
    }

    @Test
    public void flagsFollowTheLoginTheDeviceAndTheLocalSettings() {
        login("'force_modify_password':'y'", "'refund_mode':'1'");
        assertTrue(LoginManager.getInstance().isNeedModifyPassword());
        // "y" forces a password change; refund mode 1 maps to AUDIT, 2 to BALANCE, and text that
        // is neither, such as "balance", to NOT.
        assertEquals(RefundMode.AUDIT, LoginManager.getInstance().getRefundMode());
        login("'force_modify_password':'N'", "'refund_mode':'2'");
        assertFalse(LoginManager.getInstance().isNeedModifyPassword());
        assertEquals(RefundMode.BALANCE, LoginManager.getInstance().getRefundMode());
        login("'rule_id':'0'", "'refund_mode':'balance'");
        assertEquals(RefundMode.NOT, LoginManager.getInstance().getRefundMode());

        // the consumer remark and POS number switches are the stored flags "1"
        assertFalse(LoginManager.getInstance().isConsumerRemark() || LoginManager.getInstance().isNeedPosNo());
        put(Pref.KEY_CONSUMER_REMARK, "1");
        put(Pref.KEY_POS_NO, "1");
        // Each switch turns on only once its stored flag is "1".
        assertTrue(LoginManager.getInstance().isConsumerRemark() && LoginManager.getInstance().isNeedPosNo());

        // one QR code: only a quick-pay device with the stored flag "1"
        device("{'scan_type':'QUICK_PAY','business_mode':'Online'}");
        // A quick-pay device alone is not enough; the stored flag is also needed, and a JSAPI
        // device stays off even with it.
        assertFalse(LoginManager.getInstance().isOneQrcode());
        put(Pref.KEY_ONE_QRCODE, "1");
        assertTrue(LoginManager.getInstance().isOneQrcode());
        // business_mode "Online" counts as online and "offline" does not.
        assertTrue(LoginManager.getInstance().isOnline());
        device("{'scan_type':'JSAPI','business_mode':'offline'}");
        assertFalse(LoginManager.getInstance().isOneQrcode());
        assertFalse(LoginManager.getInstance().isOnline());

        // a login without merchant info (nothing stored) allows none of the merchant's options
        put(Pref.KEY_LOGIN_DATA, "");
        // With an empty login record, init() leaves every merchant option checked below false.
        LoginManager.getInstance().init();
        assertFalse(LoginManager.getInstance().isShowOrders() || LoginManager.getInstance().isUsePromptPay()
                || LoginManager.getInstance().isUseTrueMoney() || LoginManager.getInstance().isDisplayRMB()
                || LoginManager.getInstance().isAlipayPreauthEnable());
    }

    private static void login(String fields, String mchInfo) {
        // Fields are spliced in as raw JSON text, so each argument must hold valid key:value
        // pairs; single quotes become double quotes only after splicing.
        put(Pref.KEY_LOGIN_DATA, ("{'code':0,'data':{'operator_id':'1'," + fields + ",'mch_info':{" + mchInfo + "}}}")
                .replace('\'', '"'));
        LoginManager.getInstance().init();
    }

    private static void device(String data) {
        // Only replaces the device data; LoginManager is not re-initialised here.
        DeviceInitResult.setData(("{'code':0,'data':" + data + "}").replace('\'', '"'));
    }

    private static void put(String key, String value) {
        // Every local switch is stored as text, including numeric flags such as "1".
        Pref.putString(RuntimeEnvironment.getApplication(), key, value);
    }
}
