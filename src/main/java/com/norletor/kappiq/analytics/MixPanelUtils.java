package com.norletor.kappiq.analytics;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * The {@code MixPanelUtils} class provides a list of common functionalities convenient for logging
 * events and capturing interesting statistics.
 */
public final class MixPanelUtils {

    /**
     * Returns the number of whole days between two dates.
     *
     * @param earliestDate earliest date.
     * @param laterDate later date.
     * @return number of days, or 0 if either date is {@code null}.
     */
    public static int daysBetween(Date earliestDate, Date laterDate) {
        // A null date on either side yields 0, so 0 cannot tell "same day" apart from "no date".
        if (earliestDate != null && laterDate != null) {
            // toDays truncates toward zero, so 47 hours gives 1 and a laterDate before
            // earliestDate gives a negative count.
            return (int) TimeUnit.MILLISECONDS.toDays(laterDate.getTime() - earliestDate.getTime());
        }
        return 0;
    }
}
