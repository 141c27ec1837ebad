/*
 * Reads and writes feature switches, each gated by a capability flag from SMARTPersistenceStorage.
 * For each feature, the is...Configurable check must pass before the stored value is read or
 * changed; otherwise reads return false and writes return false without storing anything. When no
 * storage object is available, every feature counts as configurable. The IQ mode is stored in
 * Settings.System, and the other features use persisted system properties with a default of true.
 */
package com.norletor.commonframework;

import android.content.Context;
import android.net.Uri;
import android.os.SysProperties;
import android.provider.Settings;

public final class SMARTPersistenceSettings {
    /**
     * Key in Settings.System; getIqModeUri exposes its URI so callers can observe changes.
     */
    private static final String SETTING_SMART_IQ_MODE = "smart_iq_mode";
    private final Context mContext;
    private final SMARTPersistenceStorage mPersistenceStorage;

    public SMARTPersistenceSettings(Context context) {
        // Builds the default storage from the context; the two-argument constructor accepts
        // another storage object, including null.
        this(context, SMARTPersistenceStorage.create(context));
    }

    public SMARTPersistenceSettings(Context context, SMARTPersistenceStorage persistenceStorage) {
        // Only the application context is kept, so this object does not hold on to a shorter-lived
        // context passed in.
        this.mContext = context.getApplicationContext();
        this.mPersistenceStorage = persistenceStorage;
    }

    public boolean isIqConfigurable() {
        // IQ is the one capability read in inverted form: it is configurable unless storage
        // reports IQ as disabled.
        return this.mPersistenceStorage == null || !this.mPersistenceStorage.isIqDisabled();
    }

    public boolean isIqEnabled() {
        // A missing setting reads as 1, so IQ counts as enabled by default whenever it is
        // configurable.
        return isIqConfigurable() && Settings.System.getInt(this.mContext.getContentResolver(), SETTING_SMART_IQ_MODE, 1) != 0;
    }

    public boolean setIqEnabled(boolean enabled) {
        if (isIqConfigurable()) {
            // Returns true once the value is written, without checking the result of putInt.
            Settings.System.putInt(this.mContext.getContentResolver(), SETTING_SMART_IQ_MODE, enabled ? 1 : 0);
            return true;
        }
        return false;
    }

    public boolean isUsbMassStorageConfigurable() {
        return this.mPersistenceStorage == null || this.mPersistenceStorage.isUsbMassStorageEnabled();
    }

    public boolean isUsbMassStorageEnabled() {
        if (isUsbMassStorageConfigurable()) {
            // Passes true as the default for this property, the same default used for every
            // property read below.
            return SysProperties.getBoolean("persist.cfg.usb_storage", true);
        }
        return false;
    }

    public boolean setUsbMassStorageEnabled(boolean enabled) {
        if (isUsbMassStorageConfigurable()) {
            // Unlike setIqEnabled, this returns the result of the property write itself.
            return SysProperties.setBoolean("persist.cfg.usb_storage", enabled);
        }
        return false;
    }

    public boolean isEthernetConfigurable() {
        return this.mPersistenceStorage == null || this.mPersistenceStorage.isEthernetEnabled();
    }

    public boolean isEthernetEnabled() {
        if (isEthernetConfigurable()) {
            return SysProperties.getBoolean("persist.cfg.ethernet", true);
        }
        return false;
    }

    public boolean setEthernetEnabled(boolean enabled) {
        if (isEthernetConfigurable()) {
            return SysProperties.setBoolean("persist.cfg.ethernet", enabled);
        }
        return false;
    }

    public boolean isBluetoothRadioConfigurable() {
        return this.mPersistenceStorage == null || this.mPersistenceStorage.isBluetoothRadioEnabled();
    }

    public boolean isBluetoothRadioEnabled() {
        if (isBluetoothRadioConfigurable()) {
            return SysProperties.getBoolean("persist.cfg.bt_radio", true);
        }
        return false;
    }

    public boolean setBluetoothRadioEnabled(boolean enabled) {
        if (isBluetoothRadioConfigurable()) {
            return SysProperties.setBoolean("persist.cfg.bt_radio", enabled);
        }
        return false;
    }

    public boolean isWifiRadioConfigurable() {
        return this.mPersistenceStorage == null || this.mPersistenceStorage.isWifiRadioEnabled();
    }

    public boolean isWifiRadioEnabled() {
        if (isWifiRadioConfigurable()) {
            return SysProperties.getBoolean("persist.cfg.wifi_radio", true);
        }
        return false;
    }

    public boolean setWifiRadioEnabled(boolean enabled) {
        if (isWifiRadioConfigurable()) {
            return SysProperties.setBoolean("persist.cfg.wifi_radio", enabled);
        }
        return false;
    }

    public boolean isMicArrayConfigurable() {
        return this.mPersistenceStorage == null || this.mPersistenceStorage.isMicArrayEnabled();
    }

    public boolean isMicArrayEnabled() {
        if (isMicArrayConfigurable()) {
            return SysProperties.getBoolean("persist.cfg.mic_array", true);
        }
        return false;
    }

    public boolean setMicArrayEnabled(boolean enabled) {
        if (isMicArrayConfigurable()) {
            return SysProperties.setBoolean("persist.cfg.mic_array", enabled);
        }
        return false;
    }

    /**
     * Static, so it can be used for registering a content observer without building an instance or
     * touching storage.
     */
    public static Uri getIqModeUri() {
        return Settings.System.getUriFor(SETTING_SMART_IQ_MODE);
    }
}
