/*
 * Mount contract for builds older than Android N. USB storage always appears at one fixed path,
 * and custom broadcast actions announce it instead of the platform media ones. No data schemes are
 * needed for those broadcasts.
 */
package com.norletor.enw.kapp.usb;

import android.content.Intent;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AM30USBMountContract implements USBMountContract {

    @Override
    public Map<String, File> getMountPoints() {
        return Collections.singletonMap("Usb drive", new File("/storage/udisk"));
    }

    @Override
    public List<String> getDataSchemesForBroadcasts() {
        return Collections.emptyList();
    }

    @Override
    public boolean mountedPathIsAncestor(Intent intent, String path) {
        // The intent is ignored because every drive mounts at the same path.
        return new UsbHelper().isAncestor(new File("/storage/udisk"), new File(path));
    }

    @Override
    public String getMediaMountedBroadcast() {
        return "USB_DRIVE_INSERTED_BROADCAST";
    }

    @Override
    public String getMediaUnmountedBroadcast() {
        return "USB_DRIVE_UNPLUGGED_BROADCAST";
    }

    @Override
    public boolean mountOntoSamePath() {
        return true;
    }
}
