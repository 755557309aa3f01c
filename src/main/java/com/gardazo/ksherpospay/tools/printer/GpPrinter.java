package com.gardazo.ksherpospay.tools.printer;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.gardazo.ksherpospay.Application;
import com.gardazo.ksherpospay.Constants;
import com.gardazo.ksherpospay.activity.BluetoothActivity;
import com.gardazo.ksherpospay.dialog.Dialogs;
import com.gardazo.ksherpospay.log.Logger;
import com.gardazo.ksherpospay.network.NetworkAPI;
import com.gardazo.ksherpospay.network.PayChannel;
import com.gardazo.ksherpospay.network.entity.PayResult;
import com.gardazo.ksherpospay.utils.LoginManager;
import com.gardazo.ksherpospay.utils.Pref;
import com.gardazo.ksherpospay.utils.QrCodeUtils;
import com.gardazo.ksherpospay.utils.StringUtil;
import com.gardazo.ksherpospay.utils.Util;
import com.gprinter.aidl.GpService;
import com.gprinter.command.GpCom;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * Prints receipts on the Bluetooth receipt printer (printer id 0) through the Gprinter print
 * service. Receipts are ESC/POS text for 80 mm paper; text the printer's code page cannot hold
 * (Thai, for one) goes as a picture. When no printer is connected the user is offered the
 * Bluetooth screen instead.
 */
public class GpPrinter {

    private static final String TAG = "GpPrinter";

    private static final int PRINTER_ID = 0;

    /**
     * Font A on 80 mm paper: 48 characters or 576 dots a line.
     */
    private static final int LINE_CHARS = 48;
    private static final int PAPER_DOTS = 576;

    /**
     * Code page of the printer's text; a double-width character takes two bytes of it.
     */
    private static final Charset CHARSET = Charset.forName("GBK");

    /**
     * Height in dots of text printed as a picture, the same as font A.
     */
    private static final float TEXT_IMAGE_SIZE = 24;

    private static final int BARCODE_WIDTH = 384;
    private static final int BARCODE_HEIGHT = 80;

    private static final int ALIGN_LEFT = 0;
    private static final int ALIGN_CENTER = 1;

    private static final int SIZE_NORMAL = 0x00;
    private static final int SIZE_TALL = 0x01;
    private static final int SIZE_BIG = 0x11;

    /**
     * WITH_SIGN is the merchant's copy, with a signature line when the receipt setting asks for
     * one; NO_SIGN is the customer's copy.
     */
    public enum CopyType {
        WITH_SIGN, NO_SIGN
    }

    private GpService mGpService;

    private static class Holder {
        private static GpPrinter instance = new GpPrinter();
    }

    private GpPrinter() {
    }

    public static GpPrinter getInstance() {
        return Holder.instance;
    }

    /**
     * Starts the print service once; a port opened on it stays open for every later print.
     */
    public synchronized void init() {
        if (mGpService == null) {
            mGpService = new GpService(Application.getInstance());
        }
    }

    /**
     * Null until init has run.
     */
    public GpService getGpService() {
        return mGpService;
    }

    /**
     * Receipt of a payment just made. A merchant copy is followed by the customer copy when the
     * receipt setting asks for two copies.
     */
    public void printPaySuccess(Context context, PayChannel channel, String solviroOrderNo, String channelOrderNo,
                                String time, PayResult payResult, CopyType copyType) {
        Receipt receipt = new Receipt();
        addPaySuccess(receipt, context, channel, solviroOrderNo, channelOrderNo, time, payResult, copyType);
        if (withCustomerCopy(context, copyType)) {
            addPaySuccess(receipt, context, channel, solviroOrderNo, channelOrderNo, time, payResult, CopyType.NO_SIGN);
        }
        send(context, receipt);
    }

    /**
     * Receipt of a paid order from the records, printed as at payment time.
     */
    public void printOrder(Context context, PrintData data) {
        Receipt receipt = new Receipt();
        addOrder(receipt, context, data, CopyType.WITH_SIGN);
        if (withCustomerCopy(context, CopyType.WITH_SIGN)) {
            addOrder(receipt, context, data, CopyType.NO_SIGN);
        }
        send(context, receipt);
    }

    public void printRefund(Context context, RefundData data, PayChannel channel, CopyType copyType) {
        Receipt receipt = new Receipt();
        addRefund(receipt, context, data, channel, copyType);
        if (withCustomerCopy(context, copyType)) {
            addRefund(receipt, context, data, channel, CopyType.NO_SIGN);
        }
        send(context, receipt);
    }

