/*
 * Drives receipt printing from JSON, through the JavaScriptinterface bridge a WebView calls and
 * directly through GpPrinter.printOrder. The test then compares the captured paper text with rows
 * formatted by HostParts.row. It changes the receipt switches in Pref between prints, so one run
 * covers which copies and signature lines appear, amounts in hundredths shown with a currency, a
 * POS number split from the merchant order number, unparsable input, and summary and detail
 * totals.
 */
package com.gardazo.ksherpospay.tools.printer;

import android.app.Activity;
import android.webkit.WebView;

import com.gardazo.ksherpospay.Host;
import com.gardazo.ksherpospay.HostParts;
import com.gardazo.ksherpospay.network.PayChannel;
import com.gardazo.ksherpospay.utils.Pref;
import com.gardazo.ksherpospay.webview.JavaScriptinterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class GpPrinterTest {
    /**
     * Refund template in which %s fills from_refund; amounts are in hundredths, so 10050 prints as
     * 100.50 and 5000 as 50.00.
     */
    private static final String REFUND = "{\"pay_type\":\"alipay\",\"from_refund\":%s,\"mch_order_no\":\"M1\","
            + "\"solviro_order_no\":\"SV1\",\"channel_order_no\":\"C1\",\"refund_no\":\"RF1\",\"total_fee\":10050,"
            + "\"refund_fee\":5000,\"fee_type\":\"THB\",\"refund_time\":\"2024-05-01 11:00:00\",\"operator_name\":\"Anna\"}";

    @Before
    public void setUp() throws Exception {
        Host.boot();
    }

    /**
     * Bridge JSON read into receipts: copies and signature per settings, POS number, the login's
     * currency, missing fields left out, totals, pictures of text, non-object items and bad JSON.
     */
    @Test
    public void receiptsFromBridgeJson() throws Exception {
        // Logging in first gives the receipts that login's merchant and currency.
        Activity main = Host.login("09012345678", "666666");
        HostParts.openPrinter();
        Pref.putBoolean(main, Pref.KEY_RECEIPT_SIGNATURE, true);
        Pref.putBoolean(main, Pref.KEY_RECEIPT_COPY, true);
        JavaScriptinterface bridge = new JavaScriptinterface(main, new WebView(main));
        bridge.printRefund(String.format(REFUND, "false"));
        String paper = HostParts.paper();
        // Even with both switches on, the refund shows the customer copy only, with no merchant
        // copy and no signature line.
        assertTrue(paper, paper.contains("CUSTOMER COPY") && paper.contains(HostParts.row("Refund amount", "THB 50.00"))
                && paper.contains(HostParts.row("Order amount", "THB 100.50")) && paper.contains(HostParts.row("Refund no.", "RF1")));
        assertFalse(paper, paper.contains("MERCHANT COPY") || paper.contains("Signature:"));

        Pref.putBoolean(main, Pref.KEY_RECEIPT_SIGNATURE, false);
        Pref.putBoolean(main, Pref.KEY_RECEIPT_COPY, false);
        // With both switches off the order prints the merchant copy only; in "P07|ORD1" the part
        // before the bar becomes the POS number and the rest the order number.
        GpPrinter.getInstance().printOrder(main, new PrintData("{\"pay_type\":\"alipayplus\",\"mch_order_no\":\"P07|ORD1\","
                + "\"solviro_order_no\":\"SV2\",\"total_fee\":1200,\"operator_name\":\"สมชาย\"}"));
        paper = HostParts.paper();
        // The currency comes from the login rather than the JSON, so 1200 prints as JPY 12.00, and
        // the order number SV2 appears as a CODE_128 barcode.
        assertTrue(paper, paper.contains("Tokyo Ramen Ichiban") && paper.contains("MERCHANT COPY")
                && paper.contains(HostParts.row("POS no.", "P07")) && paper.contains(HostParts.row("Order no.", "ORD1"))
                && paper.contains(HostParts.row("Total", "JPY 12.00")) && paper.contains("[image ") && paper.contains("[CODE_128 SV2]"));
        // Fields the JSON lacks, such as the channel order number, get no row.
        assertFalse(paper, paper.contains("CUSTOMER COPY") || paper.contains("Signature:") || paper.contains("Channel order no."));
        // Unparsable input still prints a sale receipt with a zero total and no barcode.
        bridge.printOrder("not json");
        paper = HostParts.paper();
        assertTrue(paper, paper.contains("SALE\n------") && paper.contains(HostParts.row("Total", "JPY 0.00")) && !paper.contains("[CODE_128"));

        // An empty operator name prints as All, and the non-object item 7 is skipped, so payments
        // are 2+1=3 totalling 150.00+100.50=250.50, and net is 250.50-50.00=200.50.
        bridge.printSummary("{\"date\":\"2024-05-01\",\"operator_name\":\"\",\"fee_type\":\"THB\",\"items\":["
                + "{\"pay_type\":\"wechat\",\"pay_count\":2,\"pay_fee\":15000,\"refund_count\":1,\"refund_fee\":5000},"
                + "{\"pay_type\":\"alipay\",\"pay_count\":1,\"pay_fee\":10050},7]}");
        // A refund line prints negated under the channel's display name, so this single-item
        // detail nets to -50.00.
        bridge.printDetail("{\"date\":\"2024-05-01\",\"operator_name\":\"Anna\",\"fee_type\":\"THB\",\"items\":["
                + "{\"time\":\"11:00:00\",\"pay_type\":\"" + PayChannel.PROMPTPAY + "\",\"trade_type\":\"REFUND\",\"order_no\":\"SV1\",\"fee\":5000}]}");
        paper = HostParts.paper();
        for (String line : new String[]{HostParts.row("Operator", "All"), HostParts.row("Payments (3)", "THB 250.50"),
                HostParts.row("Refunds (1)", "THB 50.00"), HostParts.row("Net", "THB 200.50"),
                HostParts.row("Operator", "Anna"), HostParts.row("11:00:00 PromptPay refund", "-THB 50.00"),
                HostParts.row("Net", "THB -50.00")}) {
            // The message carries the whole paper, so a failure shows what was printed.
            assertTrue(line + " in " + paper, paper.contains(line));
        }
    }
}
