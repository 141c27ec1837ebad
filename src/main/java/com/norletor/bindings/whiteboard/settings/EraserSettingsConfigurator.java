/*
 * Derives polygonal eraser thresholds from the integer panel diagonal in the ro.sys.panel.size
 * system property, with tuned 86 inch values as the reference. Two values scale by 86 over the
 * panel size, and the passing threshold comes from three size brackets. Nothing is sent unless
 * SMARTBuild.isRoute56() is true and the property parses as an integer.
 */
package com.norletor.bindings.whiteboard.settings;

import android.os.SMARTBuild;
import android.os.SysProperties;
import android.util.Log;

public class EraserSettingsConfigurator
{
    // Minimum half diagonal of the polygonal eraser on an 86 inch panel
    static final float SBID_8086S_POLYGONAL_ERASER_MIN_HALF_DIAGONAL = 62.0f;

    // Parameters for bar eraser blocking
    static final float SBID_8086S_POLYGONAL_ERASER_BLOCKING_DISTANCE_PASSING_THRESHOLD = 13.0f;
    static final float SBID_8075S_POLYGONAL_ERASER_BLOCKING_DISTANCE_PASSING_THRESHOLD = 16.6f;
    static final float SBID_8065S_POLYGONAL_ERASER_BLOCKING_DISTANCE_PASSING_THRESHOLD = 20.08f;
    static final float SBID_8086S_POLYGONAL_ERASER_BLOCKING_DISTANCE_UPPER_THRESHOLD = 5.0f;

    public static void configure(IApplySettings applySettings)
    {
        if(!SMARTBuild.isRoute56())
        {
            return;
        }

        // The "Unknown" default cannot parse, so an absent property logs an error and returns
        // before any setting is sent.
        final String panelSizeString = SysProperties.getString("ro.sys.panel.size", "Unknown");
        int panelSizeValue = 0;
        try
        {
            panelSizeValue = Integer.parseInt(panelSizeString);
        }
        catch (NumberFormatException e)
        {
            Log.e("Whiteboard", String.format("Unable to obtain panel size from PANEL_SIZE string: %s", panelSizeString));
            return;
        }

        // Scale the 86 inch panel values to the actual panel size
        final float panelScaleFactor = 1.0f / (panelSizeValue / 86.0f);
        // The factor above is 86 / panel size. For example, 86/75 ≈ 1.147, which gives 62 × 1.147
        // ≈ 71.09 on a 75 inch panel.
        final float multiTouchScaledMinHalfDiagonal = SBID_8086S_POLYGONAL_ERASER_MIN_HALF_DIAGONAL * panelScaleFactor;
        applySettings.applySetting(IApplySettings.POLYGONAL_ERASER_MINIMUM_HALF_DIAGONAL_IN_SCREEN_COORDINATE, multiTouchScaledMinHalfDiagonal);

        // Bar eraser blocking distance passing threshold.
        float panelDependentBlockingDistancePassingThreshold = SBID_8086S_POLYGONAL_ERASER_BLOCKING_DISTANCE_PASSING_THRESHOLD;
        // Panels up to 65 take 20.08, panels from 66 to 85 take 16.6, and panels of 86 or larger
        // keep 13.0.
        if(panelSizeValue <= 65)
        {
            panelDependentBlockingDistancePassingThreshold = SBID_8065S_POLYGONAL_ERASER_BLOCKING_DISTANCE_PASSING_THRESHOLD;
        }
        else if(panelSizeValue < 86 && panelSizeValue > 65)
        {
            panelDependentBlockingDistancePassingThreshold = SBID_8075S_POLYGONAL_ERASER_BLOCKING_DISTANCE_PASSING_THRESHOLD;
        }

        applySettings.applySetting(IApplySettings.POLYGONAL_ERASER_BLOCKING_DISTANCE_PASSING_THRESHOLD, panelDependentBlockingDistancePassingThreshold);
        // This threshold scales continuously instead of by bracket, e.g. 5.0 × 86/65 ≈ 6.62 on a
        // 65 inch panel.
        applySettings.applySetting(IApplySettings.POLYGONAL_ERASER_BLOCKING_DISTANCE_UPPER_THRESHOLD, panelScaleFactor * SBID_8086S_POLYGONAL_ERASER_BLOCKING_DISTANCE_UPPER_THRESHOLD);
    }
}
