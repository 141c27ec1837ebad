package com.norletor.kappiq.ui.popupmessage;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norletor.kappiq.analytics.MixPanelWrapper;
import com.norletor.kappiq.ui.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * This class handles the popup messages, shown either as a toast or as a dialog with buttons.
 */
public class PopupMessage implements IPopupMessage, View.OnClickListener {
    /**
     * Longest time a toast stays up from one show(). It is also the gap between panes of a
     * multi-message popup, and longer timeouts turn on the re-show loop.
     */
    private static final long SHORT_TIMEOUT = 2000;  // 2 seconds

    private static final long SAVE_TIMEOUT = 20 * 60 * 1000;    // 20 minutes
    private static final long SYNC_TIMEOUT = 20 * 60 * 1000;    // 20 minutes
    private static final long LONG_TIMEOUT = 20 * 60 * 1000;    // 20 minutes

    private static final String TAG = "kappiq:PopupMessage";

    private static final boolean INFO_LOG = true;
    private static final boolean DEBUG_LOG = false;

    private long _popupTimeout;

    private Activity _activity;
    private Toast _toast;
    private Handler _handler = null;
    /**
     * Inflated again on every showPopUpMessage call, so text panes added by show() never pile up
     * across popups.
     */
    private View _layoutRoot = null;

    private Dialog _dialog;
    private Button _button_OK;
    private Button _button_Cancel;

    // Variables to store state of popups
    private SyncState _syncState = SyncState.stateIdle;
    private IPopupMessageListener _listener;
    private MessageType _messageType;

    /**
     * PopupMessage constructor.
     *
     * @param activity - The activity that the popup should appear on.
     */
    public PopupMessage(Activity activity) {
        _activity = activity;

        _popupTimeout = LONG_TIMEOUT;
    }

    /**
     * Displays a transient message which will disappear after a timeout period.
     *
     * @param title   - title to display
     * @param message - message to display
     */
    private void show(String title, String message) {
        show(title, message, Buttons.None, "", false);
    }

    private void show(String title, List<String> messages) {
        show(title, messages, Buttons.None, "", false);
    }

    /**
     * Intercepts events on PopupMessage subviews.
     *
     * @param view - the clicked view
     */
    public void onClick(View view) {
        // With no listener set, a click does nothing and the dialog stays open.
        int id = view.getId();

        if (id == R.id.button_OK) {
            if (_listener != null) {
                _listener.onOK(_messageType);
                _dialog.dismiss();
            }
        } else if (id == R.id.button_Cancel) {
            if (_listener != null) {
                _listener.onCancel(_messageType);
                _dialog.dismiss();
            }
        }
    }

    /**
     * Inflates the toast layout.
     */
    private void initRootLayout() {
        // Must run before any show() overload, which reads _layoutRoot.
        LayoutInflater inflater = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _layoutRoot = inflater.inflate(R.layout.toast_layout, (ViewGroup) _activity.findViewById(R.id.toast_layout_root));
    }

    private void show(String title, String message, Buttons buttons, String sessionName, boolean hideMessages) {
        show(title, Collections.singletonList(message), buttons, sessionName, hideMessages);
    }

    /**
     * This displays a message which will be auto closed after an interval. Several messages can be passed,
     * in which case they are shown one after another.
     *
     * @param title         The title of the message box. Can be an empty string if no title required.
     * @param messages      The text panes of the message.
     * @param buttons       No buttons, or OK and Cancel buttons
     * @param sessionName   Optional sessionName associated with the message.
     * @param hideMessages  flag indicating if messages should not be shown.
     */
    private void show(final String title, final List<String> messages, final Buttons buttons, String sessionName,
                      boolean hideMessages) {
        // Needs _layoutRoot from initRootLayout(); title must not be null, because isEmpty() is
        // called on it.
        final ViewGroup textFrame = (ViewGroup) _layoutRoot.findViewById(R.id.text_frame);
        TextView titleView = (TextView) _layoutRoot.findViewById(R.id.title);

        if (hideMessages) {
            textFrame.setVisibility(View.GONE);
        } else {
            LayoutInflater inflater = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            for (int n = 0; n < messages.size(); ++n) {
                TextView textView = (TextView) inflater.inflate(R.layout.toast_text_layout, null);
                textFrame.addView(textView);
                textView.setText(messages.get(n));

                // Every pane after the first starts transparent, so only one pane shows until the
                // timed loop fades in the next.
                if (n > 0) {
                    textView.setAlpha(0);
                }
            }
        }

        // Set button listeners for both button types even if a button is not displayed.
        _button_OK = (Button) _layoutRoot.findViewById(R.id.button_OK);
        _button_Cancel = (Button) _layoutRoot.findViewById(R.id.button_Cancel);

        _button_OK.setOnClickListener(this);
        _button_Cancel.setOnClickListener(this);

        // Don't show a blank title
        if (!title.isEmpty()) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
        }

