/*
 * Checks the helpers that convert and format amounts in Util and StringUtil, then PayChannel name
 * parsing and the shape of the order numbers NetworkAPI.makeOrderNo builds.
 */
package com.gardazo.ksherpospay.utils;

import com.gardazo.ksherpospay.Host;
import com.gardazo.ksherpospay.network.NetworkAPI;
import com.gardazo.ksherpospay.network.PayChannel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Amounts as the keypad text, the server (hundredths) and the screens see them; channel names and
 * order numbers as sent.
 */
@RunWith(RobolectricTestRunner.class)
public class AmountTest {
    @Before
    public void setUp() throws Exception {
        Host.boot();
    }

    @Test
    public void amountsConvertAndShow() {
        // Yuan2Fen scales to hundredths: 0.29 and 10.05 come out exact despite double error, and
        // 12.345 loses its third decimal, giving 1234.
        assertEquals(29, Util.Yuan2Fen(0.29));
        assertEquals(1005, Util.Yuan2Fen(10.05));
        assertEquals(1234, Util.Yuan2Fen(12.345));
        assertEquals(12.5, StringUtil.getDouble(" 12.5"), 0);
        // Text that is not a number, such as a lone dot, or null reads as 0.
        assertEquals(0, StringUtil.getDouble("."), 0);
        assertEquals(0, StringUtil.getDouble(null), 0);
        // double2Str drops a zero fraction and trailing zeros, while double2Str2 gives two
        // decimals with no grouping, rounding 0.125 up to 0.13.
        assertEquals("50", StringUtil.double2Str(50.0));
        assertEquals("12.5", StringUtil.double2Str(12.50));
        assertEquals("100.50", StringUtil.double2Str2(100.5));
        assertEquals("0.13", StringUtil.double2Str2(0.125));
        assertEquals("1234567.00", StringUtil.double2Str2(1234567));
        assertTrue(StringUtil.formatTime(System.currentTimeMillis(), null).matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
        assertEquals(12.34, Util.changeF2Y(1234), 0);
    }

    @Test
    public void channelNamesAndOrderNumbers() {
        // from ignores case and accepts the bank-prefixed PromptPay name but not the bare one;
        // unknown or null text gives UNSET.
        assertEquals(PayChannel.WECHAT, PayChannel.from("WeChat"));
        assertEquals(PayChannel.PROMPTPAY, PayChannel.from("bbl_promptpay"));
        assertEquals(PayChannel.UNSET, PayChannel.from("promptpay"));
        assertEquals(PayChannel.UNSET, PayChannel.from(null));
        assertEquals("alipayplus", PayChannel.ALIPAYPLUS.toString());

        String sn = DeviceIDUtils.getSN();
        String no = NetworkAPI.makeOrderNo();
        // An order number is 17 digits and then three characters, which are the last three of the
        // device serial; its first eight digits are today's date as yyyyMMdd.
        assertTrue(no, no.matches("\\d{17}.{3}"));
        assertTrue(no, no.endsWith(sn.substring(sn.length() - 3)));
        assertEquals(no.substring(0, 8), StringUtil.formatTime(System.currentTimeMillis(), "yyyyMMdd"));
    }
}
