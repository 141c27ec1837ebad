/*
 * Drives the command-bar button "button_add_new", which starts a new whiteboard by clearing the
 * current one. changeButtonImage works out whether the button is enabled from four inputs: the
 * empty flag, the last connection-state code, the deserialization flag and lobby visibility. Every
 * change to one of these re-runs it with the stored state. Taps arrive through
 * onButtonStateChanged, which either shows a save/discard/cancel prompt or clears at once, then
 * posts a re-sync of the button. Lifecycle calls are forwarded to ClearAllModel, which also
 * receives connection changes and calls back into this presenter.
 */
package com.norletor.kappiq.ui.commandbar.presenters;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.View;

import com.norletor.board.commonui.DialogLayout;
import com.norletor.board.commonui.ModalPromptModel;
import com.norletor.commoncommandbar.ICommonCommandBar;
import com.norletor.commoncommandbar.ICommonCommandBarListener;
import com.norletor.commoncommandbar.buttons.ButtonChangeEvent;
import com.norletor.commoncommandbar.buttons.enums.ButtonState;
import com.norletor.kappiq.analytics.MixPanelWrapper;
import com.norletor.kappiq.ui.R;
import com.norletor.kappiq.ui.callbacks.IWhiteboardStateCallbacks;
import com.norletor.kappiq.ui.common.factories.IKBSWrapper;
import com.norletor.kappiq.ui.common.listeners.IKBSConnectionListener;
import com.norletor.kappiq.ui.common.managers.IConnectionStateManager;
import com.norletor.kappiq.ui.prompt.presenter.INewPromptPresenter;
import com.norletor.kappiq.ui.toolbar.models.ClearAllModel;
import com.norletor.kappiq.ui.toolbar.presenters.IClearAllButtonPresenter;

public class NewCleanAllPresenter implements IClearAllButtonPresenter, IKBSConnectionListener, ICommonCommandBarListener {

	private static final String TAG = "kappiq:ClearAllPres";
	private Context _context;
	private ClearAllModel _clearAllModel;

	private View.OnClickListener saveHandler;
	private View.OnClickListener dontSaveHandler;
	private View.OnClickListener neutralSaveHandler;
	private DialogLayout.OnCancelListener cancelListener;

	private final IWhiteboardStateCallbacks _callbacks;
	private final INewPromptPresenter _promptPresenter;

	private ICommonCommandBar commonCommandBar;

	private boolean empty = true;
	/**
	 * Last connection code. Only 1 disables the button by itself, and other codes, including 999,
	 * leave the result to empty and disabled.
	 */
	private int state = 0;

	/**
	 * Derived in changeButtonImage. It is pushed to the command bar and also decides whether
	 * onCleanAllClick prompts or only logs.
	 */
	private boolean isEnabled = false;
	/**
	 * True from onDeserializationStart until onDeserializationEnd.
	 */
	private boolean disabled = false;
	
	/**
	 * The no-argument Handler binds to the constructing thread's Looper, so the constructor must
	 * run on a looper thread.
	 */
	private Handler updateHandler = new Handler();
	public NewCleanAllPresenter(IConnectionStateManager connectionStateManager, IKBSWrapper kbsEntityFactory,
			Context context, INewPromptPresenter presenter, IWhiteboardStateCallbacks callbacks, ICommonCommandBar commonCommandBar) {
		_context = context;
		_callbacks = callbacks;
		_clearAllModel = new ClearAllModel(context, kbsEntityFactory, callbacks);
		// Registration lets the model call back into this presenter.
		_clearAllModel.registerPresenter(this);
		_promptPresenter = presenter;
		this.commonCommandBar = commonCommandBar;

		connectionStateManager.registerConnectionStateChangedListener(_clearAllModel);

		// The handlers are built once here, and onButtonStateChanged passes them on, so they must
		// exist before any tap.
		setupButtonListener();
	}

	public ClearAllModel getModel() {
		return _clearAllModel;
	}

	@Override
	public void changeButtonImage(int code) {
		state = code;
		Log.d(TAG, "changeButtonImage(" + code + ")");

		// Example: empty false, code 0 and disabled false give disable false; code 1 gives disable
		// true.
		boolean disable = (empty || code == 1 || disabled) ? true : false;

		// A visible lobby forces the button enabled even when disable is true, but
		// onButtonStateChanged then skips the prompt.
		isEnabled = (!disable || _callbacks.isLobbyVisible()) ? true : false;

		updateButtonEnabled();
		Log.d(TAG, "changeButtonImage() Setting view to " + (disable ? "disabled" : "enabled"));

	}
	