        if (buttons == Buttons.None) {
            // Hide the buttons as they are never needed
            _layoutRoot.findViewById(R.id.button_line_vert).setVisibility(View.GONE);
            _layoutRoot.findViewById(R.id.button_line_horiz).setVisibility(View.GONE);
            ((LinearLayout) _layoutRoot.findViewById(R.id.button_row)).setVisibility(View.GONE);

            // A new toast is made on every call. cancelPopup() can only reach the newest one.
            if (_handler == null) {
                _handler = new Handler();
            }
            _handler.removeCallbacksAndMessages(null);
            _toast = new Toast(_activity);
            _toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            _toast.setDuration(Toast.LENGTH_SHORT);
            _toast.setView(_layoutRoot);

            // Each tick fades the last pane out and the next one in over 300 ms and shows the
            // toast. A second show 1000 ms later keeps the short toast up until the next tick 2000
            // ms on. With two messages, pane 0 shows at 0 ms and pane 1 at 2000 ms. The tick at
            // 4000 ms stops the loop.
            if (messages.size() > 1) {
                final android.os.Handler handler = _handler;

                handler.post(new Runnable() {
                    int count = 0;

                    public void run()
                    {
                        if (count >= messages.size()) {
                            return;
                        }

                        if (count > 0) {
                            ObjectAnimator animBefore = ObjectAnimator.ofFloat(textFrame.getChildAt(count - 1),
                                    "alpha", 1.0f, 0.0f);

                            animBefore.setDuration(300);
                            animBefore.start();

                            ObjectAnimator animAfter = ObjectAnimator.ofFloat(textFrame.getChildAt(count),
                                    "alpha", 0.0f, 1.0f);

                            animAfter.setDuration(300);
                            animAfter.start();
                        }

                        _toast.show();

                        ++count;

                        if (count < messages.size()) {
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    _toast.show();
                                }
                            }, 1000);
                        }

                        handler.postDelayed(this, SHORT_TIMEOUT);
                    }
                });
            } else if (_popupTimeout > SHORT_TIMEOUT) {
                // One re-show per second, so the 20-minute save timeout gives 1200 shows. The loop
                // can end early when the state goes idle.
                final long countTotal = _popupTimeout / 1000;
                // Toasts are limited to 2 seconds. Keep re-showing toast for the
                // specified period.
                final android.os.Handler handler = _handler;

                handler.post(new Runnable() {
                    int count = 0;

                    public void run() {
                        // The state is checked before the first show. If it is already idle,
                        // nothing is shown at all.
                        if (_syncState == SyncState.stateIdle) {
                            if (INFO_LOG) Log.d(TAG, "Ending popup with SyncState.stateIdle");
                        } else if (count < countTotal) {
                            _toast.show();
                            ++count;
                            handler.postDelayed(this, 1000);
                        } else {
                            if (INFO_LOG) Log.d(TAG, "Ending popup with timeout");
                        }
                    }
                });
            } else {
                // A timeout of SHORT_TIMEOUT or less needs only one show.
                _toast.show();
            }
        } else {
            // Display a dialog box with buttons
            _dialog = new Dialog(_activity);
            _dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            _dialog.setContentView(_layoutRoot);
            // A transparent background and no dimming leave only the inflated layout over the
            // activity.
            _dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            _dialog.getWindow().setDimAmount(0.0f);

            _dialog.show();
        }
    }

    private void show(String message) {
        if (INFO_LOG) Log.d(TAG, "show() message: " + message);

        show("", message, Buttons.None, "", false);
    }

    /**
     * @param type        - the type of the message.
     * @param sessionName - the name of the session as a message parameter.
     */
    @Override
    public void showPopUpMessage(MessageType type, String sessionName) {
        // Kept so the button callbacks can report which message was answered.
        _messageType = type;

        initRootLayout();

        _activity.getResources().getString(R.string.InkSaved);
        // Default for every case. The cases that need a longer popup overwrite it below.
        _popupTimeout = SHORT_TIMEOUT;

        switch (type) {
            case InkSaved:
                _popupTimeout = SAVE_TIMEOUT;   // Want a saving message to stay up until sync complete.
                _syncState = SyncState.stateSaving;
                show("", _activity.getResources().getString(R.string.InkSaved));
                break;

            case InkRestored:
                _popupTimeout = SHORT_TIMEOUT;  // Want a restore message to disappear.
                _syncState = SyncState.stateRestoring;
                show(_activity.getResources().getString(R.string.InkRestoredTitle),
                    _activity.getResources().getString(R.string.InkRestored));
                break;

            case InkRestoredEarlier:
                _popupTimeout = SHORT_TIMEOUT;  // Want a restore message to disappear.
                _syncState = SyncState.stateRestoring;
                List<String> strings = Arrays.asList(
                        _activity.getResources().getString(R.string.InkRestoredLostConnection),
                        _activity.getResources().getString(R.string.InkRestoredRestoringWhiteboard));
                show("", strings);
                break;

            case SessionEnded:
                _popupTimeout = SHORT_TIMEOUT;  // Message to disappear.
                _syncState = SyncState.stateRestoring;
                show(_activity.getResources().getString(R.string.SessionEnded));
                break;

            case DisconnectSession:
                _popupTimeout = SHORT_TIMEOUT;
                // Going idle also ends any running re-show loop at its next tick.
                _syncState = SyncState.stateIdle;
                show(_activity.getResources().getString(R.string.DisconnectSessionTitle), _activity.getResources().getString(R.string.DisconnectSession),
                        Buttons.OK_Cancel, sessionName, false);
                break;

            case SyncStarted:
                _popupTimeout = SYNC_TIMEOUT;  // Popup to disappear on SyncCompleted.
                if (INFO_LOG) Log.i(TAG, "Received SyncStarted.");

                _syncState = SyncState.stateSyncing;

                // Without a session name, both the title and the text frame are hidden.
                if (sessionName != null && !sessionName.isEmpty()) {
                    show(_activity.getResources().getString(R.string.InkSavedTitle), sessionName, Buttons.None, sessionName, false);
                } else {
                    show("", "", Buttons.None, sessionName, true);
                }
                break;

            case SyncCompleted:
                if (INFO_LOG) Log.i(TAG, "Received SyncCompleted.");
                // Must be set before cancelling. Otherwise the re-show loop would show the toast
                // again within a second.
                _syncState = SyncState.stateIdle;
                // Clear the syncing toast notification.
                cancelPopup();
                MixPanelWrapper.track(_activity, R.string.mpevent_wb_continued, Pair.create(R.string.mpevent_param_continue_source, "Mobile"));
                break;

            default:
                _activity.getResources().getString(R.string.InkSaved);
                _syncState = SyncState.stateIdle;
                break;
        }
    }

    /**
     * Sets the timeout on the popup.
     *
     * @param timeout - the length of time the popup should run for in milliseconds.
     */
    @Override
    public void setMessageTimeout(int timeout) {
        // Milliseconds; a value above SHORT_TIMEOUT turns a single-message toast into a repeating
        // one.
        _popupTimeout = timeout;
    }

    /**
     * Sets the listener for IPopupMessage.onOK() and IPopupMessage.onCancel().
     *
     * @param listener - the IPopupMessageListener to send callbacks to.
     */
    @Override
    public void setListener(IPopupMessageListener listener) {
        _listener = listener;
    }

    /**
     * Terminate any popup that's running.
     */
    @Override
    public void cancelPopup() {
        // Null until the first toast is built. Dialogs are not affected.
        if (_handler != null) {
            _handler.removeCallbacksAndMessages(null);
        }
        if (_toast != null) {
            _toast.cancel();
        }
    }
}
