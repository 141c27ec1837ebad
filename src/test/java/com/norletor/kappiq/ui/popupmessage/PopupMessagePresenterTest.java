/*
 * Checks popup toast timing through PopupMessagePresenter. InkSaved is shown again while saving
 * goes on and stops on SyncCompleted or InkRestored. InkRestored shows a title, and messages
 * posted back to back all appear in posting order. Progress is read from ShadowToast's running
 * count of shown toasts after each stretch of main-looper time.
 */
package com.norletor.kappiq.ui.popupmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.norletor.kappiq.analytics.MixPanelWrapper;
import com.norletor.kappiq.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PopupMessagePresenterTest {

    private static String text(View view, int id) {
        View found = view.findViewById(id);
        // A view that is not VISIBLE reads as "", so a hidden title compares as empty.
        return found.getVisibility() == View.VISIBLE ? ((TextView) found).getText().toString() : "";
    }

    @Test
    public void inkSavedStaysUntilSyncCompletesAndInkRestoredShowsWithTitle() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MixPanelWrapper.initializeCommonData(activity);
        PopupMessagePresenter presenter = new PopupMessagePresenter(new PopupMessage(activity));

        presenter.showMessage(IPopupMessage.MessageType.InkSaved, null);
        idleMainLooper();
        Toast saved = ShadowToast.getLatestToast();
        ViewGroup panes = saved.getView().findViewById(R.id.text_frame);
        assertEquals(activity.getString(R.string.InkSaved), ((TextView) panes.getChildAt(0)).getText().toString());
        assertEquals(View.GONE, saved.getView().findViewById(R.id.button_row).getVisibility());
        // A toast lasts two seconds, so the saving message is shown again every second.
        idleMainLooper(3, TimeUnit.SECONDS);
        // One first show plus one for each of the three seconds: 1 + 3 = 4.
        assertEquals(4, ShadowToast.shownToastCount());

        presenter.showMessage(IPopupMessage.MessageType.SyncCompleted, null);
        idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(shadowOf(saved).isCancelled());
        // SyncCompleted cancels the saving toast and stops its repeats, so the count stays 4.
        assertEquals(4, ShadowToast.shownToastCount());

        presenter.showMessage(IPopupMessage.MessageType.InkRestored, null);
        idleMainLooper(3, TimeUnit.SECONDS);
        View restored = ShadowToast.getLatestToast().getView();
        assertEquals(activity.getString(R.string.InkRestoredTitle), text(restored, R.id.title));
        assertEquals(activity.getString(R.string.InkRestored),
                ((TextView) ((ViewGroup) restored.findViewById(R.id.text_frame)).getChildAt(0)).getText().toString());
        // InkRestored is one toast with no repeats: 4 + 1 = 5.
        assertEquals(5, ShadowToast.shownToastCount());

        // A restore ends the saving message's re-showing, and two messages posted together both
        // show, in order.
        presenter.showMessage(IPopupMessage.MessageType.InkSaved, null);
        idleMainLooper();
        presenter.showMessage(IPopupMessage.MessageType.InkRestored, null);
        presenter.showMessage(IPopupMessage.MessageType.SessionEnded, null);
        idleMainLooper(3, TimeUnit.SECONDS);
        // From 5, InkSaved adds one (6), then InkRestored (7) and SessionEnded (8). The restore
        // stops InkSaved's repeats, and the restore toast sits at index 6.
        assertEquals(8, ShadowToast.shownToastCount());
        List<Toast> shown = shadowOf(activity.getApplication()).getShownToasts();
        assertEquals(activity.getString(R.string.InkRestoredTitle), text(shown.get(6).getView(), R.id.title));
    }
}
