/*
 * Checks that the QR text view turns every logo marker, small or large, into an image.
 */
package com.norletor.kappiq.ui.approachexperience;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.style.ImageSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ApproachTextViewTest {

    @Test
    public void everyLogoMarkerOfBothSizesShowsTheLogo() {
        ApproachQRTextView view = new ApproachQRTextView(RuntimeEnvironment.getApplication());
        view.setText("[kapp small icon] scan, [kapp small icon] or [kapp icon] then [kapp icon]");
        Spanned text = (Spanned) view.getText();
        int[] starts = Arrays.stream(text.getSpans(0, text.length(), ImageSpan.class))
                .mapToInt(text::getSpanStart).sorted().toArray();
        // The starts are offsets in the text as written: a 17-character small marker plus " scan,
        // " gives 24, so each image sits on its marker.
        assertEquals("[0, 24, 45, 62]", Arrays.toString(starts));
    }
}
