package com.norletor.commonframework;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

/**
 * This class gives access to those system properties which are stored in a persistence storage
 */
public final class SMARTPersistenceStorage {
    private static final String TAG = "SMARTPersistenceStorage";

    /**
     * Never reassigned. The constructor does not check for null, while create only passes a
     * non-null service.
     */
    private final ISMARTPersistenceStorageService mService;

    /**
     * Constructor wrapping the persistence storage service implementation.
     *
     * @param service The persistence storage service implementation
     */
    public SMARTPersistenceStorage(ISMARTPersistenceStorageService service) {
        mService = service;
    }

    /**
     * Returns module type which is set on this module
     */
    public ModuleType getModuleType() {
        try {
            return mService.getModuleType();
        } catch (RemoteException e) {
            Log.e(TAG, "Failed get module type: ", e);
            return ModuleType.Unknown;
        }
    }

    /**
     * Returns desired system update channel
     */
    public int getSystemUpdateChannelId() {
        try {
            return mService.getSystemUpdateChannelId();
        } catch (RemoteException e) {
            Log.e(TAG, "Failed get system update channel: ", e);
            // -1 is what a failed remote call returns.
            return -1;
        }
    }

    /**
     * Sets desired system update channel
     */
    public boolean setSystemUpdateChannelId(int channelId) {
        try {
            return mService.setSystemUpdateChannelId(channelId);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed change system update channel: ", e);
            // false covers both a refusal by the service and a failed call; only the log tells
            // them apart.
            return false;
        }
    }

    /**
     * Returns true when IQ software is disabled
     */
    public boolean isIqDisabled() {
        try {
            return mService.isIqDisabled();
        } catch (RemoteException e) {
            Log.e(TAG, "Failed get IQ mode: ", e);
            // A failed call reads as not disabled, which matches the enabled default the device
            // getters use.
            return false;
        }
    }

    /**
     * Returns true if usb mass storage is enabled
     */
    public boolean isUsbMassStorageEnabled() {
        try {
            return mService.isUsbMassStorageEnabled();
        } catch (RemoteException e) {
            Log.e(TAG, "Failed get USB Mass storage state: ", e);
            // A failed call is reported as enabled, as in the Bluetooth, WiFi, Ethernet and mic
            // array getters, so a lost connection never reads as the feature being switched off.
            return true;
        }
    }

    /**
     * Returns true if bluetooth radio is enabled in persistent storage.
     */
    public boolean isBluetoothRadioEnabled() {
        try {
            return mService.isBluetoothRadioEnabled();
        } catch (RemoteException e) {
            Log.e(TAG, "Failed get Bluetooth state: ", e);
            return true;
        }
    }

    /**
     * Returns true if WiFi radio is enabled in persistance storage.
     */
    public boolean isWifiRadioEnabled() {
        try {
            return mService.isWifiRadioEnabled();
        } catch (RemoteException e) {
            Log.e(TAG, "Failed get WiFi state: ", e);
            return true;
        }
    }

    /**
     * Returns true if ethernet is enabled in persistance storage.
     */
    public boolean isEthernetEnabled() {
        try {
            return mService.isEthernetEnabled();
        } catch (RemoteException e) {
            Log.e(TAG, "Failed get Ethernet state: ", e);
            return true;
        }
    }

    /**
     * Returns true if mic array is enabled in persistance storage.
     */
    public boolean isMicArrayEnabled() {
        try {
            return mService.isMicArrayEnabled();
        } catch (RemoteException e) {
            Log.e(TAG, "Failed get MicArray state: ", e);
            return true;
        }
    }

    /**
     * Creates instance of the class on demand instead of calling constructor directly
     *
     * @param context The application context
     * @return Instance of the class or null if the persistence storage service is not available
     */
    public static SMARTPersistenceStorage create(Context context) {
        // getSystemService returns the binder registered under this name. asInterface maps a null
        // binder to null, so an absent service makes create return null instead of throwing.
        final ISMARTPersistenceStorageService service = ISMARTPersistenceStorageService.Stub.asInterface(
                (IBinder) context.getSystemService("SMARTPersistenceStorageService"));
        if (service != null) {
            return new SMARTPersistenceStorage(service);
        }
        return null;
    }

    /**
     * Static method for getting module type which is called instead of creating an object
     * and after that calling getModuleType. This is just convenience method. In case of
     * errors (service not available, connection failures) the returned module type will be
     * Unknown instead of throwing exception
     *
     * @param context The application context
     * @return The module type which is set on this module
     */
    public static ModuleType getModuleType(Context context) {
        final SMARTPersistenceStorage persistenceStorage = create(context);
        // A missing service and a failed remote call both end in ModuleType.Unknown, so callers
        // cannot tell the two apart.
        return (persistenceStorage != null) ? persistenceStorage.getModuleType() : ModuleType.Unknown;
    }
}
