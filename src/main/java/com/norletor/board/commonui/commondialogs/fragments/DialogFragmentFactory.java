package com.norletor.board.commonui.commondialogs.fragments;

import com.norletor.board.commonui.commondialogs.parameters.AlertDialogParameters;
import com.norletor.board.commonui.commondialogs.types.DialogType;

/**
 * Creates the fragment nested in a dialog of the given type. Alert dialogs nest none, and a
 * custom dialog brings its own.
 */
class DialogFragmentFactory {
    static BaseDialogFragment getDialogFragment(DialogType dialogType, AlertDialogParameters parameters) {
        switch (dialogType) {
            case SINGLE_CHOICE_DIALOG:
                return SingleChoiceDialogFragment.newInstance(parameters);
            case INPUT_TEXT_DIALOG:
                return InputTextDialogFragment.newInstance(parameters);
            case PROGRESS_DIALOG:
                return ProgressDialogFragment.newInstance(parameters);
            default:
                return null;
        }
    }
}
