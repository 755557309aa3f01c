/*
 * Checks how a LoginResult built from a login reply's text fills its fields. Text stays as it is,
 * rule_id and the three remit rates become numbers, and flags become booleans. Replies that are
 * refused, empty or partly malformed keep the defaults instead of throwing. The json() helper is
 * shared with DeviceInitResultTest.
 */
package com.gardazo.ksherpospay.network.entity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginResultTest {
    @Test
    public void aLoginReplyGivesTheOperatorTheMerchantTheRatesAndTheFlags() {
        LoginResult r = new LoginResult(json("{'code':0,'msg':'success','data':{'cookie_id':'c1','operator_id':'5012',"
                + "'operator_name':'Malee','rule_id':'1','key':'K','fee_rate':'0.2075',"
                + "'mch_info':{'mch_id':'28501','mch_name':'Siam Noodle House','price_fee_type':'THB',"
                + "'allow_remote_pay':'Y','use_bbl_promptpay':'Y','use_truemoney':'y'},"
                + "'remit_sale':{'mch_to_cash':'0.2075','channel_to_cash':'0.2090','mch_to_channel':'0.9928'},"
                + "'canset_one_qrcode':'Y','canset_pos_no':'1','canset_short_device_no':'y'}}"));

        assertTrue(r.isSuccess());
        assertEquals("5012", r.operator_id);
        assertEquals("Malee", r.operator_name);
        // rule_id arrives as the string '1' and is read as the int 1.
        assertEquals(1, r.rule_id);
        assertEquals("K", r.key);
        assertEquals("28501", r.mch_info.mch_id);
        assertEquals("Siam Noodle House", r.mch_info.mch_name);
        assertTrue(r.mch_info.allow_remote_pay);
        assertTrue(r.mch_info.use_promptpay);
        // use_truemoney 'y' is not upper-case Y, so it is off, as on the device reply.
        assertFalse(r.mch_info.use_truemoney);
        assertEquals(0.2075, r.mch_to_cash, 1e-9);
        assertEquals(0.2090, r.channel_to_cash, 1e-9);
        assertEquals(0.9928, r.mch_to_channel, 1e-9);
        assertTrue(r.canset_one_qrcode);
        // canset_pos_no '1' is expected to be on, while canset_short_device_no 'y' is off.
        assertTrue(r.canset_pos_no);
        assertFalse(r.canset_short_device_no);
        // Fields absent from the reply default to an empty string.
        assertEquals("", r.short_device_no);
        assertEquals("", r.force_modify_password);
    }

    @Test
    public void aRefusedEmptyOrBrokenReplyKeepsTheDefaults() {
        LoginResult refused = new LoginResult(json("{'code':1,'msg':'Incorrect mobile number or password','data':{}}"));
        assertFalse(refused.isSuccess());
        assertEquals("Incorrect mobile number or password", refused.message);
        // A refused login still carries its message, but its empty data leaves operator_id null.
        assertNull(refused.operator_id);

        LoginResult nothing = new LoginResult("");
        // An empty string is no JSON at all: the code stays -1 and no merchant is built.
        assertEquals(-1, nothing.code);
        assertNull(nothing.mch_info);

        // remit_sale that is no JSON leaves the rates at 0; the flags after it are still read
        LoginResult broken = new LoginResult(json("{'code':0,'data':{'operator_id':'1011','remit_sale':'n/a','canset_pos_no':'Y'}}"));
        assertEquals("1011", broken.operator_id);
        assertEquals(0, broken.mch_to_cash, 0);
        assertTrue(broken.canset_pos_no);
        assertEquals("", broken.short_device_no);
    }

    static String json(String text) {
        // Turns every single quote into a double one, so test data cannot hold an apostrophe
        // inside a value.
        return text.replace('\'', '"');
    }
}
