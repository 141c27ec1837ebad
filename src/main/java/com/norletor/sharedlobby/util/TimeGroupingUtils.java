/*
 * Calendar comparisons for grouping items by their age relative to a reference date. Each method
 * converts its dates with getCalendar, which uses the default time zone and locale, then shifts or
 * compares fields. Results therefore depend on the device's time zone.
 */
package com.norletor.sharedlobby.util;

import java.util.Calendar;
import java.util.Date;

import static java.util.Calendar.DAY_OF_MONTH;
import static java.util.Calendar.DAY_OF_YEAR;
import static java.util.Calendar.HOUR_OF_DAY;
import static java.util.Calendar.MILLISECOND;
import static java.util.Calendar.MINUTE;
import static java.util.Calendar.MONTH;
import static java.util.Calendar.SECOND;
import static java.util.Calendar.YEAR;

public final class TimeGroupingUtils {

    public static boolean isYearAgo(final Date date,
                                    final Date checkAgainst) {
        final Calendar checkAgainstCal = getCalendar(checkAgainst);
        final Calendar itemCal = getCalendar(date);

        // Moves the item to midnight on the first of its month, then one year earlier. The result
        // is true when checkAgainst falls after that point.
        itemCal.set(DAY_OF_MONTH, 1);
        setMidnight(itemCal);

        itemCal.add(YEAR, -1);
        return itemCal.before(checkAgainstCal);
    }

    private static Calendar getCalendar(final Date date) {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }

    public static boolean isThisYear(final Date item,
                                     final Date now) {
        final Calendar itemCal = getCalendar(item);
        final Calendar nowCal = getCalendar(now);
        return itemCal.get(YEAR) == nowCal.get(YEAR);
    }

    public static int daysAgo(final Date item,
                              final Date now) {

        final Calendar itemCal = getCalendar(item);
        final Calendar nowCal = getCalendar(now);
        int daysAgo;

        if (itemCal.get(YEAR) == nowCal.get(YEAR)) {
            // In the same year, the result is the distance between the two day-of-year numbers, in
            // either direction.
            daysAgo = Math.abs(itemCal.get(DAY_OF_YEAR) - nowCal.get(DAY_OF_YEAR));
        } else {
            daysAgo = 0;
            int dayOfYear = itemCal.get(DAY_OF_YEAR);
            // For an item in a later year, adds the length of each year from now's year up to the
            // year before the item, then corrects by both day numbers. Example in a 365-day year:
            // now at day 365 and item at day 2 of the next year gives 365 - 365 + 2 = 2.
            while (itemCal.get(YEAR) > nowCal.get(YEAR)) {
                itemCal.add(YEAR, -1);
                daysAgo += itemCal.getActualMaximum(DAY_OF_YEAR);
            }
            daysAgo -= nowCal.get(DAY_OF_YEAR);
            daysAgo += dayOfYear;
        }
        return daysAgo;
    }

    public static boolean isItemCreatedMonthsAgo(final Date date,
                                                 final Date checkAgainst,
                                                 final int numOfMonths) {
        final Calendar checkAgainstCal = getCalendar(checkAgainst);
        final Calendar itemCal = getCalendar(date);

        // True when checkAgainst is after midnight of the day following the point numOfMonths
        // before the item.
        itemCal.add(MONTH, -numOfMonths);
        itemCal.add(DAY_OF_MONTH, 1);
        setMidnight(itemCal);

        return itemCal.before(checkAgainstCal);
    }

    private static void setMidnight(final Calendar calendar) {
        calendar.set(HOUR_OF_DAY, 0);
        calendar.set(SECOND, 0);
        calendar.set(MINUTE, 0);
        calendar.set(MILLISECOND, 0);
    }
}
