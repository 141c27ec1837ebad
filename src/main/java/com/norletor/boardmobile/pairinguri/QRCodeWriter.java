/*
 * Encodes a string with ZXing's MultiFormatWriter and copies the resulting bit matrix into an
 * opaque black-and-white ARGB_8888 bitmap. A null string or content the writer rejects with
 * IllegalArgumentException yields null, while WriterException reaches the caller.
 */
package com.norletor.boardmobile.pairinguri;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

public class QRCodeWriter {
    private static final int BLACK = 0xFF000000;
    private static final int WHITE = 0xFFFFFFFF;

    public static Bitmap encodeAsBitmap(final String s, final BarcodeFormat barcodeFormat, final int desiredWidth, final int desiredHeight) throws WriterException {
        if (s == null) {
            return null;
        }
        // A UTF-8 hint is added only when some character is above U+00FF; otherwise hints stay
        // null and the library default applies.
        final String appropriateEncoding = guessAppropriateEncoding(s);
        Map hints;
        if (appropriateEncoding != null) {
            hints = new EnumMap(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, appropriateEncoding);
        }
        else {
            hints = null;
        }
        BitMatrix matrix;
        try {
            matrix = new MultiFormatWriter().encode(s, barcodeFormat, desiredWidth, desiredHeight, hints);
        }
        catch (IllegalArgumentException ex) {
            return null;
        }
        // The bitmap takes the matrix's own size, which may differ from the requested width and
        // height.
        final int width = matrix.getWidth();
        final int height = matrix.getHeight();
        final int[] pixels = new int[width * height];
        for (int i = 0; i < height; ++i) {
            for (int j = 0; j < width; ++j) {
                // Pixels are stored row by row, while matrix.get takes the column first and then
                // the row.
                final int index = i * width + j;
                int color;
                if (matrix.get(j, i)) {
                    color = BLACK;
                }
                else {
                    color = WHITE;
                }
                pixels[index] = color;
            }
        }
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    private static String guessAppropriateEncoding(final CharSequence charSequence) {
        for (int i = 0; i < charSequence.length(); ++i) {
            if (charSequence.charAt(i) > '\u00ff') {
                return "UTF-8";
            }
        }
        return null;
    }
}
