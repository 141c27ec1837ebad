/*
 * Replaces the group column's value with a label computed from each row's ModifiedDate, so rows
 * sort into date buckets. The label is either a month name or a recency bucket such as today or
 * last week. Every other column passes straight through to the wrapped cursor. Labels are measured
 * against a "now" fixed at construction, and the grouping type can be changed at any time between
 * reads.
 */
package com.norletor.sharedlobby.db;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.util.Log;

import com.norletor.sharedlobby.GroupingType;
import com.norletor.sharedlobby.R;
import com.norletor.sharedlobby.util.TimeGroupingUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Расширение {@link GroupingCursorWrapper}, которое сгруппирует сессии на основе даты в ModifiedDate
 * по месяцам или по давности
 */
public class DateBasedGroupingCursorWrapper extends GroupingCursorWrapper {
    
    // Logging utilities
    private static final String TAG = DateBasedGroupingCursorWrapper.class.getSimpleName();
    /**
     * Every recency and year comparison uses this fixed moment rather than the live clock, so
     * labels stay stable for the cursor's lifetime.
     */
    private final Date nowDate; // Allows overriding the current date.
    
    
    private GroupingType groupingType;
    private SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM");
    /**
     * Read only in the constructor, so changing it afterwards does not move sourceDateIndex.
     */
    String sourceDateName = "ModifiedDate";
    private final int sourceDateIndex;
    
    public DateBasedGroupingCursorWrapper(Context context, Date nowDate, Cursor cursor) {
        super(context, cursor);
        this.nowDate = nowDate;
        sourceDateIndex = super.getColumnIndex(sourceDateName);
    }

    public DateBasedGroupingCursorWrapper(Context context, Cursor cursor) {
        this(context, new Date(), cursor);
    }

    public void setGroupingType(GroupingType groupingType) {
        this.groupingType = groupingType;
    }

    @Override
    public String getString(int columnIndex) {
        String ret;
        if (columnIndex == this.groupColumnIndex) {
            
            // A NULL date gives a null group label rather than a bucket.
            Long dateVal = super.isNull(sourceDateIndex) ? null : super.getLong(sourceDateIndex);
            if(dateVal == null) {
                Log.d(TAG, "No date specified for group.  Returning null.");
                return null;
            }

            ret = getDateAsCategoryString(dateVal);  
            
            Date then = new Date(dateVal);
            Log.d(TAG, "Categorizing date: now: " + new Date() + ", then: " + then + " --> " + ret);

        } else {
            ret = super.getString(columnIndex);
        }

        return ret;
    }


    private String getDateAsCategoryString(long dateNumber) {
        String ret;
        // Only MONTHLY selects month labels. Any other value, including an unset null type, falls
        // back to recency buckets.
        if(GroupingType.MONTHLY == groupingType) {
            ret = getMonthlyGroup(dateNumber);
        }
        else {
            ret = getRecentGroup(dateNumber);
        }
        return ret;
    }
    
    private String getRecentGroup(long dateNumber) {
        String ret;
        
        int days = TimeGroupingUtils.daysAgo(nowDate, new Date(dateNumber));
        // Weeks use integer division. For example, 5 days gives 0 ("this week"), 9 days gives 1
        // ("last week") and 20 days gives 2. From 21 days on, the month checks decide.
        int weeks = days / 7;
        
        // Order matters: day 0 and day 1 are caught before the week tests, which would otherwise
        // label them "this week".
        if (days == 0) {
            ret = context.getResources().getString(R.string.date_header_today);
        } else if (days == 1) {
            ret = context.getResources().getString(R.string.date_header_yesterday);
        } else if (weeks == 0) {
            ret = context.getResources().getString(R.string.date_header_this_week);
        } else if (weeks == 1) {
            ret = context.getResources().getString(R.string.date_header_last_week);
        } else if (weeks == 2) {
            ret = context.getResources().getString(R.string.date_header_2_weeks);
        } else if (TimeGroupingUtils.isItemCreatedMonthsAgo(nowDate, new Date(dateNumber), 1)) {
            ret = context.getResources().getString(R.string.date_header_this_month);
        } else if (TimeGroupingUtils.isItemCreatedMonthsAgo(nowDate, new Date(dateNumber), 2)) {
            ret = context.getResources().getString(R.string.date_header_last_month);
        } else {
            ret = context.getResources().getString(R.string.date_header_older);
        }
        return ret;
    }

    private String getMonthlyGroup(long dateNumber) {
        String ret;
        // Calendar uses the default time zone, so the month index reflects local time.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(dateNumber);
        
        Resources res=context.getResources();
        String []months=res.getStringArray(R.array.months);
        
        int month = c.get(Calendar.MONTH);
        
        // Calendar.MONTH is 0-based, so the months array must list at least twelve names starting
        // with January.
        String monthString = months[month];
        // Dates this year show the month alone. Dates matched by isYearAgo also show the year.
        // Anything else is grouped as older.
        if (TimeGroupingUtils.isThisYear(nowDate, new Date(dateNumber))) {
            ret = monthString;
        }
        else if (TimeGroupingUtils.isYearAgo(nowDate, new Date(dateNumber))) {
            ret = res.getString(R.string.month_x_year_y, monthString, c.get(Calendar.YEAR));
        }
        else {
            ret = context.getResources().getString(R.string.date_header_older);
        }
        return ret;
    }
}
