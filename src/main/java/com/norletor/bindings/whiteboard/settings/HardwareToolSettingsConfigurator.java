/*
 * Decides whether hardware pen pressure support and calligraphic export of pressure ink are
 * switched on. The constructor reads touchscreen capabilities from Hardware once and stores them
 * in fields. configure later combines the pens.pressure capability with the "Enable Pressure
 * Sensitive Pen" advanced setting and with a beta feature flag, and sends each result as 1 or 0
 * through IApplySettings. Each lookup sits in its own try block, so a failure is logged and leaves
 * the other results intact.
 */
package com.norletor.bindings.whiteboard.settings;

import android.content.Context;
import android.util.Log;

import com.norletor.commonframework.beta.BetaFeatureHelper;
import com.norletor.commonframework.hardware.Hardware;
import com.norletor.bindings.magicmarker.utils.iQAdvancedSettingsProvider;

public class HardwareToolSettingsConfigurator
{
    // Application context used to query beta features
    Context _appContext;

    // Touchscreen hardware values
    String _touchscreenImpl = "unknown";
    /**
     * These defaults stand when a Hardware lookup throws, so an unreadable pressure capability
     * counts as unsupported and configure forces pressure support off.
     */
    boolean _touchscreenPensPressure = false;
    boolean _touchscreenPensActive = false;

    /** The iQ Advanced Settings provider object */
    iQAdvancedSettingsProvider _advancedSettingsProvider;

    /** The advanced settings field indicating whether ink pressure may be used */
    private static final String ASP_ENABLE_PRESSURE_SENSITIVE_PEN_FIELD = "Enable Pressure Sensitive Pen";

    /**
     * Hardware is queried only here. configure reuses the cached fields, so a capability that
     * changes after construction is not seen.
     */
    public HardwareToolSettingsConfigurator(Context appContext, iQAdvancedSettingsProvider advancedSettingsProvider)
    {
        _appContext = appContext;
        _advancedSettingsProvider = advancedSettingsProvider;

        // Read the relevant hardware values which are dependent on whether the devices supports the feature
        readTouchscreenHardwareValues();
    }

    public void configure(IApplySettings applySettings)
    {
        // Pen pressure is only enabled if the hardware supports it and it is enabled in the Advanced Settings
        try
        {
            // The setting is read before the hardware check so that both branches can log it. If
            // this read or an applySetting call throws, the catch skips
            // ENABLE_HW_PEN_PRESSURE_SUPPORT, and nothing is sent for that key.
            boolean pressureSupportEnabled = _advancedSettingsProvider.getBooleanSetting(ASP_ENABLE_PRESSURE_SENSITIVE_PEN_FIELD, false);
            // The value 1 is sent only when the hardware reports pressure and the setting is true;
            // every other combination sends 0.
            if (_touchscreenPensPressure)
            {
                applySettings.applySetting(IApplySettings.ENABLE_HW_PEN_PRESSURE_SUPPORT, pressureSupportEnabled ? 1 : 0);
                Log.d("Whiteboard", String.format("iQ Advanced Settings '%s': %b", ASP_ENABLE_PRESSURE_SENSITIVE_PEN_FIELD, pressureSupportEnabled));
            }
            else
            {
                applySettings.applySetting(IApplySettings.ENABLE_HW_PEN_PRESSURE_SUPPORT, 0);
                Log.d("Whiteboard", String.format("iQ Advanced Settings '%s': %b, but hardware pen pressure is not supported, disabling it", ASP_ENABLE_PRESSURE_SENSITIVE_PEN_FIELD, pressureSupportEnabled));
            }
        }
        catch(Exception e)
        {
            Log.d("Whiteboard", String.format("Unable to obtain iQ Advanced Settings '%s': %s", ASP_ENABLE_PRESSURE_SENSITIVE_PEN_FIELD, e.getMessage()));
        }

        try
        {
            // This is evaluated independently of pen pressure support, so the export flag is sent
            // even when pressure is forced off.
            boolean useCalligraphicBrushForPenPressureDemo = BetaFeatureHelper.isFeatureEnabled(_appContext, "cwb_export_pressure_ink_as_calligraphic_ink");
            applySettings.applySetting(IApplySettings.EXPORT_PRESSURE_INK_AS_CALLIGRAPHIC_INK, useCalligraphicBrushForPenPressureDemo ? 1 : 0);
            Log.d("Whiteboard", String.format("iQ Beta feature 'cwb_export_pressure_ink_as_calligraphic_ink': %b", useCalligraphicBrushForPenPressureDemo));
        }
        catch(Exception e)
        {
            Log.d("Whiteboard", String.format("Unable to obtain iQ Beta feature flags: %s", e.getMessage()));
        }
    }

    // Read the values from Hardware which are dependent on whether the devices support certain features
    private void readTouchscreenHardwareValues()
    {
        // Three separate try blocks keep one missing Hardware key from blocking the others, and a
        // failed read leaves its field at the initializer value.
        try
        {
            _touchscreenImpl = Hardware.stringValue("touchscreen.$impl");
            Log.d("Whiteboard", String.format("Hardware Values: touchscreen.$impl: %s", _touchscreenImpl));
        }
        catch (Exception e)
        {
            Log.e("Whiteboard", String.format("Unable to obtain 'touchscreen.$impl' Hardware value: %s", e.getMessage()));
        }

        try
        {
            _touchscreenPensPressure = Hardware.boolValue("touchscreen.pens.pressure");
            Log.d("Whiteboard", String.format("Hardware Values: touchscreen.pens.pressure: %b", _touchscreenPensPressure));
        }
        catch (Exception e)
        {
            Log.e("Whiteboard", String.format("Unable to obtain 'touchscreen.pens.pressure' Hardware value: %s", e.getMessage()));
        }

        try
        {
            _touchscreenPensActive = Hardware.boolValue("touchscreen.pens.active");
            Log.d("Whiteboard", String.format("Hardware Values: touchscreen.pens.active: %b", _touchscreenPensActive));
        }
        catch (Exception e)
        {
            Log.e("Whiteboard", String.format("Unable to obtain 'touchscreen.pens.active' Hardware value: %s", e.getMessage()));
        }
    }
}
