package com.norletor.board.commonui.commondialogs;

import android.app.FragmentManager;
import android.util.Log;

import com.norletor.board.commonui.commondialogs.callbacks.DialogCallback;
import com.norletor.board.commonui.commondialogs.fragments.BaseDialogFragment;
import com.norletor.board.commonui.commondialogs.fragments.DialogContainerFragment;
import com.norletor.board.commonui.commondialogs.parameters.AlertDialogParameters;

/**
 * Keeps at most one DialogContainerFragment per FragmentManager, found by its tag. A second
 * showDialog while one is showing updates that dialog instead of stacking a new one.
 */
public class DialogManager {
    /**********************************************************************************************
     Member Fields
     **********************************************************************************************/
    public static final String TAG = DialogManager.class.getSimpleName();

    /**
     * Cached handle used only by dismissDialog. showDialog refreshes it from the FragmentManager
     * on every call.
     */
    private DialogContainerFragment mDialogContainerFragment;
    private FragmentManager mFragmentManager;

    /**********************************************************************************************
     Constructors and Methods
     **********************************************************************************************/
    /**
     * Create a new DialogManager. All public DialogManager methods must be called on the main thread.
     *
     * @param fragmentManager FragmentManager to display dialog
     */
    public DialogManager(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;

        // Check in case DialogContainerFragment exists from before
        DialogContainerFragment existingFragment =
                (DialogContainerFragment) fragmentManager.findFragmentByTag(DialogContainerFragment.TAG);

        // DialogContainerFragment exists from before. Remove it from FragmentManager
        if (existingFragment != null) {
            // A container left from a previous instance, for example after the activity was
            // recreated, is removed. The next showDialog then builds one with this manager's
            // callback.
            mFragmentManager
                    .beginTransaction()
                    .remove(existingFragment)
                    .commit();
            mFragmentManager.executePendingTransactions();
        }
    }

    /**
     * Show a dialog with no nested fragment.
     *
     * @param parameters Holds information on how to display the dialog.
     * @param callback   callback to be returned to the dialog client
     */
    public void showDialog(AlertDialogParameters parameters, DialogCallback callback) {
        // A null fragment means addNestedFragment asks DialogFragmentFactory for the nested
        // fragment of the dialog type.
        showDialog(parameters, callback, null);
    }

    /**
     * Show a dialog with an optional nested fragment.
     *
     * @param parameters Holds information on how to display the dialog.
     * @param callback   callback to be returned to the dialog client
     * @param fragment   fragment to be nested inside dialog
     */
    public void showDialog(AlertDialogParameters parameters, DialogCallback callback,
                           BaseDialogFragment fragment) {

        // Check if fragment already exists
        mDialogContainerFragment =
                (DialogContainerFragment) mFragmentManager.findFragmentByTag(DialogContainerFragment.TAG);

        // Show dialog if it is not already displaying
        if (mDialogContainerFragment == null) {
            // The tag lookup, not the cached field, decides between create and update. A dialog
            // the user already closed is therefore not taken for one that is still showing.
            Log.d(TAG, "Creating new DialogContainerFragment. Showing the dialog");

            // If dialog is not currently showing, then display new instance of DialogContainerFragment
            mDialogContainerFragment = DialogContainerFragment.newInstance(parameters);
            // The parameters travel in the container's arguments. The callback and nested fragment
            // are held only in its fields.
            mDialogContainerFragment.showDialog(mFragmentManager, callback, fragment);
        }
        // Just update UI
        else {
            Log.d(TAG, "Updating DialogContainerFragment");
            // The existing window is kept. Texts, buttons, warning strip and nested fragment are
            // rebuilt from the new parameters.
            mDialogContainerFragment.updateDialog(parameters, callback, fragment);
        }
    }

    /**
     * Dismiss Dialog. Does nothing if dialog is not currently displaying.
     */
    public void dismissDialog() {
        Log.d(TAG, "Dismissing DialogContainerFragment");
        // Null before any showDialog and after a previous dismissDialog.
        if (mDialogContainerFragment != null) {
            mDialogContainerFragment.dismissDialog();
            mDialogContainerFragment = null;
        }
    }
}
