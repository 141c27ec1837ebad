/*
 * Shows the loading view while attached USB mass storage devices wait to be mounted. It counts
 * attach events for mass storage devices and hides the view when detaches bring the count back to
 * zero. USBMountStateChangedReceiver also hides the view when a mount broadcast arrives.
 */
package com.norletor.enw.kapp.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.View;

import com.norletor.enw.kapp.MainActivity;

import java.util.Objects;

public class USBMountingReceiver extends BroadcastReceiver {

    private MainActivity mainActivity;
    /**
     * Attached mass storage devices not yet matched by a detach; it never goes below zero.
     */
    private int countDevicesForMounting = 0;

    private USBMountingReceiver(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public static USBMountingReceiver register(MainActivity mainActivity) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        USBMountingReceiver mountingReceiver = new USBMountingReceiver(mainActivity);
        mainActivity.registerReceiver(mountingReceiver, intentFilter);
        return mountingReceiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        // Devices that are not mass storage, such as keyboards, are ignored.
        if (mainActivity.getUsbHelper().isMassStorage(usbDevice)) {
            if (Objects.equals(intent.getAction(), UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                ++countDevicesForMounting;
                mainActivity.getLoadingView().setVisibility(View.VISIBLE);
            } else {
                // A detach with nothing counted, such as a device attached before registration,
                // leaves the count at 0 and still hides the view.
                if (countDevicesForMounting > 0) {
                    --countDevicesForMounting;
                }
                if(countDevicesForMounting == 0) {
                    mainActivity.getLoadingView().setVisibility(View.GONE);
                }
            }
        }
    }
}