    /**
     * The day's totals per pay channel.
     */
    public void printSummary(Context context, SummaryData data) {
        Receipt receipt = new Receipt();
        String feeType = feeType(data.fee_type);
        addReportHeader(receipt, "SUMMARY", data.date, data.operator_name);
        int payCount = 0;
        int refundCount = 0;
        long payFee = 0;
        long refundFee = 0;
        for (SummaryData.Item item : data.items) {
            receipt.bold(true).line(channelName(PayChannel.from(item.pay_type), item.pay_type)).bold(false);
            receipt.pair("Payments (" + item.pay_count + ")", money(feeType, item.pay_fee));
            receipt.pair("Refunds (" + item.refund_count + ")", money(feeType, item.refund_fee));
            payCount += item.pay_count;
            refundCount += item.refund_count;
            payFee += item.pay_fee;
            refundFee += item.refund_fee;
        }
        addTotals(receipt, feeType, payCount, payFee, refundCount, refundFee);
        receipt.end();
        send(context, receipt);
    }

    /**
     * The day's payments and refunds one by one.
     */
    public void printDetail(Context context, DetailData data) {
        Receipt receipt = new Receipt();
        String feeType = feeType(data.fee_type);
        addReportHeader(receipt, "DETAIL", data.date, data.operator_name);
        int payCount = 0;
        int refundCount = 0;
        long payFee = 0;
        long refundFee = 0;
        for (DetailData.Item item : data.items) {
            String channel = channelName(PayChannel.from(item.pay_type), item.pay_type);
            if (item.isRefund()) {
                receipt.pair(item.time + " " + channel + " refund", "-" + money(feeType, item.fee));
                refundCount++;
                refundFee += item.fee;
            } else {
                receipt.pair(item.time + " " + channel, money(feeType, item.fee));
                payCount++;
                payFee += item.fee;
            }
            receipt.line("  " + item.order_no);
        }
        addTotals(receipt, feeType, payCount, payFee, refundCount, refundFee);
        receipt.end();
        send(context, receipt);
    }

    private void addPaySuccess(Receipt receipt, Context context, PayChannel channel, String solviroOrderNo,
                               String channelOrderNo, String time, PayResult payResult, CopyType copyType) {
        String feeType = feeType(payResult.fee_type);
        addHeader(receipt, copyType);
        receipt.bold(true).line("SALE").bold(false);
        receipt.pair("Pay channel", channelName(channel, ""));
        addOrderNo(receipt, payResult.mch_order_no);
        receipt.pair("Solviro order no.", solviroOrderNo);
        receipt.pair("Channel order no.", channelOrderNo);
        receipt.pair("Time", time);
        // The result screens show no operator for Japan either.
        if (!Constants.isJapan()) {
            receipt.pair("Operator", LoginManager.getInstance().getOperatorName());
        }
        receipt.pair("Remark", payResult.consumer_remark);
        receipt.divider();
        // Same rule as the result screen: the MDR part shows only when the total is above a
        // positive raw amount.
        if (payResult.raw_total_fee > 0 && payResult.total_fee > payResult.raw_total_fee) {
            receipt.pair("Amount", money(feeType, payResult.raw_total_fee));
            receipt.pair("MDR", money(feeType, payResult.total_fee - payResult.raw_total_fee));
        }
        receipt.size(SIZE_TALL).pair("Total", money(feeType, payResult.total_fee)).size(SIZE_NORMAL);
        receipt.divider();
        addBarcode(receipt, solviroOrderNo);
        addSignature(receipt, context, copyType);
        receipt.end();
    }

    private void addOrder(Receipt receipt, Context context, PrintData data, CopyType copyType) {
        String feeType = feeType(data.fee_type);
        addHeader(receipt, copyType);
        receipt.bold(true).line("SALE").bold(false);
        receipt.pair("Pay channel", channelName(PayChannel.from(data.pay_type), data.pay_type));
        addOrderNo(receipt, data.mch_order_no);
        receipt.pair("Solviro order no.", data.solviro_order_no);
        receipt.pair("Channel order no.", data.channel_order_no);
        receipt.pair("Time", data.time);
        receipt.pair("Operator", data.operator_name);
        receipt.pair("Remark", data.consumer_remark);
        receipt.divider();
        receipt.size(SIZE_TALL).pair("Total", money(feeType, data.total_fee)).size(SIZE_NORMAL);
        receipt.divider();
        addBarcode(receipt, data.solviro_order_no);
        addSignature(receipt, context, copyType);
        receipt.end();
    }

