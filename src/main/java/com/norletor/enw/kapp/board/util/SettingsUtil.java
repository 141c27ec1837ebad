package com.norletor.enw.kapp.board.util;

import android.graphics.RectF;
import android.util.Log;

import com.norletor.enw.whiteboardlite.settings.IApplySettings;

public class SettingsUtil {
    private static final String TAG = "WBLMessageListener";

    private final IApplySettings settings;

    /**
     * Create a SettingsUtil for the provided IApplySettings.
     *
     * @param settings The settings to use.
     */
    public SettingsUtil(IApplySettings settings) {
        this.settings = settings;
    }

    /**
     * Applies the canvas pan limit
     *
     * @param area The pan area to set.
     */
    public void applyCanvasPanLimit(RectF area) {
        // A null settings interface makes this a logged no-op. The area itself must not be null.
        if (settings == null) {
            Log.d(TAG, "Cannot apply pan limit as settings interface is null.");
            return;
        }

        Log.d(TAG, "Applying pan limit: " + area);
        // left and top become the pan minimums, and right and bottom become the maximums.
        settings.applySetting("PAN_MINIMUM_X", area.left);
        settings.applySetting("PAN_MINIMUM_Y", area.top);
        settings.applySetting("PAN_MAXIMUM_X", area.right);
        settings.applySetting("PAN_MAXIMUM_Y", area.bottom);
    }
}
