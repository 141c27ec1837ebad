/*
 * Builds a QR code image from a URL and decides whether the container holding it is shown, based
 * on an enabled flag, the Bluetooth adapter state and a saving setting read from a content
 * provider. initialize must run first: it reads the screen density, inflates the QR layout into
 * the supplied container, makes a tap on the code open the help prompt, and loads the fade
 * animations that the approach methods later start. onResume registers a Bluetooth state receiver
 * and recomputes visibility, and onPause unregisters it, so the two are called in pairs. The
 * approach methods move the QR view between a top and a bottom position, scaled by density,
 * through animation listeners, with a hidden flag that makes repeated hides or shows do nothing.
 */
package com.norletor.kappiq.ui.commandbar.presenters;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.norletor.kappiq.analytics.MixPanelWrapper;
import com.norletor.kappiq.ui.R;
import com.norletor.kappiq.ui.common.listeners.IConnectionStateChangedListener;
import com.norletor.kappiq.ui.qrcode.model.QRCodeModel;
import com.norletor.kappiq.ui.qrcode.presenter.IQRCodePresenter;
import com.norletor.kappiq.ui.qrcode.view.QRCodeView;

import java.util.HashMap;
import java.util.Map;

public class NewQRCodePresenter implements IQRCodePresenter, IConnectionStateChangedListener {

    private static final String TAG = "kappiq:QRCodePresenter";
    /**
     * Key looked up in the "key" column of the advanced settings provider; the matching "value"
     * decides whether saving is enabled.
     */
    public static final String ASP_SAVING_WHITEBOARD_FIELD = "Saving whiteboards";

    private static final int DEFAULT_QR_MARGIN = 0;
    /**
     * Requested size of the encoded matrix; generateQRCode sizes its bitmap from the matrix's own
     * width and height, not from these constants.
     */
    private static final int DEFAULT_QR_WIDTH = 72;
    private static final int DEFAULT_QR_HEIGHT = 72;

    /**
     * Positions are in density-independent units and are multiplied by density before setX/setY;
     * at density 2.0 the bottom position (1824, 230) becomes x=3648, y=460 pixels.
     */
    private static final float QR_CODE_TOP_COORDINATE = 38f;
    private static final float QR_CODE_BOTTOM_COORDINATE = 230f;
    private static final float QR_CODE_LEFT_TOP_COORDINATE = 1687f;
    private static final float QR_CODE_LEFT_BOTTOM_COORDINATE = 1824f;

    /**
     * Queried by getAdvancedSetting, which expects rows with "key" and "value" columns.
     */
    private static final Uri ADVANCED_SETTINGS_URI = Uri
            .parse("content://smart.settings.advanced.AdvancedSettingsProvider");

    private Context _context;
    private QRCodeView _qrCodeView;
    private ViewGroup _qrCodeContainerView;
    private RelativeLayout _approachRelativeContainer;
    private ViewGroup _containerView;
    private QRCodeModel _qrCodeModel;
    /**
     * True while the approach container is hidden; starting false means the first hideQrApproach
     * runs and a showQrApproach before any hide does nothing.
     */
    private Boolean _isApproachQrHidden = false;
    /**
     * One of the three conditions checked by updateQrCodeVisibility; starts true, so only
     * Bluetooth and the saving setting decide until setQrCodeEnabled(false).
     */
    private Boolean _isQrCodeEnabled = true;

    private Animation _QrContainerFadeOutAnimation;
    private Animation _QrViewFadeInAnimation;
    private Animation _QrViewFadeOutAnimation;
    private Animation _QrViewFadeInBottonAnimation;
    private Animation _QrContainerFadeInAnimation;

    private AnimationListener _QrViewFadeInListener;
    private AnimationListener _QrViewFadeOutListner;
    private AnimationListener _QrViewFadeInBottomListener;
    private AnimationListener _QrContainerFadeoutListener;
    private AnimationListener _QrContainerFadeInListener;

    /**
     * The container for the QR help prompt
     */
    private ViewGroup _promptContainer;

    /**
     * The QR help presenter to manage it's prompt
     */
    private NewQRHelpPresenter _qrHelpPresenter;

    /**
     * Display density set in initialize; it stays 0 until then, which would place every positioned
     * view at 0,0.
     */
    private float density;

    /**
     * Only stores the containers; nothing is inflated or attached until initialize.
     */
    public NewQRCodePresenter(ViewGroup container, ViewGroup promptContainer) {
        _containerView = container;
        _promptContainer = promptContainer;
    }

