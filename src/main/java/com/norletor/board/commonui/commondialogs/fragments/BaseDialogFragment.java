package com.norletor.board.commonui.commondialogs.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.norletor.board.commonui.commondialogs.parameters.AlertDialogParameters;

/**
 * Base for fragments nested inside DialogContainerFragment. It hides the keyboard on pause and
 * gives a hook that runs before a dialog button click is reported.
 */
public class BaseDialogFragment extends Fragment {
    /**********************************************************************************************
     Member Fields
     **********************************************************************************************/
    public static final String TAG = BaseDialogFragment.class.getSimpleName();

    /**
     * Shared with DialogContainerFragment, which stores its AlertDialogParameters in its own
     * arguments under the same key.
     */
    public static final String PARAMETERS_KEY = "parameters";

    /**********************************************************************************************
     Nested Interfaces
     **********************************************************************************************/
    public interface Callback {
        /**
         * Set dialog text input result by identifier.
         *
         * @param resultIndex identifier that indicates the result text. Useful for multiple text inputs
         * @param result      text input result
         */
        void setDialogResult(int resultIndex, String result);

        /**
         * Passes a bundle of dialog result information back to the DialogContainerFragment.
         *
         * @param results any dialog result information the nested fragment
         *                wishes to pass back to the DialogContainerFragment
         */
        void setDialogResults(Bundle results);

        /**
         * Update the alert dialog buttons enabled state.
         *
         * @param enable true if you want buttons enabled
         */
        void setButtonsEnabled(boolean enable);
    }

    /**********************************************************************************************
     Constructors and Methods
     **********************************************************************************************/

    /**
     * Get the callback for an alert dialog fragment that implements a custom callback.
     *
     * @param fragment nested fragment
     * @param callback class type of your custom callback
     * @param <T>      Generic class type
     * @return your custom callback interface
     */
    public static <T> T getCallback(Fragment fragment, Class<T> callback) {
        // Lookup order is the target fragment, then each ancestor from the nearest parent outward,
        // then the activity. The first instance of the requested type wins.
        Fragment fragmentCallback = fragment.getTargetFragment();
        if (callback.isInstance(fragmentCallback)) {
            return callback.cast(fragmentCallback);
        }

        fragmentCallback = fragment.getParentFragment();
        while (fragmentCallback != null) {
            if (callback.isInstance(fragmentCallback)) {
                return callback.cast(fragmentCallback);
            }
            fragmentCallback = fragmentCallback.getParentFragment();
        }

        // Reached when no fragment matches. Class.cast throws ClassCastException if the activity
        // does not implement the type, and returns null when the fragment is detached.
        Activity activity = fragment.getActivity();
        return callback.cast(activity);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Runs on every pause, so a keyboard opened for a nested text field does not stay on
        // screen once the dialog loses the foreground.
        hideKeyboard();
    }

    /**
     * Save dialog parameters to fragment arguments.
     *
     * @param parameters Holds information on how to display the dialog.
     * @param fragment   fragment to be nested inside dialog
     */
    public static void saveDialogParametersToArguments(AlertDialogParameters parameters,
                                                       BaseDialogFragment fragment) {
        Bundle arguments = new Bundle();
        arguments.putParcelable(PARAMETERS_KEY, parameters);
        // Replaces any arguments already set. setArguments throws IllegalStateException once the
        // fragment is added and its state saved.
        fragment.setArguments(arguments);
    }

    /**
     * Hide software keyboard for text inputs directly inside this fragment's root view.
     */
    protected void hideKeyboard() {
        // Precondition: the fragment is attached, since getActivity() returns null otherwise.
        Activity activity = getActivity();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null) {
            Fragment fragment = BaseDialogFragment.this;
            View view = fragment.getView();
            if (view != null) {
                // Only direct children of the root view are checked. An EditText nested deeper in
                // the layout keeps its keyboard.
                if (view instanceof ViewGroup) {
                    ViewGroup actionBarViewGroup = (ViewGroup) view;
                    for (int i = 0; i < actionBarViewGroup.getChildCount(); i++) {
                        View child = actionBarViewGroup.getChildAt(i);
                        if (child != null && child instanceof EditText) {
                            // HIDE_NOT_ALWAYS leaves the keyboard up if it was shown with
                            // SHOW_FORCED.
                            imm.hideSoftInputFromWindow(child.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                    }
                }
            }
        }
    }

    /**
     * Optional method to be implemented by a nested fragment that needs to perform some
     * operation before clicking positive, negative, and/or neutral buttons.
     *
     * @param which positive, negative, or neutral button that was clicked
     */
    protected void beforeButtonClick(int which) {
        // Can be implemented in child class
        // Overriding is optional
    }
}
