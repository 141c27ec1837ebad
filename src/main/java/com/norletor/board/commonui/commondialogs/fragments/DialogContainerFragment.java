package com.norletor.board.commonui.commondialogs.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.norletor.board.commonui.ButtonProxima;
import com.norletor.board.commonui.R;
import com.norletor.board.commonui.commondialogs.callbacks.DialogCallback;
import com.norletor.board.commonui.commondialogs.parameters.AlertDialogParameters;
import com.norletor.board.commonui.commondialogs.types.DialogType;

/**
 * One dialog window hosting a title, a message, up to three buttons, an optional warning strip and
 * a nested BaseDialogFragment. DialogManager reuses one instance and calls updateDialog to change
 * its contents.
 */
public class DialogContainerFragment extends DialogFragment implements BaseDialogFragment.Callback,
        View.OnClickListener {
    /**********************************************************************************************
     Member Fields
     **********************************************************************************************/
    public static final String TAG = DialogContainerFragment.class.getSimpleName();

    /**
     * Set when a click is passed to the callback, so onDismiss does not also report
     * onDialogDismissed for that press. Cleared in every updateUi.
     */
    private boolean mButtonCallbackCalled;

    /**
     * Written by the nested fragment through BaseDialogFragment.Callback. Custom dialogs report
     * the Bundle; all other types report the string and its index.
     */
    private Bundle mDialogResults;
    private String mDialogResult;
    /**
     * -1 means no indexed result was set since the last updateUi.
     */
    private int mDialogResultIndex;

    /**
     * Disabled flags come from the parameters. Only a button that is both disabled and
     * EnabledOnInput can be toggled by setButtonsEnabled; buttons enabled from the start are never
     * changed by it.
     */
    private boolean mPositiveButtonDisabled;
    private boolean mNegativeButtonDisabled;
    private boolean mNeutralButtonDisabled;
    private boolean mPositiveButtonEnabledOnInput;
    private boolean mNegativeButtonEnabledOnInput;
    private boolean mNeutralButtonEnabledOnInput;

    private boolean mEndOfFlow;
    private DialogCallback mCallback;
    private View mRootContainerView;

    // Nested Fragment specifically created for Dialog with Custom View
    private BaseDialogFragment mCustomFragment;
    /**
     * Static, so every instance shares it. updateUi re-reads it from resources before any shift
     * uses it.
     */
    private static int sWarningStripWidth;
    private boolean mViewsShiftedLeft;

    // Back ground color and the text color for negative button
    private int negativeButtonBgResId= R.drawable.commondialogs_button_background;
    /**
     * Last applied negative-button resources, starting at the default pair. A first call with the
     * default pair therefore changes nothing.
     */
    private int negativeButtonTextResId = R.color.commondialogs_button_text_color;

    private Button mPositiveButton;
    private Button mNegativeButton;
    private Button mNeutralButton;
    private AlertDialogParameters mParameters;

    /**********************************************************************************************
     Constructors and Methods
     **********************************************************************************************/
    public static DialogContainerFragment newInstance(AlertDialogParameters parameters) {
        // Parameters go into the arguments so a recreated fragment can rebuild its UI in
        // onViewCreated. The callback and nested fragment are set later by showDialog.
        DialogContainerFragment dialogContainerFragment = new DialogContainerFragment();

        Bundle arguments = new Bundle();
        arguments.putParcelable(BaseDialogFragment.PARAMETERS_KEY, parameters);
        dialogContainerFragment.setArguments(arguments);

        return dialogContainerFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On KitKat and older the no-title style is also applied here, besides the window feature
        // requested in onCreateDialog.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            setStyle(DialogFragment.STYLE_NO_TITLE,
                    R.style.CommonDialogActionMode);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Create the dialog object and get the Window object associated with it
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window dialogWindow = dialog.getWindow();

        // Set properties of Window to dim background surrounding dialog
        if (dialogWindow != null) {
            WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
            // On the dim scale 0 leaves the content behind unchanged and 1 blacks it out.
            layoutParams.dimAmount = 0.65f;
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            dialogWindow.setAttributes(layoutParams);

            // Make the window background transparent
            dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // Request Window feature with no title
            dialogWindow.requestFeature(Window.FEATURE_NO_TITLE);
        }

        return dialog;
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss message keeps a retained dialog from being dismissed when its view
        // is torn down for recreation.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.commondialogs_container_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Missing parameters fail here, before any view is touched.
        mParameters = getArguments().getParcelable(BaseDialogFragment.PARAMETERS_KEY);

        if (mParameters == null) {
            throw new IllegalArgumentException(TAG + ": Parameters are null");
        }
        // Must be set before updateUi, which finds every view through it.
        mRootContainerView = view;

        updateUi();
        addNestedFragment();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel by the user is not a button press, so onDismiss must report it.
        mButtonCallbackCalled = false;
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Don't call onDialogDismissed() callback if one of Dialog buttons has already been clicked
        if (mCallback != null && !mButtonCallbackCalled) {
            mCallback.onDialogDismissed();
        }
        super.onDismiss(dialog);
    }

    /**
     * Update Dialog UI.
     */
    private void updateUi() {
        // Save information in case this fragment needs to restored (i.e. on rotation)
        getArguments().putParcelable(BaseDialogFragment.PARAMETERS_KEY, mParameters);

        // Reset flag indicating if callback was called
        mButtonCallbackCalled = false;

        // Results from the previous contents are dropped, so a press after an update never reports
        // stale input.
        mDialogResult = null;
        mDialogResults = null;
        mDialogResultIndex = -1;

        // Read on each update, so the current parameters decide whether a button click closes the
        // dialog.
        mEndOfFlow = mParameters.isEndOfFlow();
        setCancelable(mParameters.isCancelable());

        // Find views in layout
        TextView titleTextView =
                (TextView) mRootContainerView.findViewById(R.id.commondialogs_dialog_title);
        TextView messageTextView =
                (TextView) mRootContainerView.findViewById(R.id.commondialogs_dialog_message);
        View warningStrip = mRootContainerView.findViewById(R.id.commondialogs_warning_strip);
        FrameLayout nestedFragmentGroup =
                (FrameLayout) mRootContainerView.findViewById(R.id.commondialogs_dialog_fragment_container);

        // Get warning strip dimension
        sWarningStripWidth = (int) getResources().getDimension(R.dimen.commondialogs_warning_strip_width);

        // Update views with parameters
        CharSequence titleString = mParameters.getTitle();
        // Every show and update needs a title. Empty text throws instead of showing a blank
        // header.
        if (TextUtils.isEmpty(titleString)) {
            throw new IllegalStateException(TAG + ": Dialog title cannot be null or empty");
        } else {
            titleTextView.setText(titleString);
        }

        CharSequence messageString = mParameters.getMessage();
        if (!TextUtils.isEmpty(messageString)) {
            if (messageTextView.getVisibility() == View.GONE) {
                messageTextView.setVisibility(View.VISIBLE);
            }
            messageTextView.setText(messageString);
        } else {
            messageTextView.setVisibility(View.GONE);
        }

        // Update Dialog Buttons
        RelativeLayout buttonsLayout =
                (RelativeLayout) mRootContainerView.findViewById(R.id.commondialogs_buttons_container);
        mPositiveButton =
                (Button) mRootContainerView.findViewById(R.id.commondialogs_positive_button);
        mNegativeButton =
                (Button) mRootContainerView.findViewById(R.id.commondialogs_negative_button);
        mNeutralButton = (Button) mRootContainerView.findViewById(R.id.commondialogs_neutral_button);

        // Show buttons if parameters have any buttons. Otherwise, hide buttons
        int buttonsVisibility =
                mParameters.hasButtons() ? View.VISIBLE : View.GONE;
        buttonsLayout.setVisibility(buttonsVisibility);

        // Show nested fragment container in case it was previously hidden for Alert Dialog
        int nestedFragmentContainerVisibility =
                (mParameters.getDialogType() == DialogType.ALERT_DIALOG)
                        ? View.GONE : View.VISIBLE;
        // Only alert dialogs hide the nested container. Other types show it even if the factory
        // later returns no fragment.
        nestedFragmentGroup.setVisibility(nestedFragmentContainerVisibility);

        if (mParameters.hasWarningStrip()) {
            // Margins change relative to their current value, so this flag keeps the shift from
            // piling up across updates. With an 8 px strip, a start margin of 24 becomes 16 while
            // the strip shows and 24 again when it goes.
            if (!mViewsShiftedLeft) {
                Log.d(TAG, "Shift views to left");

                // Shift views to left to make way for warning strip
                shiftViewToLeft(titleTextView);
                shiftViewToLeft(messageTextView);
                shiftViewToLeft(nestedFragmentGroup);
                shiftViewToLeft(buttonsLayout);
            }

            warningStrip.setVisibility(View.VISIBLE);
        } else {
            if (mViewsShiftedLeft) {
                Log.d(TAG, "Shift views to right");

                // Shift views back to right
                shiftViewToRight(titleTextView);
                shiftViewToRight(messageTextView);
                shiftViewToRight(nestedFragmentGroup);
                shiftViewToRight(buttonsLayout);
            }

            warningStrip.setVisibility(View.GONE);
        }

        // Set button texts
        CharSequence positiveButtonText = mParameters.getPositiveButtonText();
        // Empty texts fall back to the platform yes, no and cancel strings.
        if (TextUtils.isEmpty(positiveButtonText)) {
            mPositiveButton.setText(android.R.string.yes);
        } else {
            mPositiveButton.setText(positiveButtonText);
        }

        CharSequence negativeButtonText = mParameters.getNegativeButtonText();
        if (TextUtils.isEmpty(negativeButtonText)) {
            mNegativeButton.setText(android.R.string.no);
        } else {
            mNegativeButton.setText(negativeButtonText);
        }

        CharSequence neutralButtonText = mParameters.getNeutralButtonText();
        if (TextUtils.isEmpty(neutralButtonText)) {
            mNeutralButton.setText(android.R.string.cancel);
        } else {
            mNeutralButton.setText(neutralButtonText);
        }

        // Disabled button appearance is shadow border without background and greyed out text
        mPositiveButtonDisabled = mParameters.isPositiveButtonDisabled();
        ((ButtonProxima) mPositiveButton).enableShadowBorder(!mPositiveButtonDisabled);
        mPositiveButton.setEnabled(!mPositiveButtonDisabled);
        mNegativeButtonDisabled = mParameters.isNegativeButtonDisabled();
        ((ButtonProxima) mNegativeButton).enableShadowBorder(!mNegativeButtonDisabled);
        mNegativeButton.setEnabled(!mNegativeButtonDisabled);
        mNeutralButtonDisabled = mParameters.isNeutralButtonDisabled();
        ((ButtonProxima) mNeutralButton).enableShadowBorder(!mNeutralButtonDisabled);
        mNeutralButton.setEnabled(!mNeutralButtonDisabled);

        // Check if buttons can be enabled after input from user
        mPositiveButtonEnabledOnInput = mParameters.isPositiveButtonEnabledOnInput();
        mNegativeButtonEnabledOnInput = mParameters.isNegativeButtonEnabledOnInput();
        mNeutralButtonEnabledOnInput = mParameters.isNeutralButtonEnabledOnInput();

        // Set callbacks for buttons
        if (mCallback != null) {
            Log.d(TAG, "Set callback");

            // Listeners are attached only when a callback is set, since onClick hands every click
            // to mCallback.
            mPositiveButton.setOnClickListener(this);
            mNegativeButton.setOnClickListener(this);
            mNeutralButton.setOnClickListener(this);
        } else {
            mPositiveButton.setOnClickListener(null);
            mNegativeButton.setOnClickListener(null);
            mNeutralButton.setOnClickListener(null);
        }

        // Configure buttons made visible
        configurePositiveButton();
        configureNegativeButton();
        configureNeutralButton();

        mPositiveButton.requestFocus();
    }

    /**
     * Configure Positive button appearance.
     */
    private void configurePositiveButton() {
        Log.d(TAG, "Configuring positive button appearance");

        int visibility = mParameters.hasPositiveButton() ? View.VISIBLE : View.GONE;
        mPositiveButton.setVisibility(visibility);
    }

    /**
     * Configure Negative button appearance.
     */
    private void configureNegativeButton() {
        Log.d(TAG, "Configuring negative button appearance");

        int visibility = mParameters.hasNegativeButton() ? View.VISIBLE : View.GONE;
        mNegativeButton.setVisibility(visibility);

        // Return early if Negative button is gone
        if (!mParameters.hasNegativeButton()) {
            return;
        }

        // Set negative button layout rules
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                mNegativeButton.getLayoutParams();

        // The same LayoutParams object is reused across updates, so rules from the previous update
        // are removed before new ones are added.
        layoutParams.removeRule(RelativeLayout.START_OF);
        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_END);

        // Resulting order from start to end: with neutral not start-aligned, negative, neutral,
        // positive. With neutral start-aligned, neutral at the start edge, then negative,
        // positive. Without neutral, negative, positive. Negative alone is pinned to the end.
        if (mParameters.hasPositiveButton()) {
            if (mParameters.hasNeutralButton()) {
                // Place negative button before the neutral button unless the neutral button is aligned to the start
                if (mParameters.getDialogType() == DialogType.SINGLE_CHOICE_DIALOG ||
                        mParameters.isNeutralButtonAlignLeft()) {
                    layoutParams.addRule(RelativeLayout.START_OF, R.id.commondialogs_positive_button);
                } else {
                    layoutParams.addRule(RelativeLayout.START_OF, R.id.commondialogs_neutral_button);
                }
            } else {
                layoutParams.addRule(RelativeLayout.START_OF, R.id.commondialogs_positive_button);
            }
            updateNegativeButtonResources(R.drawable.commondialogs_button_background,
                    R.color.commondialogs_button_text_color);
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            // With no positive button, the negative button takes the positive button's background
            // and blue text.
            updateNegativeButtonResources(R.drawable.commondialogs_positive_button_background,
                    R.color.commondialogs_blue_button_text_color);
        }

        mNegativeButton.setLayoutParams(layoutParams);
    }

    /**
     * Update the Negative button background and the text color
     * @param negativeButtonBgResId Resource Id for the Negative Button background
     * @param  negativeButtonTextResId Negative Button text color resource Id
     */
    private void updateNegativeButtonResources(int negativeButtonBgResId, int negativeButtonTextResId){
        // Resources are reloaded only when the id differs from the last applied one.
        if(negativeButtonBgResId != this.negativeButtonBgResId) {
            this.negativeButtonBgResId = negativeButtonBgResId;
            mNegativeButton.setBackground(ContextCompat.getDrawable(getActivity().getApplicationContext(),
                    negativeButtonBgResId));
        }
        if(negativeButtonTextResId != this.negativeButtonTextResId) {
            this.negativeButtonTextResId = negativeButtonTextResId;
            mNegativeButton.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(),
                    negativeButtonTextResId));
        }
    }

    /**
     * Configure Neutral button appearance.
     */
    private void configureNeutralButton() {
        Log.d(TAG, "Configuring neutral button appearance");

        int visibility = mParameters.hasNeutralButton() ? View.VISIBLE : View.GONE;
        mNeutralButton.setVisibility(visibility);

        // Return early if Neutral button is invisible
        if (!mParameters.hasNeutralButton()) {
            return;
        }

        // Set neutral button layout rules
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                mNeutralButton.getLayoutParams();

        // Clears every rule this method may have set on a previous update.
        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
        layoutParams.removeRule(RelativeLayout.START_OF);

        // The single choice dialog always aligns the neutral button to the start
        // side of the dialog box, as does a neutral button with alignLeft set
        if (mParameters.getDialogType() == DialogType.SINGLE_CHOICE_DIALOG ||
                mParameters.isNeutralButtonAlignLeft()) {
            // Align neutral button to start side
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            layoutParams.setMarginStart((int) getResources().getDimension(R.dimen.commondialogs_single_choice_dialog_neutral_button_margin_start));
        } else {
            // Set margins between buttons
            layoutParams.setMarginStart((int) getResources().getDimension(R.dimen.commondialogs_margin_between_buttons));

            // Case where Positive button is visible
            if (mParameters.hasPositiveButton()) {
                // Align neutral button before positive button
                layoutParams.addRule(RelativeLayout.START_OF, R.id.commondialogs_positive_button);
            }
            // Case where Negative button is visible but Positive button is not
            else if (mParameters.hasNegativeButton()) {
                // Align neutral button before Negative button
                layoutParams.addRule(RelativeLayout.START_OF, R.id.commondialogs_negative_button);
            }
            // Case where only Neutral button is visible
            else {
                // Align neutral button to end side
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            }
        }

        mNeutralButton.setLayoutParams(layoutParams);
    }

    /**
     * Enable/Disable button and update shadow border. If button is enabled, appearance will
     * be coloured. If button is disabled, appearance will be shadow border without background.
     *
     * @param buttonProxima ButtonProxima to update
     * @param enable        true for button to be enabled, false to be disabled
     */
    private void enableButtonWithShadowBorder(ButtonProxima buttonProxima, boolean enable) {
        // Shadow border and enabled state are changed together so the look matches the state.
        buttonProxima.enableShadowBorder(enable);
        buttonProxima.setEnabled(enable);
    }

    /**
     * Update whether buttons have shadow border and are enabled.
     *
     * @param enable true to enable the buttons that have shadow border, false to disable
     */
    private void updateButtonsEnableState(boolean enable) {
        Log.d(TAG, "Update shadow border for buttons");

        // Example: positive disabled with EnabledOnInput set. setButtonsEnabled(true) enables it,
        // and setButtonsEnabled(false) disables it again.
        if (mPositiveButtonDisabled && mPositiveButtonEnabledOnInput) {
            enableButtonWithShadowBorder((ButtonProxima) mPositiveButton, enable);
        }

        if (mNegativeButtonDisabled && mNegativeButtonEnabledOnInput) {
            enableButtonWithShadowBorder((ButtonProxima) mNegativeButton, enable);
        }

        if (mNeutralButtonDisabled && mNeutralButtonEnabledOnInput) {
            enableButtonWithShadowBorder((ButtonProxima) mNeutralButton, enable);
        }
    }

    /**
     * Shift view to the right. This method should only be called if views are currently
     * shifted to the left.
     *
     * @param view view to shift
     */
    private void shiftViewToRight(View view) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)
                view.getLayoutParams();

        // Shift view to right by warning strip width
        int currentMarginStart = layoutParams.getMarginStart();
        // Precondition: mViewsShiftedLeft is true. Adding the width undoes shiftViewToLeft exactly
        // only while sWarningStripWidth is unchanged.
        layoutParams.setMarginStart(currentMarginStart + sWarningStripWidth);
        view.setLayoutParams(layoutParams);

        mViewsShiftedLeft = false;
    }

    /**
     * Shift view to the left. This method should only be called if views are currently
     * shifted to the right.
     *
     * @param view view to shift
     */
    private void shiftViewToLeft(View view) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)
                view.getLayoutParams();

        // Shift view to left by warning strip width
        int currentMarginStart = layoutParams.getMarginStart();
        // Example: start margin 40 with a strip width of 8 becomes 32. The result may go negative.
        layoutParams.setMarginStart(currentMarginStart - sWarningStripWidth);
        view.setLayoutParams(layoutParams);

        mViewsShiftedLeft = true;
    }

    /**
     * Add nested fragment to DialogFragment.
     */
    private void addNestedFragment() {
        DialogType dialogType = mParameters.getDialogType();
        // Reached after updateUi has already applied the rest of the parameters.
        if (dialogType == null) {
            throw new IllegalStateException(TAG + ": dialog type cannot be null");
        } else if (dialogType == DialogType.ALERT_DIALOG) {
            // Can return early because AlertDialog doesn't have nested fragment
            return;
        }

        BaseDialogFragment fragment;

        // Use this.mCustomFragment if dialog type is custom and mCustomFragment is not null
        if ((this.mCustomFragment != null) && dialogType == DialogType.CUSTOM_DIALOG) {
            fragment = this.mCustomFragment;
        } else {
            // Get instance of nested fragment
            fragment = DialogFragmentFactory.getDialogFragment(dialogType, mParameters);
        }

        // A null fragment is only logged, and the container stays visible and empty.
        if (fragment == null) {
            Log.e(TAG, ": DialogFragmentFactory returned null");
        } else {
            Log.d(TAG, "Add fragment to " + TAG);

            // Check if fragment already exists in case DialogContainerFragment exists from before
            FragmentManager childFragmentManager = getChildFragmentManager();
            // The child fragment is kept under BaseDialogFragment.TAG. Replace swaps an existing
            // one instead of adding a second under the same tag.
            if (childFragmentManager.findFragmentByTag(BaseDialogFragment.TAG) == null) {
                childFragmentManager.beginTransaction()
                        .add(R.id.commondialogs_dialog_fragment_container,
                                fragment, BaseDialogFragment.TAG)
                        .commit();
            }
            // If fragment already exists because DialogContainerFragment is persisted from before, replace it
            else {
                // commitAllowingStateLoss does not throw after state was saved, but such a change
                // can be missing after a restore.
                childFragmentManager.beginTransaction()
                        .replace(R.id.commondialogs_dialog_fragment_container,
                                fragment, BaseDialogFragment.TAG)
                        .commitAllowingStateLoss();
            }
        }
    }

    /**
     * Show Dialog. This should only be called if Dialog is not already displaying.
     *
     * @param fragmentManager FragmentManager from activity that will display DialogFragment
     * @param callback        callback to be returned to the DialogFragment.
     */
    public void showDialog(FragmentManager fragmentManager, DialogCallback callback) {
        this.mCallback = callback;
        // The dialog is committed under TAG, the tag DialogManager looks up.
        show(fragmentManager, TAG);
    }

    /**
     * Show Dialog. This should only be called if Dialog is not already displaying.
     *
     * @param fragmentManager FragmentManager from activity that will display DialogFragment
     * @param callback        callback to be returned to the DialogFragment.
     * @param fragment        fragment (optional) to nest inside DialogFragment
     */
    public void showDialog(FragmentManager fragmentManager, DialogCallback callback, BaseDialogFragment fragment) {
        this.mCallback = callback;
        this.mCustomFragment = fragment;
        show(fragmentManager, TAG);
    }

    /**
     * Update Dialog UI if Dialog is already currently displaying.
     *
     * @param parameters Holds information on how to display the dialog.
     * @param callback   callback to be returned to the DialogFragment.
     */
    public void updateDialog(AlertDialogParameters parameters, DialogCallback callback) {
        this.mCallback = callback;
        // This overload keeps the current mCustomFragment.
        this.mParameters = parameters;
        updateUi();
        addNestedFragment();
    }

    /**
     * Update Dialog UI if Dialog is already currently displaying.
     *
     * @param parameters Holds information on how to display the dialog
     * @param callback   callback to be returned to the DialogFragment
     * @param fragment   fragment (optional) to nest inside DialogFragment
     */
    public void updateDialog(AlertDialogParameters parameters, DialogCallback callback, BaseDialogFragment fragment) {
        this.mParameters = parameters;
        this.mCallback = callback;
        this.mCustomFragment = fragment;
        updateUi();
        addNestedFragment();
    }

    /**
     * Dismiss the Dialog.
     */
    public void dismissDialog() {
        mCustomFragment = null;
        // dismiss() commits a fragment transaction, so it must not run after the activity has
        // saved its state.
        dismiss();
    }

    @Override
    public void setDialogResult(int resultIndex, String result) {
        mDialogResultIndex = resultIndex;
        mDialogResult = result;
    }

    @Override
    public void setDialogResults(Bundle results) {
        // The Bundle is kept by reference, so later changes by the nested fragment are seen at
        // click time.
        mDialogResults = results;
    }

    @Override
    public void setButtonsEnabled(boolean enable) {
        updateButtonsEnableState(enable);
    }

    @Override
    public void onClick(View v) {
        int whichButton;

        int id = v.getId();

        if (id == mPositiveButton.getId()) {
            whichButton = Dialog.BUTTON_POSITIVE;
        } else if (id == mNegativeButton.getId()) {
            whichButton = Dialog.BUTTON_NEGATIVE;
        } else if (id == mNeutralButton.getId()) {
            whichButton = Dialog.BUTTON_NEUTRAL;
        } else {
            // Clicks from any other view are ignored.
            return;
        }

        // Set before the client callback, so a dismissal triggered from inside that callback does
        // not also report onDialogDismissed.
        mButtonCallbackCalled = true;

        // Allow custom fragment to do any operations before button callback
        // is pushed up to the activity client
        if (mParameters.getDialogType() == DialogType.CUSTOM_DIALOG) {
            if (mCustomFragment != null) {
                // The hook runs before results are reported, so the nested fragment can still push
                // final values through setDialogResults.
                mCustomFragment.beforeButtonClick(whichButton);
            }

            mCallback.onButtonClicked(whichButton, mDialogResults);
        } else {
            mCallback.onButtonClicked(whichButton, mDialogResult, mDialogResultIndex);
        }

        // Dismiss dialog at the end of the flow
        if (mEndOfFlow) {
            // Without end of flow the dialog stays open after the callback, waiting for an update
            // or an explicit dismiss.
            dismissDialog();
        }
    }
}
