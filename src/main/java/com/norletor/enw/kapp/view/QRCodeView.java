/*
 * Image view that shows a QR code for the URL passed to setURL, encoded at a fixed 320 by 240 size
 * regardless of the view's own dimensions.
 */
package com.norletor.enw.kapp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.norletor.boardmobile.pairinguri.QRCodeWriter;

public class QRCodeView extends ImageView {

    private static final String TAG = "QRCodeView";
    private static final int DEFAULT_QR_WIDTH = 320;
    private static final int DEFAULT_QR_HEIGHT = 240;

    public QRCodeView(Context context) {
        super(context);
    }

    public QRCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QRCodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setURL(String url) {
        Log.i(TAG, String.format("Received updated URL: %s", url));
        // A null URL is ignored, so the previous image stays visible.
        if (url != null) {
            try {
                getWidth();
                getHeight();
                // Encoding runs on the calling thread. If it throws WriterException, the error is
                // logged and the old image is kept.
                Bitmap qr_image = QRCodeWriter.encodeAsBitmap(url, BarcodeFormat.QR_CODE, DEFAULT_QR_WIDTH, DEFAULT_QR_HEIGHT);
                setImageBitmap(qr_image);
            } catch (WriterException e) {
                Log.e(TAG, "Couldn't write a bitmap", e);
            }
        }
    }
}
