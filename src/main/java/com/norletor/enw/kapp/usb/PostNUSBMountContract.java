/*
 * Mount contract for Android N and later. It finds removable volumes through StorageManager and
 * reports each one under /storage/ plus its UUID, keyed by the description the user sees. Mount
 * changes arrive as the standard platform media broadcasts, whose volume extra identifies the
 * drive.
 */
package com.norletor.enw.kapp.usb;

import android.content.Context;
import android.content.Intent;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PostNUSBMountContract implements USBMountContract {

    private static final String STORAGE_MOUNT_PATH_PREFIX = "/storage/";
    private Context context;

    public PostNUSBMountContract(Context context) {
        this.context = context;
    }

    @Override
    public Map<String, File> getMountPoints() {
        Map<String, File> mountPoints = new LinkedHashMap<>();

        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if (storageManager != null) {
        for (StorageVolume storageVolume : storageManager.getStorageVolumes()) {
            if (storageVolume.isRemovable()) {
                // Volumes with the same description overwrite each other, and the LinkedHashMap
                // keeps the order in which the system lists them.
                mountPoints.put(storageVolume.getDescription(context), new File(STORAGE_MOUNT_PATH_PREFIX + storageVolume.getUuid()));
            }
        }
        }
        return mountPoints;
    }

    @Override
    public List<String> getDataSchemesForBroadcasts() {
        // Media mount broadcasts carry a file URI, and an IntentFilter with only actions would not
        // match intents that have data.
        return Collections.singletonList("file");
    }

    @Override
    public boolean mountedPathIsAncestor(Intent intent, String path) {
        // The volume is read from the broadcast's extra, so only the drive that changed state is
        // checked.
        StorageVolume storageVolume = intent.getParcelableExtra(StorageVolume.EXTRA_STORAGE_VOLUME);
        return new UsbHelper().isAncestor(new File(STORAGE_MOUNT_PATH_PREFIX + storageVolume.getUuid()), new File(path));
    }

    @Override
    public String getMediaMountedBroadcast() {
        return Intent.ACTION_MEDIA_MOUNTED;
    }

    @Override
    public String getMediaUnmountedBroadcast() {
        return Intent.ACTION_MEDIA_UNMOUNTED;
    }

    @Override
    public boolean mountOntoSamePath() {
        return false;
    }
}
