/*
 * Turns board identifiers, given alone or inside a pairing URL, into Bluetooth MAC address
 * strings, and builds pairing URIs from identifiers that pass. Every validity check comes down to
 * getMACAddressFromBoardIdentifier. It unscrambles the identifier into a 48-bit number and formats
 * it as six bytes, then accepts it only if BluetoothAdapter.checkBluetoothAddress does. Bad data
 * is reported as null or false.
 */
package com.norletor.kapp.util;

import android.bluetooth.BluetoothAdapter;
import android.net.Uri;
import android.webkit.URLUtil;

import com.fendevio.protocol.PairingUrl;

import java.util.Locale;

public class PairingUriParser {

    private PairingUriParser() {}

    private static final String SCHEME = "https";
    private static final String HOST = "pairing.example";
    private static final String PATH = "board";
    /**
     * Each identifier character after the first is looked up in ALPHABET1 and replaced by the
     * character at the same index in ALPHABET2, giving a base-32 digit for Long.parseLong.
     */
    private static final String ALPHABET1 = "az9by8c7xd6wev4fu3g2thsjrkqmpno5";
    private static final String ALPHABET2 = "0123456789abcdefghijklmnopqrstuv";
    private static final String FIRST_CHARARCTER_ENCODING = "zyxwvuts";
    private static final long UNSCRAMBLED_BITS_TO_FLIP = 0x92efec12cc00L;
    /**
     * Bit permutation: bit 47 - i of the parsed value moves to result bit BITS_48[i], so entry 0
     * sends the top bit to bit 23.
     */
    private static final int[] BITS_48 = {
        23, 15,  0, 13, 41, 32, 39,  1, 46, 10, 44, 47,
         2, 43, 28, 33, 17,  3, 14, 36, 20, 37,  4, 35,
        30, 42, 31,  5, 25, 18, 34, 27,  6, 16, 22, 26,
        38,  7, 19, 24, 45, 11,  8, 40, 29, 21, 12,  9
    };

    public static boolean isValidUri(String url) {
        return formValidPairingUri(url) != null;
    }

    public static boolean isValidBoardIdentifier(String candidate) {
        return getMACAddressFromBoardIdentifier(candidate) != null;
    }

    public static Uri formValidPairingUri(String url) {
        // The presence of a non-null MAC address indicates that
        // the provided url is a valid pairing url.
        if (!URLUtil.isValidUrl(url)) {
            return null;
        }
        Uri uri = Uri.parse(url);
        final String macAddress = getMACAddressFromUri(uri);

        if(macAddress != null) {
            return uri;
        }

        return null;
    }

    public static Uri formValidPairingUriFromBoardIdentifier(String boardIdentifier) {
        if(!isValidBoardIdentifier(boardIdentifier)) {
            return null;
        }
        // The identifier goes into the path exactly as given, neither lower-cased nor stripped of
        // separators.
        return new Uri.Builder()
                .scheme(SCHEME)
                .authority(HOST).path(PATH + '/' + boardIdentifier)
                .build();
    }

    public static String getMACAddressFromUri(Uri uri) {
        try {
            PairingUrl pUrl = new PairingUrl(uri.toString());
            String boardId = pUrl.identifier();
            if(boardId == null) {
                return null;
            }
            return getMACAddressFromBoardIdentifier(boardId);
        } catch(IllegalArgumentException e) {
            return null;
        }
    }

    public static String getMACAddressFromBoardIdentifier(String boardId) {
        boardId = toLowerCase(boardId);
        String result = null;
        try {
            // Bad characters or a wrong length throw inside unscrambleString; the catch below
            // swallows this and leaves result null.
            final long actualMAC = unscrambleString(boardId);

            // Bytes are written highest first in uppercase hex, the form checkBluetoothAddress
            // accepts.
            final String mac = String.format("%02X:%02X:%02X:%02X:%02X:%02X",
                    actualMAC>>40 & 0xFF, actualMAC>>32 & 0xFF, actualMAC>>24 & 0xFF,
                    actualMAC>>16 & 0xFF, actualMAC>>8 & 0xFF, actualMAC & 0xFF);

            if(BluetoothAdapter.checkBluetoothAddress(mac)) {
                result = mac;
            }
        } catch (Exception e) {
            // Failure is invalid data.
        }
        return result;
    }

    private static long unscrambleString(String str) throws Exception {
        // Separators are removed and look-alike characters folded before decoding, so the length
        // check counts only what remains.
        final String input = toLowerCase(str).replace(".", "")
                                           .replace("-", "")
                                           .replace("_", "")
                                           .replace(":", "")
                                           .replace('0', 'o')
                                           .replace('i', 'j')
                                           .replace('L', 'j')
                                           .replace('l', 'j');

        // The index 0 to 7 supplies the top 3 bits. An empty input throws here from charAt, before
        // the length check runs.
        final long firstChar = FIRST_CHARARCTER_ENCODING.indexOf(input.charAt(0));
        if (firstChar == -1) {
            throw new IllegalArgumentException("Invalid first character.");
        }
        if (input.length() != 10) {
            throw new IllegalArgumentException("Invalid length.");
        }

        StringBuffer buffer = new StringBuffer(input.length());
        for (char c : input.substring(1).toCharArray()) {
            // A character missing from ALPHABET1 gives index -1, so charAt throws and the caller
            // returns null.
            buffer.append(ALPHABET2.charAt(ALPHABET1.indexOf(c)));
        }

        // Nine base-32 digits fill 45 bits, and the first character's index sits above them at bit
        // 45, for 48 bits in all.
        final long value = firstChar << 45 | Long.parseLong(buffer.toString(), 32);
        long result = 0;
        for (int iBit=0; iBit<BITS_48.length; ++iBit) {
            final int iScrambledOut = BITS_48[iBit];
            if ((1L<<(47-iBit) & value) != 0) result |= 1L<<iScrambledOut;
        }
        return result ^ UNSCRAMBLED_BITS_TO_FLIP;
    }

    // Null-safe lower-casing, the same in every locale.
    private static String toLowerCase(String str) {
        return str != null ? str.toLowerCase(Locale.ROOT) : str;
    }
}
