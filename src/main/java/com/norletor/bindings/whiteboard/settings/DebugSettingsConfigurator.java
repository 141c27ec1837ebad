/*
 * Maps the "Enable verbose logging" advanced setting onto the INCLUDE_ADDITIONAL_DEBUG_TRACING
 * engine flag, and also enables DebugLogger when that setting is on.
 */
package com.norletor.bindings.whiteboard.settings;

import com.norletor.bindings.whiteboard.DebugLogger;
import com.norletor.bindings.magicmarker.utils.iQAdvancedSettingsProvider;

public class DebugSettingsConfigurator
{
    iQAdvancedSettingsProvider _advancedSettingsProvider;

    //The advanced settings field key controlling the enabling of verbose logging via iQ Advanced Settings
    private static final String ENABLE_VERBOSE_LOGGING_KEY = "Enable verbose logging";

    public DebugSettingsConfigurator(iQAdvancedSettingsProvider advancedSettingsProvider)
    {
        this._advancedSettingsProvider = advancedSettingsProvider;
    }

    public void configure(IApplySettings applySettings)
    {
        // A missing setting reads as false, and the boolean is sent as 1 or 0 through the int
        // overload.
        final int verboseLoggingEnabled = _advancedSettingsProvider.getBooleanSetting(ENABLE_VERBOSE_LOGGING_KEY, false) ? 1 : 0;
        applySettings.applySetting(IApplySettings.INCLUDE_ADDITIONAL_DEBUG_TRACING, verboseLoggingEnabled);
        if(verboseLoggingEnabled == 1)
        {
            // The flag is sent in both states, but this method only ever switches DebugLogger on
            // and never off.
            DebugLogger.enable(true);
        }
    }
}
