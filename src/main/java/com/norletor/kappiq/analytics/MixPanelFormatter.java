package com.norletor.kappiq.analytics;

import com.norletor.commonframework.ModuleType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats values for analytics properties.
 */
public final class MixPanelFormatter {

    private MixPanelFormatter() {
    }

    /**
     * The module type's name, e.g. "Education"; "Unknown" when there is none.
     */
    public static String formatModuleType(ModuleType moduleType) {
        return (moduleType != null ? moduleType : ModuleType.Unknown).name();
    }

    /**
     * The date as ISO 8601 UTC time without zone, e.g. "2024-03-05T14:07:00".
     */
    public static String formatDateTime(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
