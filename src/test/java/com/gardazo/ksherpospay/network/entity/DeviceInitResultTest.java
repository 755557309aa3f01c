/*
 * Checks how DeviceInitResult reads the device setup reply it stores, and how its static queries
 * combine those flags with the login held by LoginManager. device() stores a reply through setData
 * and login() stores a login and reloads LoginManager, so each assertion reads whatever the last
 * of these calls left. tearDown resets the currency and the stored reply so that later tests start
 * without them.
 */
package com.gardazo.ksherpospay.network.entity;

import com.gardazo.ksherpospay.Host;
import com.gardazo.ksherpospay.Language;
import com.gardazo.ksherpospay.network.PayChannel;
import com.gardazo.ksherpospay.utils.LoginManager;
import com.gardazo.ksherpospay.utils.Pref;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.gardazo.ksherpospay.network.entity.LoginResultTest.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeviceInitResultTest {
    @Before
    public void setUp() throws Exception {
        Host.boot();
        // Each test starts in THB, which the new-UI rule depends on.
        Language.getInstance().init("THB");
    }

    @After
    public void tearDown() {
        // Undoes the JPY set at the end of the new-UI test.
        Language.getInstance().init("THB");
        // no cached device flags for later tests
        DeviceInitResult.setData("");
    }

    @Test
    public void deviceFlagsAreOnOnlyForExactlyYAndTheStoredCopyIsRead() {
        device("{'mch_id':'28501','advert_imgs':{'top':'http://h/top.png'},'use_wechat':'Y','use_alipay':'y',"
                + "'use_bbl_promptpay':'Y','use_truemoney':'1','scan_type':'quick_pay','business_mode':'online'}");
        // loadLocalData reads back the copy setData stored; the Pref check at the end of this
        // block shows it is kept there.
        DeviceInitResult d = DeviceInitResult.loadLocalData();

        assertEquals("28501", d.mch_id);
        assertEquals("http://h/top.png", d.advert_imgs_top);
        // A missing advert image reads as an empty string, while the missing coupon flag below
        // stays null.
        assertEquals("", d.advert_imgs_bottom);
        assertTrue(d.use_wechat);
        // Lower-case 'y' and '1' are not "Y", so Alipay and TrueMoney count as off.
        assertFalse(d.use_alipay);
        assertTrue(d.use_promptpay);
        assertFalse(d.use_truemoney);
        assertNull(d.can_use_coupon_cancellation);
        assertFalse(DeviceInitResult.isUseCoupon());
        assertTrue(DeviceInitResult.isQuickPay());
        assertTrue(DeviceInitResult.isBsC(PayChannel.WECHAT));
        // Under quick pay a null channel is also expected to answer isBsC true.
        assertTrue(DeviceInitResult.isBsC(null));
        assertFalse(DeviceInitResult.isBsC(PayChannel.PROMPTPAY));
        // Two channels are on, WeChat and PromptPay; WeChat answers isBsC true, so the CsB count
        // keeps only PromptPay.
        assertEquals(2, DeviceInitResult.getPayChannelCount());
        assertEquals(1, DeviceInitResult.getPayChannelCount_CsB());
        assertTrue(Pref.getString(RuntimeEnvironment.getApplication(), Pref.KEY_DEVICE_INIT_DATA, "").contains("quick_pay"));

        // without quick pay the customer scans WeChat and Alipay; some wallets are always scanned
        device("{'scan_type':'JSAPI','use_wechat':'Y','use_alipay':'Y','use_bbl_promptpay':'Y'}");
        // Under JSAPI, Alipay is not isBsC, while TrueMoney and ALIPAYPLUS still are, though
        // TrueMoney is not even on here.
        assertFalse(DeviceInitResult.isBsC(PayChannel.ALIPAY));
        assertTrue(DeviceInitResult.isBsC(PayChannel.TRUEMONEY));
        assertTrue(DeviceInitResult.isBsC(PayChannel.ALIPAYPLUS));
        // WeChat, Alipay and PromptPay are all on and none is isBsC here, which gives 3.
        assertEquals(3, DeviceInitResult.getPayChannelCount_CsB());
    }

    @Test
    public void isNewUIHoldsFromMerchant28400InThbOrForAnyNewFeature() {
        // A merchant below 28400 in THB with no new feature is the baseline that keeps the old UI.
        String old = "'mch_id':'10001','price_fee_type':'THB'";
        // Coupon cancellation 'N' and offline business keep the device side from turning the new
        // UI on.
        device("{'use_alipay':'Y','can_use_coupon_cancellation':'N','business_mode':'offline'}");
        login(old);
        assertFalse(DeviceInitResult.isNewUI());

        // 28400 in THB is the lowest merchant id here expected to give the new UI; 28399 in THB,
        // or 28400 in USD, is not.
        login("'mch_id':'28400','price_fee_type':'THB'");
        assertTrue(DeviceInitResult.isNewUI());
        login("'mch_id':'28399','price_fee_type':'THB'");
        assertFalse(DeviceInitResult.isNewUI());
        login("'mch_id':'28400','price_fee_type':'USD'");
        assertFalse(DeviceInitResult.isNewUI());

        // Each feature is added alone to the old baseline, and the expectation holds for '1' and
        // 'y' as well as 'Y', unlike the device flags above.
        for (String feature : new String[]{"'allow_remote_pay':'1'", "'allow_goods_pay':'y'",
                "'enable_alipay_preauth':'Y'", "'use_bbl_promptpay':'Y'", "'use_truemoney':'Y'"}) {
            login(old + "," + feature);
            assertTrue(feature, DeviceInitResult.isNewUI());
        }

        login(old);
        // On the device side, coupon cancellation 'y', business mode 'ONLINE' in upper case, or a
        // currency other than THB each turn it on alone.
        device("{'use_alipay':'Y','can_use_coupon_cancellation':'y','business_mode':'offline'}");
        assertTrue(DeviceInitResult.isNewUI());
        device("{'use_alipay':'Y','can_use_coupon_cancellation':'N','business_mode':'ONLINE'}");
        assertTrue(DeviceInitResult.isNewUI());
        device("{'use_alipay':'Y','can_use_coupon_cancellation':'N','business_mode':'offline'}");
        // Here Language sets the currency, while the stored login still says THB.
        Language.getInstance().init("JPY");
        assertTrue(DeviceInitResult.isNewUI());
    }

    /** Stores a manager's login with these merchant fields, as LoginActivity does. */
    static void login(String mchInfo) {
        // Written before LoginManager.init so that the manager loads this login.
        Pref.putString(RuntimeEnvironment.getApplication(), Pref.KEY_LOGIN_DATA,
                json("{'code':0,'data':{'operator_id':'1','rule_id':'0','mch_info':{" + mchInfo + "}}}"));
        LoginManager.getInstance().init();
    }

    static void device(String data) {
        // setData takes the whole reply, code and data together, written with single quotes and
        // turned into JSON by json().
        DeviceInitResult.setData(json("{'code':0,'data':" + data + "}"));
    }
}
