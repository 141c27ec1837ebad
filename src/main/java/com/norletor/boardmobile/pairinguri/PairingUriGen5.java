/*
 * Turns a Bluetooth MAC address into a short board identifier and a pairing URL built on it, and
 * back again, and can render that URL as a QR bitmap. The 48 address bits are XORed with a fixed
 * mask, permuted through BITS_48, and written as one character for the top 3 bits plus nine
 * characters of 5 bits each. Reading runs the same steps in reverse: the first character and nine
 * base-32 digits rebuild the 48 bits, the inverse permutation and the same XOR restore the
 * address, and the result must pass BluetoothAdapter.checkBluetoothAddress. Every parse or
 * validation failure is turned into null rather than an exception.
 */
package com.norletor.boardmobile.pairinguri;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.URLUtil;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import java.math.BigInteger;
import java.util.List;
import java.util.Locale;

public class PairingUriGen5 {
    private static final String SCHEME = "https";
    private static final String HOST = "pairing.example";
    private static final String PATH = "board";
    private static final long UNSCRAMBLED_BITS_TO_FLIP = 161559155493888L;
    /**
     * Eight characters, one for each value of the top 3 bits.
     */
    private static final String FIRST_CHARARCTER_ENCODING = "zyxwvuts";
    /**
     * Position i in this string stands for digit value i; unscrambleString maps each character to
     * the same position in ALPHABET2, the digit set Long.parseLong uses for radix 32.
     */
    private static final String ALPHABET1 = "az9by8c7xd6wev4fu3g2thsjrkqmpno5";
    private static final String ALPHABET2 = "0123456789abcdefghijklmnopqrstuv";
    /**
     * Entry j names the source bit of the address that becomes bit 47 - j of the scrambled value;
     * unscrambleString sends that bit back to the same position.
     */
    private static final int[] BITS_48;

    private PairingUriGen5() {
    }

    /**
     * Returns null when no pairing URI can be built (no adapter or address) or when encoding
     * fails.
     */
    public static Bitmap generateQR(final Context context, final int width, final int height) {
        final Uri pairingUri = getPairingUri(context);
        Bitmap encodeAsBitmap;
        if (pairingUri == null) {
            encodeAsBitmap = null;
        }
        else {
            try {
                encodeAsBitmap = QRCodeWriter.encodeAsBitmap(pairingUri.toString(), BarcodeFormat.QR_CODE, width, height);
            }
            catch (WriterException ex) {
                ex.printStackTrace();
                return null;
            }
        }
        return encodeAsBitmap;
    }

    public static Uri getPairingUri(final Context context) {
        BluetoothAdapter adapter;
        // Below API 18 BluetoothManager is not available, so the default adapter is used instead.
        if (Build.VERSION.SDK_INT >= 18) {
            adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        }
        else {
            adapter = BluetoothAdapter.getDefaultAdapter();
        }
        String address;
        if (adapter != null) {
            address = adapter.getAddress();
        }
        else {
            address = "";
        }
        // No adapter gives the empty string here, so both no adapter and an empty or null address
        // end in null.
        if (address == null || address.equals("")) {
            return null;
        }
        return formValidPairingUriFromBoardIdentifier(getBoardIdentifierFromMACAddress(address));
    }

    public static boolean isValidUri(final String s) {
        return formValidPairingUri(s) != null;
    }

    public static boolean isValidBoardIdentifier(final String s) {
        return getMACAddressFromBoardIdentifier(s) != null;
    }

    /**
     * A string becomes a Uri only if it is a valid URL and its scheme, host and path decode to a
     * MAC address; otherwise the result is null.
     */
    public static Uri formValidPairingUri(final String s) {
        Uri parse = null;
        if (URLUtil.isValidUrl(s)) {
            parse = Uri.parse(s);
            if (getMACAddressFromUri(parse) == null) {
                parse = null;
            }
        }
        return parse;
    }

    public static Uri formValidPairingUriFromBoardIdentifier(final String path) {
        if (!isValidBoardIdentifier(path)) {
            return null;
        }
        // The identifier is placed in the path as given, with any case or separators the caller
        // used, because validation above accepts those forms.
        return new Uri.Builder().scheme("https").authority("pairing.example").path("board" + "/" + path).build();
    }

    public static String getMACAddressFromUri(Uri uri) {
        String macAddress = null;
        if (uri != null) {
            final String scheme = toLowerCase(uri.getScheme());
            if (scheme != null && scheme.equals("https")) {
                final String host = toLowerCase(uri.getHost());
                if (host != null && host.equals("pairing.example")) {
                    final List<String> pathSegments = uri.getPathSegments();
                    // Exactly two path segments are required, for example board/<identifier>; the
                    // first is compared case-insensitively.
                    if (pathSegments.size() == 2 && toLowerCase(pathSegments.get(0)).equals("board")) {
                        macAddress = getMACAddressFromBoardIdentifier(pathSegments.get(1));
                    }
                }
            }
        }
        return macAddress;
    }

    public static String getBoardIdentifierFromMACAddress(final String s) {
        final byte[] array = parseMacAddress(s);
        long n = 0L;
        for (int i = 0; i < array.length; ++i) {
            // Packs the bytes big-endian: "01:02:03:04:05:06" gives n = 0x010203040506, which is
            // then scrambled.
            n = (n << 8) + (array[i] & 0xFF);
        }
        return scrambleToString(n);
    }