    private void addRefund(Receipt receipt, Context context, RefundData data, PayChannel channel, CopyType copyType) {
        String feeType = feeType(data.fee_type);
        addHeader(receipt, copyType);
        receipt.bold(true).line("REFUND").bold(false);
        receipt.pair("Pay channel", channelName(channel, data.pay_type));
        addOrderNo(receipt, data.mch_order_no);
        receipt.pair("Solviro order no.", data.solviro_order_no);
        receipt.pair("Channel order no.", data.channel_order_no);
        receipt.pair("Refund no.", data.refund_no);
        receipt.pair("Refund time", data.refund_time);
        receipt.pair("Operator", data.operator_name);
        receipt.divider();
        receipt.pair("Order amount", money(feeType, data.total_fee));
        receipt.size(SIZE_TALL).pair("Refund amount", money(feeType, data.refund_fee)).size(SIZE_NORMAL);
        receipt.divider();
        addSignature(receipt, context, copyType);
        receipt.end();
    }

    /**
     * Merchant name and id, and which copy this is when it is one of a pair.
     */
    private void addHeader(Receipt receipt, CopyType copyType) {
        receipt.reset();
        receipt.align(ALIGN_CENTER).size(SIZE_BIG).bold(true).line(LoginManager.getInstance().getMerchName())
                .size(SIZE_NORMAL).bold(false);
        receipt.line("MID: " + LoginManager.getInstance().getMerchId());
        if (copyType != null) {
            receipt.line(copyType == CopyType.WITH_SIGN ? "MERCHANT COPY" : "CUSTOMER COPY");
        }
        receipt.align(ALIGN_LEFT).divider();
    }

    /**
     * Header of a day's report; an empty operator name means all cashiers.
     */
    private void addReportHeader(Receipt receipt, String title, String date, String operatorName) {
        addHeader(receipt, null);
        receipt.align(ALIGN_CENTER).bold(true).line(title).bold(false).align(ALIGN_LEFT);
        receipt.pair("Date", date);
        receipt.pair("Operator", TextUtils.isEmpty(operatorName) ? "All" : operatorName);
        receipt.divider();
    }

    /**
     * A POS number entered after payment travels in front of the order number as "posNo|orderNo".
     */
    private void addOrderNo(Receipt receipt, String mchOrderNo) {
        String posNo = Constants.getPosNo(mchOrderNo);
        if (!TextUtils.isEmpty(posNo)) {
            receipt.pair("POS no.", posNo);
            receipt.pair("Order no.", mchOrderNo.substring(posNo.length() + Constants.POS_NO_SPLIT.length()));
        } else {
            receipt.pair("Order no.", mchOrderNo);
        }
    }

    /**
     * The order number as a barcode, which the transaction search can scan back.
     */
    private void addBarcode(Receipt receipt, String orderNo) {
        if (TextUtils.isEmpty(orderNo)) {
            return;
        }
        Bitmap barcode = QrCodeUtils.createBarcode(orderNo, BARCODE_WIDTH, BARCODE_HEIGHT);
        receipt.align(ALIGN_CENTER).image(barcode).align(ALIGN_LEFT);
        Util.recycleBmp(barcode);
    }

    private void addSignature(Receipt receipt, Context context, CopyType copyType) {
        if (copyType == CopyType.WITH_SIGN
                && Pref.getBoolean(context, Pref.KEY_RECEIPT_SIGNATURE, Pref.DEFAULT_RECEIPT_SIGNATURE)) {
            receipt.feed(1).line("Signature:").feed(2).line(repeat('_', LINE_CHARS));
        }
    }

    private void addTotals(Receipt receipt, String feeType, int payCount, long payFee, int refundCount, long refundFee) {
        receipt.divider();
        receipt.pair("Payments (" + payCount + ")", money(feeType, payFee));
        receipt.pair("Refunds (" + refundCount + ")", money(feeType, refundFee));
        receipt.size(SIZE_TALL).pair("Net", money(feeType, payFee - refundFee)).size(SIZE_NORMAL);
        receipt.pair("Printed", StringUtil.formatTime(System.currentTimeMillis(), null));
    }

    /**
     * Only a merchant copy brings a customer copy, and only with the two-copy receipt setting.
     */
    private static boolean withCustomerCopy(Context context, CopyType copyType) {
        return copyType == CopyType.WITH_SIGN
                && Pref.getBoolean(context, Pref.KEY_RECEIPT_COPY, Pref.DEFAULT_RECEIPT_COPY);
    }

    /**
     * The login's currency when the data names none.
     */
    private static String feeType(String feeType) {
        return TextUtils.isEmpty(feeType) ? NetworkAPI.getInstance().getFeeType() : feeType;
    }

