/*
 * Shows a prompt built from ModalPromptModel twice, each time laid out at 800x600. The first time
 * no neutral button is set, so it stays GONE, and clicking OK runs the yes handler and hides the
 * prompt as INVISIBLE. The second time, a touch at (30, 40), near the card placed at (10, 20),
 * leaves it visible. A touch at (790, 590), far from the card, runs the cancel listener and hides
 * it. calls keeps the handler order across both showings.
 */
package com.norletor.board.commonui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewModalPromptViewTest {
    private final List<String> calls = new ArrayList<>();

    @Test
    public void yesRunsHandlerAndTouchBesideCardCancels() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NewModalPromptView prompt = new NewModalPromptView(activity);
        ModalPromptModel model = new ModalPromptModel.Builder().setX(10).setY(20)
                .setDialogInfoRes(android.R.string.dialog_alert_title)
                .setOkButtonText(android.R.string.ok)
                .setYesHandler(v -> calls.add("yes"))
                .setNoButtonText(android.R.string.cancel)
                .setCancelListener(() -> calls.add("cancel"))
                .build();

        prompt.showPrompt(model);
        layout(prompt);
        assertEquals(View.GONE, prompt.findViewById(R.id.prompt_button_neutral).getVisibility());
        prompt.findViewById(R.id.prompt_button_ok).performClick();
        assertEquals(List.of("yes"), calls);
        assertEquals(View.INVISIBLE, prompt.getVisibility());

        prompt.showPrompt(model);
        layout(prompt);
        touch(prompt, 30, 40);
        assertEquals(View.VISIBLE, prompt.getVisibility());
        touch(prompt, 790, 590);
        assertEquals(List.of("yes", "cancel"), calls);
        assertEquals(View.INVISIBLE, prompt.getVisibility());
    }

    private static void layout(View view) {
        // EXACTLY specs fix the size at 800x600, so the card position and the touch points share
        // one frame.
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 800, 600);
    }

    private static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, so the prompt must react to the down alone. recycle hands the
        // event back to the pool after dispatch.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        view.dispatchTouchEvent(down);
        down.recycle();
    }
}
