/*
 * Static checks that identify the board from the device name and API level, or from a platform
 * model query.
 */
package com.norletor.enw.kapp.utils;

import android.os.Build;
import android.os.SMARTBuild;

public class BoardSettings {

    private static final String AM40 = "AM40";
    private static final String AM30 = "AM30";

    /**
     * Each device check also requires an API range, so an AM30 name on N or later matches neither
     * method.
     */
    public static boolean isAM30() {
        return AM30.equalsIgnoreCase(Build.DEVICE) && Build.VERSION.SDK_INT < Build.VERSION_CODES.N;
    }

    public static boolean isAM40() {
        return AM40.equalsIgnoreCase(Build.DEVICE) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean isMooseBoard() {
        return SMARTBuild.MODEL.isPlatform995();
    }

}