    /**
     * Amount in the smallest unit shown with two decimals, after the currency code: "THB 100.50".
     */
    private static String money(String feeType, double fen) {
        return feeType + " " + StringUtil.double2Str2(fen / 100D);
    }

    /**
     * The channel's display name, or the raw value for a channel the app does not know.
     */
    private static String channelName(PayChannel channel, String raw) {
        String name = channel != null ? channel.toDisplayString() : "";
        return TextUtils.isEmpty(name) ? raw : name;
    }

    private static String repeat(char c, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Sends the receipt to printer 0. An unopened port brings the dialog that leads to the
     * Bluetooth screen; any other failure is shown as the service's error text.
     */
    private void send(final Context context, Receipt receipt) {
        init();
        int rel = mGpService.sendEscCommand(PRINTER_ID, Base64.encodeToString(receipt.getBytes(), Base64.NO_WRAP));
        GpCom.ERROR_CODE r = GpCom.ERROR_CODE.values()[rel];
        Logger.d(TAG, "print result " + r);
        if (r == GpCom.ERROR_CODE.PORT_IS_NOT_OPEN) {
            Dialogs.showConnectPrinterDialog(context, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        BluetoothActivity.show(context);
                    }
                }
            });
        } else if (r != GpCom.ERROR_CODE.SUCCESS) {
            Toast.makeText(context, GpCom.getErrorText(r), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * ESC/POS bytes of one print job.
     */
    private static class Receipt {
        private final ByteArrayOutputStream mBytes = new ByteArrayOutputStream();

        private Receipt command(int... bytes) {
            for (int b : bytes) {
                mBytes.write(b);
            }
            return this;
        }

        /**
         * ESC @: back to the printer's default settings.
         */
        Receipt reset() {
            return command(0x1B, '@');
        }

        Receipt align(int align) {
            return command(0x1B, 'a', align);
        }

        Receipt bold(boolean bold) {
            return command(0x1B, 'E', bold ? 1 : 0);
        }

        Receipt size(int size) {
            return command(0x1D, '!', size);
        }

        /**
         * One line of text; text the code page cannot hold is printed as its picture.
         */
        Receipt line(String text) {
            if (text == null) {
                text = "";
            }
            if (CHARSET.newEncoder().canEncode(text)) {
                byte[] bytes = text.getBytes(CHARSET);
                mBytes.write(bytes, 0, bytes.length);
                return command(0x0A);
            }
            Bitmap bitmap = Util.textAsBitmap(text, TEXT_IMAGE_SIZE);
            image(bitmap);
            Util.recycleBmp(bitmap);
            return this;
        }

        /**
         * Label on the left, value on the right of the same line, or the value on a line of its
         * own when both do not fit. An empty value prints nothing.
         */
        Receipt pair(String label, String value) {
            if (TextUtils.isEmpty(value)) {
                return this;
            }
            int space = LINE_CHARS - width(label) - width(value);
            if (space >= 1) {
                return line(label + repeat(' ', space) + value);
            }
            line(label);
            return line(repeat(' ', Math.max(0, LINE_CHARS - width(value))) + value);
        }

        Receipt divider() {
            return line(repeat('-', LINE_CHARS));
        }

        /**
         * GS v 0: the picture as raster dots, dark pixels black; cut to the paper width.
         */
        Receipt image(Bitmap bitmap) {
            if (bitmap == null) {
                return this;
            }
            int width = Math.min(bitmap.getWidth(), PAPER_DOTS);
            int height = bitmap.getHeight();
            int widthBytes = (width + 7) / 8;
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            byte[] dots = new byte[widthBytes * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int pixel = pixels[y * width + x];
                    int gray = (Color.red(pixel) * 30 + Color.green(pixel) * 59 + Color.blue(pixel) * 11) / 100;
                    if (gray < 128) {
                        dots[y * widthBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                    }
                }
            }
            command(0x1D, 'v', '0', 0, widthBytes % 256, widthBytes / 256, height % 256, height / 256);
            mBytes.write(dots, 0, dots.length);
            return this;
        }

        /**
         * ESC d n: print and feed n lines.
         */
        Receipt feed(int lines) {
            return command(0x1B, 'd', lines);
        }

        /**
         * Feeds the paper past the cutter and cuts.
         */
        Receipt end() {
            return feed(4).command(0x1D, 'V', 66, 0);
        }

        byte[] getBytes() {
            return mBytes.toByteArray();
        }

        private static int width(String text) {
            return text.getBytes(CHARSET).length;
        }
    }
}