	@Override
	public void onPause() {
		// Hides any open prompt and resets the toggled look so that it is not left behind on
		// pause.
		if (_promptPresenter.isVisible()) {
			_promptPresenter.setVisibility(false);
			updateButtonActivated(false);
		}

		_clearAllModel.onPause();
	}

	@Override
	public void onResume() {
		_clearAllModel.onResume();
	}

	@Override
	public void setEmpty(boolean empty) {
		this.empty = empty;
		changeButtonImage(state);
	}

	@Override
	public void onDeserializationStart() {
		disabled = true;
		changeButtonImage(state);
	}

	@Override
	public void onDeserializationEnd() {
		disabled = false;
		changeButtonImage(state);
	}

	
	@Override
	public void onCreate() {
		_clearAllModel.onCreate();
	}

	@Override
	public void onDestroy() {
		_clearAllModel.onDestroy();
	}

	@Override
	public void onKBSConnected() {
		try {
			int code = _clearAllModel.getCurrentConnectionState();
			Log.d(TAG, "onKBSConnected: got state: " + code);
			changeButtonImage(code);
		} catch (Exception e) {
			Log.e(TAG, "There was a problem with the KBS connection", e);
			// Any failure while reading the state is treated like a disconnect, using code 999.
			changeButtonImage(999);
		}
	}

	@Override
	public void onKBSDisconnected() {
		changeButtonImage(999);
	}

