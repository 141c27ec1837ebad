/*
 * Reports whether IQ is off by negating SMARTPersistenceSettings.isIqEnabled for the given
 * context.
 */
package com.norletor.commonframework;

import android.content.Context;

public abstract class CommonFrameworkUtils {
    public static boolean isNoIqEnabled(Context context) {
        return !new SMARTPersistenceSettings(context).isIqEnabled();
    }
}