    private static byte[] parseMacAddress(final String s) {
        final String[] split = s.split(":");
        final byte[] array = new byte[split.length];
        for (int i = 0; i < split.length; ++i) {
            final byte[] byteArray = new BigInteger(split[i], 16).toByteArray();
            // BigInteger may add a leading sign byte, so only the last byte is kept: "FF" gives
            // [0x00, 0xFF] and stores 0xFF.
            array[i] = byteArray[byteArray.length - 1];
        }
        return array;
    }

    private static String getMACAddressFromBoardIdentifier(final String s) {
        String format = null;
        final String lowerCase = toLowerCase(s);
        try {
            final long unscrambleString = unscrambleString(lowerCase);
            // Unpacks the 48 bits high byte first into uppercase hex pairs, the form
            // checkBluetoothAddress expects.
            format = String.format("%02X:%02X:%02X:%02X:%02X:%02X", (unscrambleString >> 40 & 255L), (unscrambleString >> 32 & 255L), (unscrambleString >> 24 & 255L), (unscrambleString >> 16 & 255L), (unscrambleString >> 8 & 255L), (unscrambleString >> 0 & 255L));
            if (!BluetoothAdapter.checkBluetoothAddress(format)) {
                format = null;
            }
        }
        catch (Exception ex) {}
        return format;
    }

    private static long unscrambleString(final String s) throws Exception {
        // Separators are removed and the text is lowercased before decoding, so the identifier is
        // read case-insensitively and may include dots, dashes, underscores or colons.
        final String replace = toLowerCase(s).replace(".", "").replace("-", "").replace("_", "").replace(":", "").replace('0', 'o').replace('i', 'j').replace('L', 'j').replace('l', 'j');
        long n;
        final long firstCharIndex = n = "zyxwvuts".indexOf(replace.charAt(0));
        if (firstCharIndex == -1L) {
            throw new IllegalArgumentException("Invalid first character.");
        }
        // After removing separators, exactly one prefix character plus nine data characters must
        // remain.
        if (replace.length() != 10) {
            throw new IllegalArgumentException("Invalid length.");
        }
        final StringBuffer sb = new StringBuffer(replace.length());
        final char[] charArray = replace.substring(1).toCharArray();
        for (int length = charArray.length, i = 0; i < length; ++i) {
            // An unknown character makes indexOf return -1 and charAt throw, which the caller
            // turns into null.
            sb.append("0123456789abcdefghijklmnopqrstuv".charAt("az9by8c7xd6wev4fu3g2thsjrkqmpno5".indexOf(charArray[i])));
        }
        // Nine base-32 digits fill the low 45 bits and the first-character index fills bits 45 to
        // 47.
        n = (n << 45 | Long.parseLong(sb.toString(), 32));
        long result = 0L;
        for (int j = 0; j < BITS_48.length; ++j) {
            final int targetBit = BITS_48[j];
            // Bit 47 - j of the packed value returns to bit BITS_48[j], undoing the order in which
            // scramble48 appended bits.
            if ((n & 0x1L << 47 - j) != 0x0L) {
                result |= 0x1L << targetBit;
            }
        }
        // XOR with the same mask that scramble48 applied first restores the address bits.
        return result ^ UNSCRAMBLED_BITS_TO_FLIP;
    }

    private static String scrambleToString(final long n) {
        final long scramble48 = scramble48(n);
        final StringBuffer sb = new StringBuffer();
        // The top 3 bits pick the first character, then nine 5-bit groups from bit 40 down to bit
        // 0 pick the rest, for ten characters in all.
        sb.append("zyxwvuts".charAt((int)(scramble48 >> 45 & 0x7L)));
        for (int i = 0; i < 9; ++i) {
            sb.append("az9by8c7xd6wev4fu3g2thsjrkqmpno5".charAt((int)(scramble48 >> (9 - i - 1) * 5 & 0x1FL)));
        }
        return sb.toString();
    }

    private static long scramble48(final long n) {
        final long flipped = n ^ UNSCRAMBLED_BITS_TO_FLIP;
        long result = 0L;
        for (int i = 0; i < PairingUriGen5.BITS_48.length; ++i) {
            final int sourceBit = PairingUriGen5.BITS_48[i];
            // A negative entry would read the bit at its absolute position and invert it; every
            // entry in BITS_48 is non-negative, so no bit is inverted.
            final long bit = flipped >> ((sourceBit < 0) ? -1 : 1) * sourceBit & 0x1L;
            long outputBit;
            if (sourceBit < 0) {
                outputBit = (bit ^ 0x1L);
            }
            else {
                outputBit = bit;
            }
            // Each new bit is shifted in at the low end, so the bit taken for entry i ends up at
            // position 47 - i.
            result = (result << 1 | outputBit);
        }
        return result;
    }

    private static String toLowerCase(final String s) {
        String lowerCase;
        if (s != null) {
            // Locale.ROOT keeps the lowercasing the same on every device locale; null passes
            // through unchanged.
            lowerCase = s.toLowerCase(Locale.ROOT);
        }
        else {
            lowerCase = s;
        }
        return lowerCase;
    }

    static {
        BITS_48 = new int[]{23, 15, 0, 13, 41, 32, 39, 1, 46, 10, 44, 47, 2, 43, 28, 33, 17, 3, 14, 36, 20, 37, 4, 35, 30, 42, 31, 5, 25, 18, 34, 27, 6, 16, 22, 26, 38, 7, 19, 24, 45, 11, 8, 40, 29, 21, 12, 9};
    }
}
