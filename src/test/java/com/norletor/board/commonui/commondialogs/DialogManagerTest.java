/*
 * Drives DialogManager over an activity's fragment manager with SingleChoiceDialogParameters, and
 * records what a shared DialogCallback receives as strings in reports. The dialog lives in a
 * DialogContainerFragment found by its TAG, and fragment transactions only run when the main
 * looper is idled, so every show, click and dismiss is followed by idleMainLooper. The tests check
 * three things. Picking the second entry and pressing positive reports key "usb2" with index 1 and
 * removes the fragment. Dismissing without a button reports only the dismissal. A second manager
 * on the same fragment manager shows its own dialog over a leftover one.
 */
package com.norletor.board.commonui.commondialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.norletor.board.commonui.R;
import com.norletor.board.commonui.commondialogs.callbacks.DialogCallback;
import com.norletor.board.commonui.commondialogs.fragments.DialogContainerFragment;
import com.norletor.board.commonui.commondialogs.parameters.SingleChoiceDialogParameters;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DialogManagerTest {
    private final List<String> reports = new ArrayList<>();
    /**
     * Each callback method appends a different string, so both the method reached and its
     * arguments can be compared as one list.
     */
    private final DialogCallback callback = new DialogCallback() {
        @Override
        public void onButtonClicked(int which, String result, int resultIndex) {
            reports.add(which + ":" + result + ":" + resultIndex);
        }

        @Override
        public void onButtonClicked(int which, Bundle results) {
            reports.add(which + ":bundle");
        }

        @Override
        public void onDialogDismissed() {
            reports.add("dismissed");
        }
    };

    private Activity activity;
    private DialogManager manager;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = new DialogManager(activity.getFragmentManager());
    }

    @Test
    public void singleChoiceReportsTheChosenKeyOnPositiveButton() {
        // LinkedHashMap keeps insertion order, so row 1 of the list is "usb2" with the label
        // "Second stick".
        Map<String, CharSequence> choices = new LinkedHashMap<>();
        choices.put("usb1", "First stick");
        choices.put("usb2", "Second stick");
        manager.showDialog(new SingleChoiceDialogParameters()
                .setTitle("Choose")
                .withButtons(true)
                .withPositiveButton(true)
                .setChoiceMap(choices), callback);
        idleMainLooper();

        Dialog dialog = dialog();
        ListView list = dialog.findViewById(R.id.commondialogs_choice_list);
        assertEquals(2, list.getCount());
        // Clicks row 1 as a tap would; getView supplies a row view for the click.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        dialog.findViewById(R.id.commondialogs_positive_button).performClick();
        idleMainLooper();

        // Exactly one report: the positive button with the chosen key (not its label) and its row
        // index, and no dismissal report after it.
        assertEquals(List.of(Dialog.BUTTON_POSITIVE + ":usb2:1"), reports);
        assertNull(activity.getFragmentManager().findFragmentByTag(DialogContainerFragment.TAG));
    }

    @Test
    public void dismissWithoutButtonIsReported() {
        // No buttons are requested, so only a dismiss can close this dialog.
        manager.showDialog(new SingleChoiceDialogParameters().setTitle("Choose"), callback);
        idleMainLooper();
        manager.dismissDialog();
        idleMainLooper();
        assertEquals(List.of("dismissed"), reports);
    }

    @Test
    public void aManagerBuiltOverALeftoverDialogShowsItsOwn() {
        manager.showDialog(new SingleChoiceDialogParameters().setTitle("Old"), callback);
        idleMainLooper();
        new DialogManager(activity.getFragmentManager())
                .showDialog(new SingleChoiceDialogParameters().setTitle("New"), callback);
        idleMainLooper();
        // The title shown is the one from the second manager's parameters.
        assertEquals("New", ((TextView) dialog().findViewById(R.id.commondialogs_dialog_title)).getText().toString());
    }

    /**
     * Reaches the shown Dialog through the container fragment's tag, so it needs a dialog to be
     * showing.
     */
    private Dialog dialog() {
        return ((DialogContainerFragment) activity.getFragmentManager()
                .findFragmentByTag(DialogContainerFragment.TAG)).getDialog();
    }
}
