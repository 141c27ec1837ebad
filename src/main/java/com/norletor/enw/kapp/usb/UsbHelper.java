/*
 * Stateless file and device checks for USB storage, driven by a USBMountContract. It walks a
 * drive's folder tree for supported files and tests whether a path lies under a mount point. It
 * also recognises mass storage devices and picks the mount contract by API level.
 */
package com.norletor.enw.kapp.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.os.Build;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class UsbHelper {
    public boolean removableStorageHasSupportedFiles(USBMountContract mountContract) {
        List<File> filter = getSupportedFilesFromUSB(mountContract);
        return !filter.isEmpty();
    }

    /**
     * Walks up the parent chain and compares abstract pathnames with File.equals, without
     * resolving symlinks or "..". /storage/udisk/a/b.pdf reaches /storage/udisk in two steps and
     * returns true, and reaching the null parent of the root returns false.
     */
    public boolean isAncestor(File maybeAnAncestor, File file) {
        if (file == null) {
            return false;
        }
        if (file.equals(maybeAnAncestor)) {
            return true;
        }
        return isAncestor(maybeAnAncestor, file.getParentFile());
    }

    public boolean isUsbFile(File file, USBMountContract mountContract) {
        for (File mountPoint : mountContract.getMountPoints().values()) {
            if (isAncestor(mountPoint, file)) {
                return true;
            }
        }
        return false;
    }

    public List<File> getSupportedFilesFromUSB(USBMountContract mountContract) {
        Map<String, File> mountPoints = mountContract.getMountPoints();
        // With no mount points there is nothing to walk.
        if (mountPoints.isEmpty()) return Collections.emptyList();

        // Folders whose names start with a dot are not descended into.
        final FileFilter showDirOnly = pathName -> !pathName.getName().startsWith(".") && pathName.isDirectory();
        final FileFilter filter = new SupportedFilesFilter();
        List<File> files = new ArrayList<>();

        // The list works as a breadth-first queue. Subfolders are appended while the index moves
        // forward, so the loop ends once no new folders are added.
        List<File> documents = new ArrayList<>(mountPoints.values());
        for (int i = 0; i < documents.size(); ++i) {
            File curDir = documents.get(i);
            if (!curDir.exists()) continue;

            // listFiles returns null when a folder cannot be read, and the walk skips it instead
            // of failing.
            File[] childrenDirs = curDir.listFiles(showDirOnly);
            if (childrenDirs != null) {
                documents.addAll(Arrays.asList(childrenDirs));
            }
            File[] children = curDir.listFiles(filter);
            if (children == null) {
                continue;
            }
            files.addAll(Arrays.asList(children));
        }
        return files;
    }

    public boolean isMassStorage(UsbDevice usbDevice) {
        // A device counts if its class is mass storage, or if its class is per-interface and any
        // interface is mass storage. Every other class is rejected.
        if (usbDevice.getDeviceClass() == UsbConstants.USB_CLASS_MASS_STORAGE) {
            return true;
        }

        if (usbDevice.getDeviceClass() != UsbConstants.USB_CLASS_PER_INTERFACE) {
            return false;
        }

        for (int i = 0; i < usbDevice.getInterfaceCount(); ++i) {
            if (usbDevice.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE) {
                return true;
            }
        }
        return false;
    }

    public USBMountContract getMountContract(Context context) {
        // Android N (API 24) and newer use StorageManager volumes, and older builds assume the
        // fixed drive path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return new PostNUSBMountContract(context);
        }
        return new AM30USBMountContract();
    }
}
