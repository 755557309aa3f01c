/*
 * Renders text into black-and-white Android bitmaps with ZXing. createImage makes QR codes, 280 by
 * 280 by default, and createBarcode makes Code 128 barcodes through encodeAsBitmap. Both turn the
 * BitMatrix into a row-major ARGB pixel array, opaque black for set modules and white otherwise.
 * Both return null when ZXing raises WriterException.
 */
package com.gardazo.ksherpospay.utils;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

public class QrCodeUtils {

    private static final int QR_WIDTH = 280;
    private static final int QR_HEIGHT = 280;

    public static Bitmap createImage(String text, int wide, int height) {
        try {
            // Empty or null text returns null before any encoding work.
            if (TextUtils.isEmpty(text)) {
                return null;
            }
            Hashtable<EncodeHintType, String> hints =
                    new Hashtable<EncodeHintType, String>();
            // UTF-8 lets non-ASCII text be encoded; without this hint ZXing falls back to its
            // default character set.
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            BitMatrix bitMatrix =
                    new QRCodeWriter().encode(text,
                            BarcodeFormat.QR_CODE, wide, height, hints);
            // The array is sized from the requested dimensions and indexed y * wide + x; with wide
            // 280, pixel (5, 2) lands at index 565.
            int[] pixels = new int[wide * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < wide; x++) {
                    if (bitMatrix.get(x, y)) {
                        pixels[y * wide + x] = 0xff000000;
                    } else {
                        pixels[y * wide + x] = 0xffffffff;
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(wide, height,
                    Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, wide, 0, 0, wide, height);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Bitmap createImage(String text) {
        return createImage(text, QR_WIDTH, QR_HEIGHT);
    }

    public static Bitmap createBarcode(String contents, int desiredWidth, int desiredHeight) {
        return encodeAsBitmap(contents, BarcodeFormat.CODE_128, desiredWidth, desiredHeight);
    }

    protected static Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int desiredWidth, int desiredHeight) {
        Bitmap ret = null;
        BitMatrix result = null;
        MultiFormatWriter writer = new MultiFormatWriter();
        try {
            // Hints are null, so ZXing applies its own default character set and margins for the
            // format.
            result = writer.encode(contents, format, desiredWidth, desiredHeight, null);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        if (result == null) {
            return null;
        }

        // The bitmap takes the matrix's own size, which can exceed the requested one when the
        // barcode needs more room.
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        int offset = 0;
        for (int y = 0; y < height; y++) {
            offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? 0xff000000 : 0xffffffff;
            }
        }

        ret = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        ret.setPixels(pixels, 0, width, 0, 0, width, height);

        return ret;
    }

}
