/*
 * Hides where a platform mounts removable USB storage and which broadcasts announce mounting and
 * unmounting, so the receivers and helpers work on any platform.
 */
package com.norletor.enw.kapp.usb;

import android.content.Intent;

import java.io.File;
import java.util.List;
import java.util.Map;

public interface USBMountContract {

    Map<String, File> getMountPoints();
    List<String> getDataSchemesForBroadcasts();
    boolean mountedPathIsAncestor(Intent intent, String path);

    String getMediaMountedBroadcast();
    String getMediaUnmountedBroadcast();

    boolean mountOntoSamePath();
}
