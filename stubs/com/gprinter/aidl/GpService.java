/*
 * Stand-in for com.gprinter.aidl.GpService, the print service of the Gprinter printer SDK, because
 * that SDK is not served by any registry. In the SDK it is an AIDL interface bound from the SDK's
 * own Android service; here it is a plain object the app creates, with only the members the app
 * calls. It plays the printer as well: opening a Bluetooth port checks the address against the
 * adapter's paired devices, and each job sent to an open port is decoded from its ESC/POS bytes to
 * readable text and appended to a file, the path in the system property "gprinter.out" or else
 * printer.txt in the app's cache folder. Raster images are read back as barcodes where they are
 * one, otherwise noted by their size.
 */
package com.gprinter.aidl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.gprinter.command.GpCom;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class GpService {

    /**
     * Code page of the printer's text.
     */
    private static final Charset CHARSET = Charset.forName("GBK");

    /**
     * Columns of a line (font A, 80 mm paper); centred and right-aligned text is placed in them.
     */
    private static final int LINE_CHARS = 48;

    private static final int ALIGN_LEFT = 0;
    private static final int ALIGN_CENTER = 1;

    private final Context mContext;

    /**
     * Bluetooth address of each open printer id.
     */
    private final Map<Integer, String> mPorts = new HashMap<>();

    public GpService(Context context) {
        mContext = context;
    }

    /**
     * Returns the ordinal of a GpCom.ERROR_CODE. Only Bluetooth ports (the app's port type 4) exist
     * here; deviceName is the printer's address and must belong to a paired device.
     */
    public synchronized int openPort(int printerId, int portType, String deviceName, int portNumber) {
        if (mPorts.containsKey(printerId)) {
            return GpCom.ERROR_CODE.DEVICE_ALREADY_OPEN.ordinal();
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(deviceName);
        Set<BluetoothDevice> bonded = adapter.getBondedDevices();
        if (bonded == null || !bonded.contains(device)) {
            return GpCom.ERROR_CODE.FAILED.ordinal();
        }
        mPorts.put(printerId, deviceName);
        return GpCom.ERROR_CODE.SUCCESS.ordinal();
    }

    public synchronized void closePort(int printerId) {
        mPorts.remove(printerId);
    }

    /**
     * Prints the ESC/POS bytes given in Base64. Returns the ordinal of a GpCom.ERROR_CODE.
     */
    public synchronized int sendEscCommand(int printerId, String b64) {
        if (!mPorts.containsKey(printerId)) {
            return GpCom.ERROR_CODE.PORT_IS_NOT_OPEN.ordinal();
        }
        byte[] data = Base64.decode(b64, Base64.DEFAULT);
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(outputFile(), true), "UTF-8")) {
            writer.write(decode(data));
        } catch (IOException e) {
            return GpCom.ERROR_CODE.FAILED.ordinal();
        }
        return GpCom.ERROR_CODE.SUCCESS.ordinal();
    }

    private File outputFile() {
        String path = System.getProperty("gprinter.out");
        return !TextUtils.isEmpty(path) ? new File(path) : new File(mContext.getCacheDir(), "printer.txt");
    }

    /**
     * The paper as text: one line per printed line, a raster image as one bracketed line, a cut
     * as "[cut]". Character size and emphasis do not show.
     */
    private static String decode(byte[] data) {
        StringBuilder out = new StringBuilder();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int align = ALIGN_LEFT;
        int i = 0;
        while (i < data.length) {
            int b = at(data, i);
            if (b == 0x0A) { // LF: print the line
                printLine(out, line, align);
                i++;
            } else if (b == 0x1B) { // ESC
                int c = at(data, i + 1);
                if (c == '@') { // initialise
                    align = ALIGN_LEFT;
                    i += 2;
                } else if (c == 'a') { // justification, 0 left, 1 centre
                    align = at(data, i + 2);
                    i += 3;
                } else if (c == 'd') { // print and feed n lines
                    if (line.size() > 0) {
                        printLine(out, line, align);
                    }
                    for (int n = at(data, i + 2); n > 0; n--) {
                        out.append('\n');
                    }
                    i += 3;
                } else { // other one-parameter settings (emphasis, print mode)
                    i += 3;
                }
            } else if (b == 0x1D) { // GS
                int c = at(data, i + 1);
                if (c == 'V') { // cut, m 66 with a feed parameter
                    if (line.size() > 0) {
                        printLine(out, line, align);
                    }
                    out.append("[cut]\n");
                    i += 4;
                } else if (c == 'v' && at(data, i + 2) == '0') { // raster bit image
                    int widthBytes = at(data, i + 4) + at(data, i + 5) * 256;
                    int height = at(data, i + 6) + at(data, i + 7) * 256;
                    int start = i + 8;
                    if (line.size() > 0) {
                        printLine(out, line, align);
                    }
                    if (start + widthBytes * height > data.length) {
                        break;
                    }
                    placeLine(out, readImage(data, start, widthBytes, height), align);
                    i = start + widthBytes * height;
                } else { // character size and the like
                    i += 3;
                }
            } else if (b < 0x20) { // other control bytes print nothing
                i++;
            } else {
                line.write(b);
                i++;
            }
        }
        if (line.size() > 0) {
            printLine(out, line, align);
        }
        return out.toString();
    }

    private static int at(byte[] data, int index) {
        return index < data.length ? data[index] & 0xff : 0;
    }

    private static void printLine(StringBuilder out, ByteArrayOutputStream line, int align) {
        placeLine(out, new String(line.toByteArray(), CHARSET), align);
        line.reset();
    }

    /**
     * Centres the text by its width on paper: in this code page a double-width character takes two
     * bytes, a single-width one one byte.
     */
    private static void placeLine(StringBuilder out, String text, int align) {
        if (text.isEmpty()) {
            out.append('\n');
            return;
        }
        int pad = 0;
        if (align == ALIGN_CENTER) {
            pad = (LINE_CHARS - text.getBytes(CHARSET).length) / 2;
        }
        for (; pad > 0; pad--) {
            out.append(' ');
        }
        out.append(text).append('\n');
    }

    /**
     * "[CODE_128 1234]" when the image is a code zxing reads, else "[image WxH]".
     */
    private static String readImage(byte[] data, int start, int widthBytes, int height) {
        int width = widthBytes * 8;
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean black = (data[start + y * widthBytes + x / 8] & (0x80 >> (x % 8))) != 0;
                pixels[y * width + x] = black ? 0xff000000 : 0xffffffff;
            }
        }
        try {
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            Result result = new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
            return "[" + result.getBarcodeFormat() + " " + result.getText() + "]";
        } catch (ReaderException | IllegalArgumentException e) {
            return "[image " + width + "x" + height + "]";
        }
    }
}