	public void setupButtonListener() {
		Log.d(TAG, "Got onClick() for enabledClearAllView");

		Log.d(TAG, "setupButtonListener() called.");

		saveHandler = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// User has chosen to start a new whiteboard; save current
				// whiteboard
				_callbacks.clearAll(true);
				updateButtonActivated(false);
			}
		};

		dontSaveHandler = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// User has chosen to start a new whiteboard; discard current
				// whiteboard
				_callbacks.clearAll(false);
				updateButtonActivated(false);
			}
		};

		neutralSaveHandler = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// User has chosen to cancel a 'new whiteboard' event
				_promptPresenter.setVisibility(false);
				updateButtonActivated(false);
			}
		};

		// Dismissing the prompt only resets the button and clears nothing.
		cancelListener = new DialogLayout.OnCancelListener() {
			@Override
			public void onCancel() {
				updateButtonActivated(false);
			}
		};
	}

	private void onCleanAllClick(View.OnClickListener yesClickHandler, View.OnClickListener noClickHandler,
			View.OnClickListener neutralClickHandler, DialogLayout.OnCancelListener cancelListner, int btnY) {

		// While disabled, a tap only records an "Inactive" analytics event.
		if (isEnabled) {
			// Ask if user wants to save current whiteboard
			if (_promptPresenter.isVisible()) {
				// Close the prompt
				_promptPresenter.setVisibility(false);
				updateButtonActivated(false);
			} else {

				int coordinates[] = new int[2];
				// x sums left padding, shadow and toolbar width so the dialog sits right of the
				// toolbar, and y lifts it above the button bottom, e.g. btnY 900, height 300,
				// padding 20 gives 580.
				int x = (int) _context.getResources().getDimension(R.dimen.dialog_padding_left)
						+ (int) _context.getResources().getDimension(R.dimen.dialog_shadow)
						+ (int) _context.getResources().getDimension(R.dimen.toolbar_width);

				int y = btnY
						- (int) _context.getResources().getDimension(R.dimen.dialog_height)
						- (int) _context.getResources().getDimension(R.dimen.toolbar_padding_bottom);

				Log.d(TAG, "dialog x " + x + ", y " + y + ", btn x " + coordinates[0] + ", y " + coordinates[1]);

				MixPanelWrapper.track(_context, R.string.mpevent_wb_btn_pressed, Pair.create(R.string.mpevent_param_btn,
						"Clear Screen"), Pair.create(R.string.mpevent_param_btn_state, "Active"));

				// With a lobby, unmodified content is cleared without asking; without one, a
				// discard-only prompt is always shown.
				if (_callbacks.isLobbyAvailable()) {
					_callbacks.isExistingWhiteboard();

					if (_callbacks.isContentModified()) {
						// The toggled state marks an open prompt, and every handler resets it to
						// normal.
						updateButtonActivated(true);
						// show prompt
						ModalPromptModel model = new ModalPromptModel.Builder()
								.setX(x).setY(y)
								.setDialogInfoRes(R.string.start_new_whiteboard)
								.setMoreInfoRes(R.string.new_whiteboard_info)
								.setHeaderColor(R.color.kapp_green)
								.setDialogIconRes(R.drawable.ic_add_page_green)
								.setOkButtonText(R.string.save_whiteboard)
								.setOkButtonBackground( R.drawable.ok_dialog_btn_background)
								.setYesHandler(yesClickHandler)
								.setNoButtonText(R.string.cancel_btn)
								.setNoButtonBackground(R.drawable.cancel_dialog_btn_background)
								.setNoHandler(noClickHandler)
								.setNeutralButtonText(R.string.discard)
								.setNeutralButtonBackground(R.drawable.cancel_dialog_btn_background)
								.setNeutralHandler(neutralClickHandler)
								.setCancelListener(cancelListner)
								.build();
						// Given the argument order in onButtonStateChanged, Save runs
						// clearAll(true), Cancel only hides the prompt, and Discard runs
						// clearAll(false).
						_promptPresenter.showPrompt(model);
					} else {
						_callbacks.clearAll(false);
						updateButtonActivated(false);
					}
				} else {
					updateButtonActivated(true);
					// show prompt
					ModalPromptModel model = new ModalPromptModel.Builder()
							.setX(x).setY(y)
							.setDialogInfoRes(R.string.start_new_whiteboard)
							.setMoreInfoRes(R.string.discard_whiteboard_info)
							.setHeaderColor(R.color.kapp_green)
							.setDialogIconRes(R.drawable.ic_add_page_green)
							.setOkButtonText(R.string.discard)
							.setOkButtonBackground(R.drawable.ok_dialog_btn_background)
							.setYesHandler(neutralClickHandler)
							.setNoButtonText( R.string.cancel_btn)
							.setNoButtonBackground(R.drawable.cancel_dialog_btn_background)
							.setCancelListener(cancelListner).build();
					// Here the OK button is labelled Discard and uses the neutral handler, which
					// is clearAll(false) as wired in onButtonStateChanged.
					_promptPresenter.showPrompt(model);
				}
			}
		} else {
			Log.d(TAG, "Disabled clear all button tapped.");
			MixPanelWrapper.track(_context, R.string.mpevent_wb_btn_pressed, Pair.create(R.string.mpevent_param_btn,
					"Clear Screen"), Pair.create(R.string.mpevent_param_btn_state, "Inactive"));
		}
	}

	private void updateButtonActivated(boolean activated) {
		// The id must match the one tested in onButtonStateChanged and updateButtonEnabled.
		commonCommandBar.setButtonState(
                "button_add_new",
				activated ? ButtonState.BUTTON_STATE_TOGGLED : ButtonState.BUTTON_STATE_NORMAL);
	}

	private void updateButtonEnabled() {
		commonCommandBar.setButtonEnabled("button_add_new", isEnabled);
	}

	@Override
	public void onButtonStateChanged(ButtonChangeEvent buttonChangeEvent) {
		if (buttonChangeEvent.getButtonId().equals("button_add_new")) {
			// While the lobby is visible, a tap opens nothing but still triggers the re-sync
			// below.
			if (!_callbacks.isLobbyVisible()) {
				onCleanAllClick(
						saveHandler,
						neutralSaveHandler,
						dontSaveHandler,
						cancelListener, buttonChangeEvent.getRect().bottom);
			}

			// Posting defers the re-sync until after the current event dispatch finishes.
			updateButtonsDelayed();
		} else if (buttonChangeEvent.getButtonId().equals("button_lobby")) {
			updateButtonsDelayed();
		}
	}


	private void updateButtonsDelayed() {
		updateHandler.post(new Runnable() {
			@Override
			public void run() {
				updateButtonsState();
			}
		});
	}
	
	@Override
	public void updateButtonsState() {
		// Re-reads the code from the model instead of trusting the stored state, so a missed
		// connection callback is corrected.
		changeButtonImage(_clearAllModel.getCurrentConnectionState());
		updateButtonEnabled();
	}
}
