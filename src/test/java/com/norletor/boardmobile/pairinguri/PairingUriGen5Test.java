/*
 * Uses Robolectric's Bluetooth adapter shadow to check PairingUriGen5. Before an address is set,
 * getPairingUri returns null. Once an address is set, the URI carries it, and getMACAddressFromUri
 * reads it back even from an uppercased URI but returns null when a character is appended.
 * generateQR's bitmap is decoded with ZXing and must hold exactly the URI's text.
 */
package com.norletor.boardmobile.pairinguri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PairingUriGen5Test {
    @Test
    public void pairingUriAndItsQrCodeCarryTheBluetoothAddress() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        assertNull(PairingUriGen5.getPairingUri(context));
        shadowOf(adapter).setAddress("00:1A:2B:3C:4D:FE");

        Uri uri = PairingUriGen5.getPairingUri(context);
        assertEquals("00:1A:2B:3C:4D:FE", PairingUriGen5.getMACAddressFromUri(uri));
        assertEquals("00:1A:2B:3C:4D:FE", PairingUriGen5.getMACAddressFromUri(Uri.parse(uri.toString().toUpperCase())));
        // An extra character at the end makes the URI unreadable as a pairing URI.
        assertNull(PairingUriGen5.getMACAddressFromUri(Uri.parse(uri + "a")));
        Locale locale = Locale.getDefault();
        // Under a Turkish default locale, case mapping of the letter i differs from the root
        // locale. Passing here shows the parsing does not depend on the default locale, which is
        // restored afterwards.
        Locale.setDefault(new Locale("tr", "TR"));
        assertEquals("00:1A:2B:3C:4D:FE", PairingUriGen5.getMACAddressFromUri(Uri.parse(uri.toString().toUpperCase(Locale.ROOT))));
        Locale.setDefault(locale);

        Bitmap qr = PairingUriGen5.generateQR(context, 300, 300);
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        // getPixels fills ARGB ints row by row with the width as stride, the layout
        // RGBLuminanceSource expects.
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)));
        // HybridBinarizer turns the luminance into black and white so QRCodeReader can find and
        // decode the code.
        assertEquals(uri.toString(), new QRCodeReader().decode(image).getText());
    }
}
