/*
 * Listens for the mount contract's mounted and unmounted broadcasts and updates the activity's USB
 * state. That state covers whether a drive is connected, whether a PDF export must be cancelled
 * and whether to offer the view-files notification. Receivers are created only through register,
 * which builds the intent filter from the activity's contract. The caller keeps the returned
 * instance for unregistering.
 */
package com.norletor.enw.kapp.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.view.View;

import com.norletor.enw.kapp.MainActivity;
import com.norletor.enw.kapp.utils.BoardSettings;

import java.io.File;
import java.util.Objects;

public class USBMountStateChangedReceiver extends BroadcastReceiver {

    private MainActivity mainActivity;

    private USBMountStateChangedReceiver(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public static USBMountStateChangedReceiver register(MainActivity mainActivity) {
        IntentFilter intentFilter = new IntentFilter();
        USBMountContract contract = mainActivity.getUsbMountContract();
        // Data schemes must match the data the contract's broadcasts carry, or the filter drops
        // them.
        for (String data : contract.getDataSchemesForBroadcasts()) {
            intentFilter.addDataScheme(data);
        }
        intentFilter.addAction(contract.getMediaMountedBroadcast());
        intentFilter.addAction(contract.getMediaUnmountedBroadcast());
        USBMountStateChangedReceiver usbMountStateChangedReceiver = new USBMountStateChangedReceiver(mainActivity);
        mainActivity.registerReceiver(usbMountStateChangedReceiver, intentFilter);
        return usbMountStateChangedReceiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // True only for the mounted action; the unmounted action passes false.
        changeUsbSourceVisibility(true, Objects.equals(intent.getAction(), mainActivity.getUsbMountContract().getMediaMountedBroadcast()));
    }

    /**
     * Reports whether any mount point of the contract is backed by a volume in MEDIA_MOUNTED
     * state. Paths with no known volume are skipped.
     */
    private boolean checkUsbMounted() {
        for (File file : mainActivity.getUsbMountContract().getMountPoints().values()) {
            StorageVolume storageVolume;
            StorageManager storageManager = mainActivity.getSystemService(StorageManager.class);
            if (storageManager == null) {
                storageVolume = null;
            }else{
                storageVolume = (storageManager).getStorageVolume(file);
            }
            if (storageVolume != null) {
                if (Objects.equals(storageVolume.getState(), Environment.MEDIA_MOUNTED)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * On API 24 and later the connected state is read from the volumes themselves, so unplugging
     * one drive while another stays mounted keeps show true. Older builds trust the broadcast
     * action instead. With usbBroadcast false only the connected flag is updated.
     */
    public void changeUsbSourceVisibility(boolean usbBroadcast, boolean showToUser) {
        // Clean up after unplugging USB
        // Cancelling PDF file export if it was started
        boolean show = Build.VERSION.SDK_INT >= 24 ? checkUsbMounted() : showToUser;
        if (usbBroadcast) {
            // On mount the user-interaction flag is cleared so the view-files notification can
            // appear for the new drive, and the loading view shown on attach is hidden. AM30
            // builds also cancel any running export.
            if(showToUser){
                if (BoardSettings.isAM30()) {
                    mainActivity.cancelPDFExport();
                }
                mainActivity.setUserInteractedWithViewFilesNotif(false);
                mainActivity.getLoadingView().setVisibility(View.GONE);
            } else if(!show){
                mainActivity.cancelPDFExport();
            }
            // The view-files notification needs a mounted drive with at least one supported file,
            // which means walking the drive's folders.
            showUSBNotification(show && mainActivity.getUsbHelper().removableStorageHasSupportedFiles(mainActivity.getUsbMountContract()));
        }
        mainActivity.setUSBConnected(show);
    }

    private void showUSBNotification(boolean show) {
        // Even with files present the notification stays hidden once the user has interacted with
        // it or while a PDF export runs. Showing it also hides the plug-in prompt.
        if (show && !mainActivity.getUserInteractedWithViewFilesNotif() && !mainActivity.getLobbyManager().getPDFExporting()) {
            mainActivity.getPlugUsbInNotification().setVisibility(View.GONE);
            mainActivity.getViewFilesNotification().setVisibility(View.VISIBLE);
        } else {
            mainActivity.getViewFilesNotification().setVisibility(View.GONE);
        }
    }
}
