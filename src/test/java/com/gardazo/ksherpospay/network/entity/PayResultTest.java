/*
 * Checks the parse methods of PayResult, QuickPayResult and JsapiPayResult, and the constructors
 * of MdrInfo and CloseResult, which take the text themselves. parse returns true for any JSON
 * object with a code, even a code other than 0, and false otherwise. Each case feeds one reply and
 * checks the fields read from it afterwards.
 */
package com.gardazo.ksherpospay.network.entity;

import com.gardazo.ksherpospay.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The pay replies as the collection screens read them.
 */
@RunWith(RobolectricTestRunner.class)
public class PayResultTest {
    @Before
    public void setUp() throws Exception {
        Host.boot();
    }

    @Test
    public void payRepliesParse() {
        assertFalse(new PayResult().parse("<html>502</html>"));
        // JSON without a code is refused just like a non-JSON page.
        assertFalse(new PayResult().parse("{\"msg\":\"no code\"}"));
        PayResult bare = new PayResult();
        // A reply with code 1 and no data parses, but it holds no result and is no success.
        assertTrue(bare.parse("{\"code\":1,\"msg\":\"busy\"}"));
        assertNull(bare.result);
        assertFalse(bare.isSuccess());

        PayResult paid = new PayResult();
        assertTrue(paid.parse("{\"code\":0,\"data\":{\"result\":\"success\",\"total_fee\":\"10050\","
                + "\"solviro_order_no\":\"S1\",\"time_end\":\"2024-05-01 10:21:05\"}}"));
        // The result "success" in lower case still counts as success.
        assertTrue(paid.isSuccess());
        // total_fee comes as the string "10050" and is read as a number.
        assertEquals(10050, paid.total_fee, 0);
        // raw_total_fee is NaN when the reply has none, while absent text fields stay null.
        assertTrue(Double.isNaN(paid.raw_total_fee));
        assertNull(paid.consumer_remark);

        QuickPayResult refused = new QuickPayResult();
        assertTrue(refused.parse("{\"code\":0,\"data\":{\"result\":\"FAIL\",\"err_code\":\"NOTENOUGH\",\"consumer_remark\":\"\"}}"));
        assertFalse(refused.isSuccess());
        assertEquals("NOTENOUGH", refused.err_code);
        // An empty consumer_remark present in the reply is kept as "", unlike the null when it is
        // absent.
        assertEquals("", refused.consumer_remark);

        JsapiPayResult qr = new JsapiPayResult();
        assertTrue(qr.parse("{\"code\":0,\"data\":{\"result\":\"SUCCESS\",\"imgdat\":\"data:image/png;base64,iVBO\","
                + "\"rmb_total_fee\":\"259\",\"pay_url\":\"http://h/customer/pay?n=1\",\"total_fee\":\"1250\"}}"));
        assertEquals("data:image/png;base64,iVBO", qr.imgdat);
        assertEquals(259, qr.rmb_total_fee);
        assertEquals("http://h/customer/pay?n=1", qr.pay_url);
        assertEquals(1250, qr.total_fee, 0);
        JsapiPayResult broken = new JsapiPayResult();
        assertFalse(broken.parse(""));
        assertNull(broken.pay_url);

        // local_total_fee comes as a string and rmb_total_fee as a number; both are read as
        // numbers.
        assertEquals(2030, new MdrInfo("{\"code\":0,\"data\":{\"local_total_fee\":\"2030\",\"rmb_total_fee\":421}}").local_total_fee);
        // Text that is no JSON leaves the numbers at 0.
        assertEquals(0, new MdrInfo("oops").rmb_total_fee);

        // a close counts when done now or done before
        assertTrue(new CloseResult("{\"data\":{\"result\":\"SUCCESS\"}}").isSuccess());
        assertTrue(new CloseResult("{\"data\":{\"result\":\"FAIL\",\"err_code\":\"SOLVIRO_ORDER_CLOSED\"}}").isSuccess());
        CloseResult paidAlready = new CloseResult("{\"data\":{\"result\":\"FAIL\",\"err_code\":\"ORDERPAID\",\"err_msg\":\"paid\"}}");
        assertFalse(paidAlready.isSuccess());
        // getErrorInfo puts err_msg first and err_code in brackets, so "paid" and "ORDERPAID" give
        // "paid(ORDERPAID)".
        assertEquals("paid(ORDERPAID)", paidAlready.getErrorInfo());
    }
}
