/*
 * Checks that FreezeResult.parse reads the hold's fields from the reply's data object and accepts
 * any JSON object with a code, even one without data. It returns false for null, empty text,
 * non-JSON text and JSON without a code. Here isSuccess is true only for the result SUCCESS.
 */
package com.gardazo.ksherpospay.network.entity.auth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FreezeResultTest {

    @Test
    public void readsTheHoldFromDataAndRefusesWhatIsNoReply() {
        FreezeResult frozen = new FreezeResult();
        assertTrue(frozen.parse("{\"code\":0,\"msg\":\"success\",\"data\":{\"result\":\"SUCCESS\",\"solviro_order_no\":\"S1\","
                + "\"solviro_request_no\":\"R1\",\"channel_request_no\":\"C1\",\"auth_no\":\"2088001\",\"total_freeze_amount\":\"10050\","
                + "\"trans_time\":\"2024-01-02 03:04:05\",\"local_trans_time\":\"2024-01-02 03:04:05\","
                + "\"local_expire_time\":\"2024-02-01 03:04:05\",\"err_code\":\"\",\"err_msg\":\"\"}}"));
        assertTrue(frozen.isSuccess());
        assertEquals("S1", frozen.solviro_order_no);
        assertEquals("R1", frozen.solviro_request_no);
        assertEquals("C1", frozen.channel_request_no);
        assertEquals("2088001", frozen.auth_no);
        assertEquals("10050", frozen.total_freeze_amount);
        assertEquals("2024-01-02 03:04:05", frozen.trans_time);
        // The times are kept as the text the reply sends, not parsed.
        assertEquals("2024-02-01 03:04:05", frozen.local_expire_time);

        FreezeResult pending = new FreezeResult();
        assertTrue(pending.parse("{\"code\":0,\"data\":{\"result\":\"NOTSURE\",\"total_freeze_amount\":2500}}"));
        assertFalse(pending.isSuccess());
        assertEquals("NOTSURE", pending.result);
        // total_freeze_amount sent as the JSON number 2500 is still read as the text "2500".
        assertEquals("2500", pending.total_freeze_amount);

        // a reply without data still parses, with no hold in it
        FreezeResult bare = new FreezeResult();
        assertTrue(bare.parse("{\"code\":1,\"msg\":\"busy\"}"));
        // Without data, msg is still read from the top level.
        assertEquals("busy", bare.msg);
        assertNull(bare.auth_no);
        assertFalse(bare.isSuccess());

        assertFalse(new FreezeResult().parse(null));
        assertFalse(new FreezeResult().parse(""));
        assertFalse(new FreezeResult().parse("<html>502</html>"));
        // A data object alone is not enough: the code is required.
        assertFalse(new FreezeResult().parse("{\"data\":{\"result\":\"SUCCESS\"}}"));
    }
}
