package com.norletor.board.commonui.commondialogs.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.norletor.board.commonui.R;
import com.norletor.board.commonui.commondialogs.parameters.AlertDialogParameters;
import com.norletor.board.commonui.commondialogs.parameters.InputTextDialogParameters;

/**
 * A fragment, displaying an Edit Text field and a warning message or message that represents
 * the number of symbols inserted into the field, depending on a set of properties,
 * specified via the Parameters object
 */
public class InputTextDialogFragment extends BaseDialogFragment {

    public static final String TAG = InputTextDialogFragment.class.getSimpleName();

    private EditText mEditText;
    private TextView mMaxCharNumberTextView;
    private TextView mWarningMessage;
    private String maxCharNumberTextEnding;
    private boolean mIsEmptyAllowed;

    /**
     * The parameters saved here must be an InputTextDialogParameters; onViewCreated casts them to
     * that type and fails otherwise.
     */
    public static InputTextDialogFragment newInstance(AlertDialogParameters parameters) {
        InputTextDialogFragment fragment = new InputTextDialogFragment();

        saveDialogParametersToArguments(parameters, fragment);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.commondialogs_input_text_dialog_fragment,
                container, false);
    }

    /**
     * Get Edit Text, set listeners, configure the fragment according to the set of properties,
     * specified via the Parameters object
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //Get UI elements
        mEditText = view.findViewById(R.id.commondialogs_edit_text);
        mWarningMessage = view.findViewById(R.id.commondialogs_warning_message);
        mMaxCharNumberTextView = view.findViewById(R.id.commondialogs_max_char_number);

        // Arguments are expected to hold the parameters under the "parameters" key, which happens
        // when the fragment is built through newInstance.
        InputTextDialogParameters dialogParameters =
                getArguments().getParcelable("parameters");

        //Get max number of characters, allowed to input
        if(dialogParameters == null){
            throw new IllegalArgumentException(TAG + ": Parameters are null");
        }
        int maxCharNumber = dialogParameters.getMaxCharNumber();
        // Suffix for the counter, e.g. a limit of 20 gives "/20", so five typed characters show as
        // "5/20". With no limit it becomes "/-1", but the counter is then hidden and never
        // updated.
        maxCharNumberTextEnding = "/" + maxCharNumber;

        mIsEmptyAllowed = dialogParameters.isEmptyAllowed();

        //Set max allowed number of symbols filter (-1 means no limit)
        if(maxCharNumber != -1) {
            mMaxCharNumberTextView.setVisibility(View.VISIBLE);
            InputFilter[] lengthFilter = new InputFilter[1];
            lengthFilter[0] = new InputFilter.LengthFilter(maxCharNumber);
            // setFilters replaces any filters already on the field, so the length filter is the
            // only one left.
            mEditText.setFilters(lengthFilter);
        } else {
            mMaxCharNumberTextView.setVisibility(View.GONE);
        }

        //Add text change listener
        mEditText.addTextChangedListener(mTextWatcher);
        //Add key listener
        view.setOnKeyListener(keyListener);

        //Set hint
        CharSequence hint = dialogParameters.getInputTextHint();
        // An empty hint leaves whatever hint the layout defines.
        if (!TextUtils.isEmpty(hint)) {
            mEditText.setHint(hint);
        }

        //Set predefined text
        CharSequence predefinedText = dialogParameters.getPredefinedText();
        if (!TextUtils.isEmpty(predefinedText)) {
            mEditText.setText(predefinedText);

            int selectionIndex = predefinedText.length();
            mEditText.setSelection(selectionIndex);

            // The watcher is already attached, so setText above has already run updateUI once;
            // this call repeats it on the final text.
            updateUI(String.valueOf(mEditText.getText()));
        } else {
            // With no predefined text no change event fires, so the initial state must be computed
            // here; for an empty field that disallows empty input this disables the buttons at
            // once.
            updateUI(String.valueOf(mEditText.getText()));
        }

        //Set input type
        mEditText.setInputType(dialogParameters.getInputType());

        //Show keyboard as soon as the fragment is displayed
        showKeyboard();
    }

    /**
     * Remove text changed listener
     */
    @Override
    public void onDestroyView() {
        //Remove text change listener
        mEditText.removeTextChangedListener(mTextWatcher);

        // The watcher is removed before the view is torn down so it cannot update views that no
        // longer exist.
        super.onDestroyView();
    }

    /**
     * Request Focus for the Edit Text and show keyboard
     */
    private void showKeyboard() {
        // The keyboard is only requested when the field actually received focus.
        if(mEditText.requestFocus()) {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            if(inputMethodManager != null) {
                // toggleSoftInput toggles the keyboard rather than only showing it.
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            } else {
                Log.e(TAG, "Cannot show keyboard for edit text. InputMethodManager is null");
            }
        }
    }

    /**
     * Handle typing symbols into the Edit Text
     */
    private final TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            updateUI(String.valueOf(editable));
        }
    };

    /**
     * Keep focus on the Edit Text on any key press without consuming the event
     */
    View.OnKeyListener keyListener = (view, i, keyEvent) -> {
        mEditText.requestFocus();
        // Returning false leaves the key event unconsumed, so normal key handling still happens.
        return false;
    };

    /**
     * Update number of symbols, inserted into the Edit Text. If the number is 0 and empty string
     * is not allowed, do the following:
     * -Disable dialog buttons;
     * -Change the color of the max allowed number of characters text view to the warning color;
     * -Set the warning background to the Edit Text;
     * -Make warning message visible.
     * @param text - Edit Text's text
     */
    private void updateUI(String text) {
        // Runs on every text change, including empty text; the current text is always reported as
        // the positive button's result.
        int currentLength = text.length();

        if(currentLength < 0) {
            return;
        }

        final Resources resources = getResources();
        String s = currentLength + maxCharNumberTextEnding;

        //Display current string length
        if(mMaxCharNumberTextView.getVisibility() == View.VISIBLE) {
            // The counter is only written when a character limit is set, since it is hidden
            // otherwise.
            mMaxCharNumberTextView.setText(s);
        }

        //Update UI depending on empty string flag
        if(currentLength == 0 && !mIsEmptyAllowed) {
            //Disable dialog buttons
            getCallback(this, Callback.class).setButtonsEnabled(false);

            //Change the color of the max character number text view to the warning color
            mMaxCharNumberTextView.setTextColor(ContextCompat.getColor(
                    getActivity().getApplicationContext(), R.color.commondialogs_input_text_warning_message_color));

            //Change the Edit Text background
            mEditText.setBackground(resources.getDrawable(R.drawable.commondialogs_edittext_warning_background));

            //Make warning message visible
            mWarningMessage.setVisibility(View.VISIBLE);
        } else {
            //Enable dialog buttons
            getCallback(this, Callback.class).setButtonsEnabled(true);

            //Reset the color of max character number text view
            mMaxCharNumberTextView.setTextColor(ContextCompat.getColor(
                    getActivity().getApplicationContext(), R.color.dialog_text_color));

            //Reset Edit Text background
            mEditText.setBackground(resources.getDrawable(R.drawable.commondialogs_edittext_background));

            //Hide warning message
            mWarningMessage.setVisibility(View.INVISIBLE);
        }

        //Set dialog result
        getCallback(this, Callback.class).setDialogResult(AlertDialog.BUTTON_POSITIVE, text);
    }
}
