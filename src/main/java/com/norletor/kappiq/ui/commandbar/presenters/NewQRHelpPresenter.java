/*
 * Builds a help prompt from the qr_help_view layout, adds it to the given container once in
 * initialize, and then switches its parts between a first page, a "learn more" page and hidden.
 * initialize must run before any other public method, because every view field is bound there.
 * showPrompt hides the QR code presenter's own view and fades in the hand image and a copy of that
 * presenter's QR bitmap. hidePrompt collapses everything and hands QR visibility back to that
 * presenter. Tapping the help QR code five times within three seconds starts the first settings
 * app found.
 */
package com.norletor.kappiq.ui.commandbar.presenters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.norletor.kappiq.ui.R;
import com.norletor.kappiq.ui.approachexperience.ApproachTextView;
import com.norletor.kappiq.ui.common.utils.Utils;

/**
 * helpCode prompt presenter
 */

public class NewQRHelpPresenter {
    private static final String TAG = "kappiq:NewQRHelpPresenter";
    /**
     * Length of one hidden tap sequence, counted from the tap that starts it, in elapsedRealtime
     * milliseconds.
     */
    private static final long DURATION_TIMEOUT_SETTINGS_TAPS_MS = 3000;
    /**
     * Tried in this order, and only the first package with a launch intent is started.
     */
    static final String[] PACKAGES_TO_OPEN_SETTINGS = {
            "com.norletor.commonsettings",
            "com.android.settings",
            "com.android.tv.settings",
    };

    private View _promptView;
    private AnimationSet _handAnimation;
    private Animation _qrAnimation;
    private Context _context;
    private Button _gotItButton;
    private Button _learnMoreButton;
    private Button _extraGotItButton;

    private ApproachTextView _bodyView;

    private View qrGotLearnPanel;
    private View qrLargeArrowImage;

    private View _firstHelpView;
    private View _extraStepsView;
    private View _orStoreView;

    private ImageView _handImage;
    private ImageView _qrHelpCode;
    private ImageView _playStore;
    private ImageView _appleStore;

    /**
     * Taps still needed to open settings; null until the first tap, then reset to
     * TAP_COUNT_OPEN_SETTINGS whenever a new sequence starts.
     */
    private Integer tapsToOpenSettings = null;
    /**
     * Deadline of the current tap sequence; a tap after it starts a new sequence.
     */
    private long timeoutSettingTapsAfter = 0;
    private static final Integer TAP_COUNT_OPEN_SETTINGS = 5;

    // The qr code presenter that created us.
    private NewQRCodePresenter _qrCodePresenter;

    private ViewGroup _containerView;

    /**
     * A null container is only logged and still stored, so initialize would then fail at addView.
     */
    public NewQRHelpPresenter(ViewGroup container, NewQRCodePresenter qrCodePresenter) {
        if (container == null) Log.d(TAG, "conainer is null");
        _containerView = container;
        _qrCodePresenter = qrCodePresenter;
    }