    @Override
    public void initialize(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        // The density is needed to turn the fixed QR coordinates into pixels.
        wm.getDefaultDisplay().getMetrics(metrics);
        this.density = metrics.density;

        _qrCodeModel = new QRCodeModel();
        _qrCodeModel.registerPresenter(this);

        // The help presenter must exist before the click listener below can call showPrompt on it.
        _qrHelpPresenter = new NewQRHelpPresenter(_promptContainer, this);
        _qrHelpPresenter.initialize(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent and then added to the supplied container, so hide and show,
        // which toggle that container, control this view as well.
        _qrCodeContainerView = (RelativeLayout) inflater.inflate(
                R.layout.new_qr_code_container_view, null);
        _qrCodeView = (QRCodeView) _qrCodeContainerView
                .findViewById(R.id.qr_display);
        _approachRelativeContainer = (RelativeLayout) _qrCodeContainerView
                .findViewById(R.id.approach_qr_relative);
        _containerView.addView(_qrCodeContainerView);
        // _context is set only here, so getAdvancedSetting returns null before initialize, and
        // isSaveEnabled then treats saving as enabled.
        _context = context;

        // Set a listener that will pop the prompt when the QR code is touched
        // so the customer can get updated about the bluetooth stuff.
        _qrCodeView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                _qrHelpPresenter.showPrompt();
                // Records an analytics event naming the button and its state for each tap.
                MixPanelWrapper.track(_context, R.string.mpevent_wb_btn_pressed,
                        Pair.create(R.string.mpevent_param_btn, "QR code"),
                        Pair.create(R.string.mpevent_param_btn_state, "Active"));
            }
        });
        _qrCodeView.setRippling(true);
        // Hide the prompt buttons in the approach container
        _approachRelativeContainer.findViewById(R.id.prompt_button_got_it).setVisibility(View.INVISIBLE);
        _approachRelativeContainer.findViewById(R.id.prompt_button_learn_more).setVisibility(View.INVISIBLE);

        // Every animation the approach methods start is created here, so those methods must run
        // only after initialize.
        this.configureQRContainerAnimation(context);
        this.configureQrViewAnimation(context);
    }

    @Override
    public void setURL(String url) {
        Log.i(TAG, "Received updated url " + url);
        // A null URL, or an encoding failure that returns null, leaves the previously shown image
        // in place.
        if (url != null) {
            Bitmap qrCode = generateQRCode(url);
            if (qrCode != null) {
                _qrCodeView.setImageBitmap(qrCode);
            }
        }
    }

    /**
     * Encodes with no quiet-zone margin and medium error correction, then copies each module into
     * an ARGB bitmap, with set bits black and clear bits white; returns null when the writer
     * throws WriterException.
     */
    public Bitmap generateQRCode(String url) {
        Log.d(TAG, "generateQRCode() called url: " + url);
        QRCodeWriter writer = new QRCodeWriter();
        Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
        hints.put(EncodeHintType.MARGIN, new Integer(DEFAULT_QR_MARGIN));
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        try {
            BitMatrix bitmap = writer.encode(url, BarcodeFormat.QR_CODE,
                    DEFAULT_QR_WIDTH, DEFAULT_QR_HEIGHT, hints);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Log.d(TAG, "generateQRCode() Generated bitmap width: " + width
                    + " height: " + height);
            Bitmap bitmapToReturn = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
            // Fills one pixel per matrix cell; a 72 by 72 matrix needs 5184 setPixel calls.
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    bitmapToReturn.setPixel(x, y,
                            bitmap.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            return bitmapToReturn;
        } catch (WriterException e) {
            Log.e(TAG, "Failure writing bitmap for QR code ", e);
            return null;
        }
    }

    @Override
    public void onPause() {
        // Must follow a matching onResume; Android throws IllegalArgumentException when
        // unregistering a receiver that is not registered.
        _context.unregisterReceiver(_bluetoothStateReceiver);
    }

    @Override
    public void onResume() {
        // Visibility is recomputed right after registering because Bluetooth or the saving setting
        // may have changed while paused, with no broadcast delivered.
        _context.registerReceiver(_bluetoothStateReceiver, new IntentFilter(
                BluetoothAdapter.ACTION_STATE_CHANGED));
        updateQrCodeVisibility();
    }

    @Override
    public View getQRView() {
        return _qrCodeView;
    }

    /**
     * @return the top view to allow Animations for hidinf and showing QR code
     */
    @Override
    public View getQRContainerView() {
        return _qrCodeContainerView;
    }

    @Override
    public void hide() {
        Log.d(TAG, "hide");
        // Acts on the outer container from the constructor, so anything else added to that
        // container is hidden or shown with the QR code.
        _containerView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void show() {
        Log.d(TAG, "show");
        _containerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideQrApproach() {
        Log.d(TAG, "Hide approach");
        // While already hidden this does nothing. The container is made INVISIBLE at once while
        // its fade-out still plays, and the view's fade-out listener ends by moving the view to
        // the bottom position and keeping it visible.
        if (_approachRelativeContainer != null && !_isApproachQrHidden) {
            _approachRelativeContainer.setVisibility(View.INVISIBLE);
            _approachRelativeContainer.startAnimation(_QrContainerFadeOutAnimation);
            _qrCodeView.startAnimation(_QrViewFadeOutAnimation);
            _isApproachQrHidden = true;
        }
    }

    @Override
    public void resetQrApproachState() {
        // Unlike hideQrApproach, ignores the hidden flag, moves the QR view to the bottom position
        // at once and fades only the view, not the container.
        if (_approachRelativeContainer != null) {
            _approachRelativeContainer.setVisibility(View.INVISIBLE);
            _qrCodeView.setY(density * QR_CODE_BOTTOM_COORDINATE);
            _qrCodeView.setX(density * QR_CODE_LEFT_BOTTOM_COORDINATE);
            _qrCodeView.startAnimation(_QrViewFadeOutAnimation);
            _isApproachQrHidden = true;
        }
    }

    @Override
    public void showQrApproach() {
        Log.d(TAG, "show approach");
        // Runs only while hidden; the container's fade-in listener makes it VISIBLE when done, and
        // the view's fade-in listener moves the view to the top position as the animation starts.
        if (_approachRelativeContainer != null && _isApproachQrHidden) {
            _approachRelativeContainer.startAnimation(_QrContainerFadeInAnimation);
            _qrCodeView.startAnimation(_QrViewFadeInAnimation);
            _qrCodeView.setVisibility(View.VISIBLE);
            _isApproachQrHidden = false;
        }

    }

    /**
     * Disable when settings changes
     * 
     * @param enabled
     */
    @Override
    public void setQrCodeEnabled(boolean enabled) {
        // Visibility is recomputed only when the value actually changes, so repeated calls with
        // the same value do no provider query.
        if (this._isQrCodeEnabled != enabled) {
            this._isQrCodeEnabled = enabled;
            updateQrCodeVisibility();
        }
    }

    public boolean isBluetoothEnabled(){
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter.isEnabled();
    }

    /**
     * Verify if the saving is enabled or disabled, This is used to show or hide
     * the QR code
     * 
     * @return True if saving is enabled, false otherwise
     */
    private boolean isSaveEnabled() {
        String settingValue = getAdvancedSetting(ASP_SAVING_WHITEBOARD_FIELD);
        // A missing setting counts as enabled; otherwise Boolean.valueOf is used, so "TRUE" gives
        // true and any other text, such as "yes", gives false.
        return settingValue != null ? Boolean.valueOf(settingValue) : true;
    }

    private final BroadcastReceiver _bluetoothStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                // Only the settled ON and OFF states trigger an update; TURNING_ON, TURNING_OFF
                // and the -1 default for a missing extra are ignored.
                if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                    Log.d(TAG, "Bluetooth state change to: " + state);
                    updateQrCodeVisibility();
                }
            }

        }
    };

    /**
     * We have the bitmap in the qr code view so we don't have to generate it
     * again
     * 
     * @return thebitmap for the qr code view
     */
    public Bitmap getQRBitmap() {
        // Reuses the image set by setURL; expects the view's drawable to be that BitmapDrawable.
        return ((BitmapDrawable) _qrCodeView.getDrawable()).getBitmap();
    }

    @Override
    public void onConnectionStateChanged(int connectionState) {
        // Hide the help prompt once the connection state reaches 1
        if (connectionState == 1) {
            _qrHelpPresenter.hidePrompt();
        }
    }

    /**
     * The end listeners set the container's final visibility, so it stays in that state once the
     * fade finishes.
     */
    private void configureQRContainerAnimation(Context context) {
        _QrContainerFadeInAnimation = AnimationUtils.loadAnimation(context,
                R.anim.fadein);
        _QrContainerFadeOutAnimation = AnimationUtils.loadAnimation(context,
                R.anim.fadeout);
        _QrContainerFadeInListener = new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                _approachRelativeContainer.setVisibility(View.VISIBLE);
            }
        };
        _QrContainerFadeoutListener = new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                Log.d(TAG, "fade out repeat");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                _approachRelativeContainer.setVisibility(View.INVISIBLE);
            }
        };
        _QrContainerFadeOutAnimation.setAnimationListener(_QrContainerFadeoutListener);
        _QrContainerFadeInAnimation.setAnimationListener(_QrContainerFadeInListener);
    }

    private void configureQrViewAnimation(Context context) {
        _QrViewFadeInAnimation = AnimationUtils.loadAnimation(context,
                R.anim.fadein);
        _QrViewFadeOutAnimation = AnimationUtils.loadAnimation(context,
                R.anim.fadeout);
        // A separate instance is loaded because each Animation holds a single listener, and this
        // one needs its own bottom-position listener.
        _QrViewFadeInBottonAnimation = AnimationUtils.loadAnimation(context,
                R.anim.fadein);

        _QrViewFadeInListener = new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // Moving the view at the start of the fade-in means it fades in already at the top
                // position.
                _qrCodeView.setY(density * QR_CODE_TOP_COORDINATE);
                _qrCodeView.setX(density * QR_CODE_LEFT_TOP_COORDINATE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                _qrCodeView.setVisibility(View.VISIBLE);
            }
        };

        _QrViewFadeOutListner = new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // After fading out, the view is moved to the bottom position and left visible, so
                // the code stays on screen at its bottom location.
                _qrCodeView.setY(density * QR_CODE_BOTTOM_COORDINATE);
                _qrCodeView.setX(density * QR_CODE_LEFT_BOTTOM_COORDINATE);
                _qrCodeView.setVisibility(View.VISIBLE);
            }
        };

        _QrViewFadeInBottomListener = new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                _qrCodeView.setY(density * QR_CODE_BOTTOM_COORDINATE);
                _qrCodeView.setX(density * QR_CODE_LEFT_BOTTOM_COORDINATE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                _qrCodeView.setVisibility(View.VISIBLE);
            }
        };
        _QrViewFadeInBottonAnimation.setAnimationListener(_QrViewFadeInBottomListener);
        _QrViewFadeInAnimation.setAnimationListener(_QrViewFadeInListener);
        _QrViewFadeOutAnimation.setAnimationListener(_QrViewFadeOutListner);
    }

    /**
     * Verify if the device should show or hide the QR Code, if the bluetooth is
     * enabled and if saving is enabled
     */
    public void updateQrCodeVisibility() {
        // All three conditions must hold; for example, with Bluetooth off the container is hidden
        // even when saving is enabled and the flag is true.
        if (_isQrCodeEnabled && isBluetoothEnabled() && isSaveEnabled()) {
            this.show();
        } else {
            this.hide();
        }
    }
    
    /**
     * Scans the provider's rows in order and returns the value of the first row whose key equals
     * settingKey; returns null when there is no context, no cursor, a missing column or no match,
     * and closes the cursor on every path.
     */
    public String getAdvancedSetting(String settingKey) {

        if (_context == null) {
            return null;
        }

        Cursor c = null;
        try {
            ContentResolver cr = _context.getContentResolver();
            c = cr.query(ADVANCED_SETTINGS_URI, null, null, null, null);

            if (c == null) {
                return null;
            }

            int keyIndex = c.getColumnIndex("key");
            int valueIndex = c.getColumnIndex("value");

            // getColumnIndex returns -1 for a missing column, which is treated as the setting
            // being absent.
            if (keyIndex < 0 || valueIndex < 0) {
                return null;
            }

            for (boolean hasItem = c.moveToFirst(); hasItem; hasItem = c
                    .moveToNext()) {
                String key = c.getString(keyIndex);
                if (key.equals(settingKey)) {
                    String value = c.getString(valueIndex);

                    return value;
                }
            }
        } finally {
            if (c != null)
                c.close();
        }

        // Reached only when the loop finds no matching row.
        Log.d(TAG, "Unable to check advanced setting with name: " + settingKey);
        return null;
    }

}