    public void initialize(final Context context) {
        _context = context;
        // With a null parent the root's layout params from the XML are not applied before addView
        // below.
        _promptView = LayoutInflater.from(context).inflate(R.layout.qr_help_view, null);
        if (_promptView == null) Log.d(TAG, "promt view isnull");
        _firstHelpView = _promptView.findViewById(R.id.first_qr_help);
        _extraStepsView = _promptView.findViewById(R.id.extra_steps);
        _orStoreView = _promptView.findViewById(R.id.or_store);

        _gotItButton = (Button) _promptView.findViewById(R.id.prompt_button_got_it);
        _learnMoreButton = (Button) _promptView.findViewById(R.id.prompt_button_learn_more);
        _extraGotItButton = (Button) _promptView.findViewById(R.id.extra_prompt_button_got_it);

        _handImage = (ImageView) _promptView.findViewById(R.id.qr_approach_image);
        qrGotLearnPanel = _promptView.findViewById(R.id.qr_got_learn);
        qrLargeArrowImage = _promptView.findViewById(R.id.ic_large_arrow);
        _qrHelpCode = (ImageView) _promptView.findViewById(R.id.qr_display);
        _playStore = (ImageView) _promptView.findViewById(R.id.playstore);
        _appleStore = (ImageView) _promptView.findViewById(R.id.applestore);
        _containerView.addView(_promptView);

        // Called after all views are bound, since it touches most of them, and it also asks the QR
        // code presenter to update its own visibility.
        hidePrompt();

        _gotItButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePrompt();
            }
        });

        _learnMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLearnMore();
            }
        });
        _extraGotItButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePrompt();
            }
        });

        _playStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When Utils reports the browser as disabled the badge click does nothing.
                if (Utils.isBrowserEnabled(_context)) {
                    openInBrowser(v, v.getContext().getString(R.string.playstore_url));
                }
            }
        });

        _appleStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isBrowserEnabled(_context)) {
                    openInBrowser(v, v.getContext().getString(R.string.applestore_url));
                }
            }
        });

        // Each "[kapp icon]" marker in the step text is drawn as the app logo instead of its
        // characters.
        TextView stepText = (TextView) _promptView.findViewById(R.id.get_the_kapp_app_step);
        String txt = stepText.getText().toString();
        SpannableString ss = new SpannableString(txt); // Create spannable string from the text you have

        Bitmap b = getBitmap(context, R.drawable.ic_kapp_logo); // Load the drawable and create a bitmap
        // Size is 30 scaled pixels, so a scaledDensity of 2.0 gives a 60 by 60 pixel square.
        int sizeInP = (int) (30 * context.getResources().getDisplayMetrics().scaledDensity);
        b = Bitmap.createScaledBitmap(b, sizeInP, sizeInP, false); // width and height are set to same to get a square drawable

        int locationOfSearchString = 0;
        while (true) {
            // The search resumes right after the previous marker; 11 is the marker's length. For
            // "Tap [kapp icon] or [kapp icon]" the first match is at 4 (span 4 to 15), the next
            // search starts at 15 and finds 19 (span 19 to 30), then indexOf returns -1 and the
            // loop ends.
            locationOfSearchString = txt.toString().indexOf("[kapp icon]", locationOfSearchString);
            if (locationOfSearchString >= 0) {
                // One span per marker: setting the same span again would move it.
                ImageSpan image = new ImageSpan(context, b, ImageSpan.ALIGN_BASELINE); // Create an ImageSpan using the scaled bitmap 'b'
                ss.setSpan(image, locationOfSearchString, locationOfSearchString + 11, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                locationOfSearchString = locationOfSearchString + 11;
            } else break;
        }

        stepText.setText(ss, TextView.BufferType.SPANNABLE); // Set spannable string in your TextView
    }

    /**
     * Renders the vector at its intrinsic size onto a new ARGB_8888 bitmap of that size.
     */
    private Bitmap getBitmap(VectorDrawable vectorDrawable) {
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
                vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vectorDrawable.draw(canvas);
        return bitmap;
    }

    /**
     * A BitmapDrawable's own bitmap is returned as is; any other type, or a null drawable (which
     * fails both instanceof checks), throws IllegalArgumentException.
     */
    private Bitmap getBitmap(Context context, int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        } else if (drawable instanceof VectorDrawable) {
            return getBitmap((VectorDrawable) drawable);
        } else {
            throw new IllegalArgumentException("unsupported drawable type");
        }
    }

    /**
     * Sets the custom tabs user opt-out extra, and FLAG_ACTIVITY_NEW_TASK lets the start work when
     * the view's context is not an Activity.
     */
    private void openInBrowser(View v, String appUrl) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.putExtra("android.support.customtabs.extra.user_opt_out", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(appUrl));
        v.getContext().startActivity(intent);
    }

    /**
     * Swaps the got-it and learn-more panel for the extra steps, the second got-it button and the
     * store badges. The badge images are set here because hidePrompt clears them.
     */
    public void showLearnMore() {
        _extraStepsView.setVisibility(View.VISIBLE);
        _orStoreView.setVisibility(View.VISIBLE);
        _extraGotItButton.setVisibility(View.VISIBLE);
        _handImage.setVisibility(View.VISIBLE);
        qrGotLearnPanel.setVisibility(View.GONE);
        qrLargeArrowImage.setVisibility(View.VISIBLE);
        _qrHelpCode.setVisibility(View.VISIBLE);
        _playStore.setImageResource(R.drawable.get_it_on_google_play);
        _appleStore.setImageResource(R.drawable.app_store_badge);
    }


    /**
     * Extras are made INVISIBLE rather than GONE, so they keep their layout space while the hand
     * and QR positions are measured. Each call adds a new layout listener and replaces the QR
     * code's click listener.
     */
    public void showPrompt() {
        makePromptVisible();
        qrLargeArrowImage.setVisibility(View.INVISIBLE);
        _extraStepsView.setVisibility(View.INVISIBLE);
        _orStoreView.setVisibility(View.INVISIBLE);
        _extraGotItButton.setVisibility(View.INVISIBLE);
        _handImage.setVisibility(View.INVISIBLE);
        _handImage.setBackgroundResource(0);
        _qrHelpCode.setVisibility(View.INVISIBLE);
        initQrHelpCode();

        // Runs on the hand image's next layout pass, when its size is known, and then removes
        // itself, so each showPrompt call animates once.
        _handImage.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                _handImage.setVisibility(View.VISIBLE);
                _qrHelpCode.setVisibility(View.VISIBLE);

                int[] qrViewLocation = new int[2];
                int[] helpQrCodeLocation = new int[2];

                _qrCodePresenter.getQRView().getLocationInWindow(qrViewLocation);
                _qrHelpCode.getLocationInWindow(helpQrCodeLocation);

                // Integer arithmetic: a hand height of 250 gives 250 * 18 / 100 = 45 pixels of
                // downward shift.
                float offset = (float) (_handImage.getHeight() * 18 / 100);
                _extraStepsView.setTranslationY(offset);

                // animation coming from the bottom right, ending at its own position
                TranslateAnimation handMove = new TranslateAnimation(_handImage.getWidth() / 2, 0, _handImage.getHeight() / 2, 0);
                handMove.setDuration(1000);
                handMove.setStartOffset(300);
                handMove.setFillAfter(true);
                handMove.setInterpolator(_context, android.R.interpolator.decelerate_cubic);
                // fade in
                AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                fadeIn.setStartOffset(200);
                fadeIn.setDuration(500);
                // With false, each child keeps its own interpolator: the fade uses the default and
                // the move uses decelerate_cubic. Fill after keeps the end state once the set
                // finishes.
                _handAnimation = new AnimationSet(false);
                _handAnimation.addAnimation(fadeIn);
                _handAnimation.addAnimation(handMove);
                _handAnimation.setFillAfter(true);

                // fade in
                _qrAnimation = new AlphaAnimation(0.0f, 1.0f);
                _qrAnimation.setStartOffset(300);
                _qrAnimation.setDuration(1000);

                // The presenter's own QR view is hidden while the help copy fades in; hidePrompt
                // asks it to update its visibility again.
                _qrCodePresenter.hide();
                _qrHelpCode.startAnimation(_qrAnimation);
                _handImage.startAnimation(_handAnimation);
                _handImage.removeOnLayoutChangeListener(this);
            }
        });

        _qrHelpCode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final long now = SystemClock.elapsedRealtime();
                // Example: taps at 0, 0.5, 1, 1.5 and 2 seconds count 5 down to 0 and open
                // settings. A tap at 3.5 seconds is past the deadline, so the count restarts at 5
                // and drops to 4.
                if (tapsToOpenSettings == null || timeoutSettingTapsAfter < now) {
                    tapsToOpenSettings = TAP_COUNT_OPEN_SETTINGS;
                    timeoutSettingTapsAfter = now + DURATION_TIMEOUT_SETTINGS_TAPS_MS;
                }

                tapsToOpenSettings--;

                // The count is reset only after the deadline, so further taps within the same
                // window bring it below 0 and start settings again.
                if (tapsToOpenSettings <= 0) {
                    Intent settingsLaunchIntent = null;
                    for (String settingsPackageName : PACKAGES_TO_OPEN_SETTINGS) {
                        settingsLaunchIntent = _context.getPackageManager().getLaunchIntentForPackage(settingsPackageName);
                        if (settingsLaunchIntent != null) {
                            Log.d(TAG, "Found launch intent for package: " + settingsPackageName);
                            break;
                        } else {
                            Log.d(TAG, "Unable to find settings package: " + settingsPackageName);
                        }
                    }

                    // When none of the packages has a launch intent, the tap sequence ends with
                    // nothing started.
                    if (settingsLaunchIntent != null) {
                        Log.d(TAG, "Using intent: " + settingsLaunchIntent);
                        _context.startActivity(settingsLaunchIntent);
                    }
                }
            }
        });
    }

    /**
     * Shows the first help page without the hand animation; showPrompt calls this first and then
     * adjusts the extras.
     */
    public void makePromptVisible() {
        initQrHelpCode();
        _qrHelpCode.setVisibility(View.VISIBLE);
        qrGotLearnPanel.setVisibility(View.VISIBLE);
        _firstHelpView.setVisibility(View.VISIBLE);
        _promptView.setVisibility(View.VISIBLE);
    }

    private void initQrHelpCode() {
        // The bitmap is fetched only while the image view is empty, and nothing here clears it, so
        // the first bitmap taken is kept.
        if (_qrHelpCode.getDrawable() == null) {
            _qrHelpCode.setImageBitmap(_qrCodePresenter.getQRBitmap());
        }
    }

    /**
     * Animations are cleared because their fill-after end state would otherwise remain on the
     * views. Badge images are released and set again by showLearnMore.
     */
    public void hidePrompt() {
        _promptView.setVisibility(View.GONE);
        _handImage.clearAnimation();
        _handImage.setVisibility(View.GONE);
        _handImage.setBackgroundResource(0);
        _qrHelpCode.clearAnimation();
        _qrHelpCode.setVisibility(View.GONE);
        _qrCodePresenter.updateQrCodeVisibility();
        _playStore.setImageResource(0);
        _appleStore.setImageResource(0);
    }
}
