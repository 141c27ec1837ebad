/*
 * Holds an immutable set of optional hardware settings: a pin, six tri-state flags and a use mode,
 * where null means the setting is unset. Instances come either from Builder.build(), which throws
 * on a bad pin or use mode, or from a Parcel through CREATOR, which turns a bad pin into null
 * instead. writeToParcel and the Parcel constructor must handle the fields in exactly the same
 * order. toString renders only the set fields as name=value pairs joined by '&'.
 */
package com.norletor.commonframework.recovery;

import android.os.Parcel;
import android.os.Parcelable;

import com.norletor.commonframework.ModuleType;

public final class HardwareConfig implements Parcelable {

    private static final String PIN_PARAM = "pin";
    private static final String USE_MODE_PARAM = "useMode";
    private static final String USB_MASS_STORAGE_PARAM = "usbMassStorage";
    private static final String BLUETOOTH_RADIO_PARAM = "bluetoothRadio";
    private static final String WIFI_RADIO_PARAM = "wifiRadio";
    private static final String ETHERNET_PARAM = "ethernet";
    private static final String MIC_ARRAY_PARAM = "micArray";
    private static final String FORCE_NO_IQ_PARAM = "forceNoIq";

    private static final char PARAMS_DELIM = '&';
    private static final char NAME_VALUE_DELIM = '=';

    /**
     * Byte codes for one nullable Boolean in a parcel. writeNullableBoolean writes 2 for null.
     */
    private static final byte BOOL_FALSE = 0;
    private static final byte BOOL_TRUE  = 1;
    private static final byte BOOL_NULL  = 2;

    /**
     * verifyPin rejects pins longer than this, as well as empty pins.
     */
    private static final int MAX_PIN_LENGTH = 32;

    public final String pin;
    public final Boolean usbMassStorage;
    public final Boolean bluetoothRadio;
    public final Boolean wifiRadio;
    public final Boolean ethernet;
    public final Boolean micArray;
    public final Boolean forceNoIq;
    public final ModuleType useMode;

    private HardwareConfig(Builder builder) {
        // A null pin passes verifyPin, so it is allowed here. An empty pin, an over-long pin or a
        // pin with a forbidden character throws.
        if (!verifyPin(builder.pin)) {
            throw new IllegalArgumentException("Invalid pin value: " + builder.pin);
        }
        pin = builder.pin;
        usbMassStorage = builder.usbMassStorage;
        bluetoothRadio = builder.bluetoothRadio;
        wifiRadio = builder.wifiRadio;
        ethernet = builder.ethernet;
        micArray = builder.micArray;
        forceNoIq = builder.forceNoIq;
        // Null is accepted. Any mode other than Enterprise or Education throws.
        if (builder.useMode != null && builder.useMode != ModuleType.Enterprise
                && builder.useMode != ModuleType.Education) {
            throw new IllegalArgumentException("Invalid use mode value: " + builder.useMode);
        }
        useMode = builder.useMode;
    }

    private HardwareConfig(Parcel source) {
        String tempPin = source.readString();
        // Unlike the Builder path, an invalid pin read from a parcel is silently stored as null
        // rather than throwing.
        pin = verifyPin(tempPin) ? tempPin : null;
        usbMassStorage = readNullableBoolean(source);
        bluetoothRadio = readNullableBoolean(source);
        wifiRadio = readNullableBoolean(source);
        ethernet = readNullableBoolean(source);
        micArray = readNullableBoolean(source);
        forceNoIq = readNullableBoolean(source);
        // A presence byte comes before the optional useMode parcelable. Reading it out of order
        // would misread every later value.
        if (readBoolean(source)) {
            useMode = source.readParcelable(ModuleType.class.getClassLoader());
        } else {
            useMode = null;
        }
    }

    public static class Builder {
        public String pin;
        public Boolean usbMassStorage;
        public Boolean bluetoothRadio;
        public Boolean wifiRadio;
        public Boolean ethernet;
        public Boolean micArray;
        public Boolean forceNoIq;
        public ModuleType useMode;

        public HardwareConfig build() {
            return new HardwareConfig(this);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This field order must match the Parcel constructor exactly. Each nullable flag takes one
        // byte: 0, 1 or 2.
        dest.writeString(pin);
        writeNullableBoolean(dest, usbMassStorage);
        writeNullableBoolean(dest, bluetoothRadio);
        writeNullableBoolean(dest, wifiRadio);
        writeNullableBoolean(dest, ethernet);
        writeNullableBoolean(dest, micArray);
        writeNullableBoolean(dest, forceNoIq);
        if (useMode != null) {
            writeBoolean(dest, true);
            dest.writeParcelable(useMode, flags);
        } else {
            writeBoolean(dest, false);
        }
    }

    /**
     * True only when all eight fields are null. An empty-string pin cannot occur, because
     * verifyPin rejects it.
     */
    public boolean isEmpty() {
        return pin == null && usbMassStorage == null && bluetoothRadio == null &&
                wifiRadio == null && ethernet == null && micArray == null &&
                forceNoIq == null && useMode == null;
    }

    @Override
    public String toString() {
        // Example: pin "1234", wifiRadio true and useMode Education give
        // "pin=1234&wifiRadio=1&useMode=0". Null fields add nothing, so an empty config yields "".
        StringBuilder sb = new StringBuilder();

        addParameter(sb, PIN_PARAM, pin);
        addParameter(sb, USB_MASS_STORAGE_PARAM, usbMassStorage);
        addParameter(sb, BLUETOOTH_RADIO_PARAM, bluetoothRadio);
        addParameter(sb, WIFI_RADIO_PARAM, wifiRadio);
        addParameter(sb, ETHERNET_PARAM, ethernet);
        addParameter(sb, MIC_ARRAY_PARAM, micArray);
        addParameter(sb, FORCE_NO_IQ_PARAM, forceNoIq);
        addParameter(sb, USE_MODE_PARAM, useMode);

        return sb.toString();
    }

    private static boolean readBoolean(Parcel source) {
        // Any nonzero byte counts as true, including the null code 2.
        return source.readByte() != BOOL_FALSE;
    }

    private static Boolean readNullableBoolean(Parcel source) {
        byte value = source.readByte();
        switch (value) {
            case BOOL_FALSE:
                return false;
            case BOOL_TRUE:
                return true;
            case BOOL_NULL:
            // Unexpected byte values are read as null, the same as BOOL_NULL.
            default:
                return null;
        }
    }

    private static void writeBoolean(Parcel dest, boolean value) {
        dest.writeByte(value ? BOOL_TRUE: BOOL_FALSE);
    }

    private static void writeNullableBoolean(Parcel dest, Boolean value) {
        if (value != null) {
            writeBoolean(dest, value);
        } else {
            dest.writeByte(BOOL_NULL);
        }
    }

    private static void addParameter(StringBuilder sb, String name, String value) {
        if (value != null) {
            addParameterName(sb, name);
            sb.append(value);
        }
    }

    private static void addParameter(StringBuilder sb, String name, Boolean value) {
        if (value != null) {
            addParameterName(sb, name);
            // 0 or 1
            sb.append(value ? 1 : 0);
        }
    }

    private static void addParameter(StringBuilder sb, String name, ModuleType value) {
        if (value != null) {
            addParameterName(sb, name);
            // Enterprise is written as 1, any other mode as 0
            sb.append(value == ModuleType.Enterprise ? 1 : 0);
        }
    }

    private static void addParameterName(StringBuilder sb, String name) {
        // The delimiter goes only before the second and later pairs, so the result never starts
        // with '&'.
        if (sb.length() != 0) {
            sb.append(PARAMS_DELIM);
        }
        sb.append(name);
        sb.append(NAME_VALUE_DELIM);
    }

    /**
     * Null means unset and is valid. Otherwise the pin must be 1 to 32 characters. It must contain
     * none of '&', '=', CR, LF or NUL, and no character at 0x7F or above, because any of these
     * could break the name=value&name=value output of toString.
     */
    private static boolean verifyPin(String pin) {
        if (pin == null) {
            return true;
        }
        if (pin.isEmpty() || pin.length() > MAX_PIN_LENGTH) {
            return false;
        }
        for (char c : pin.toCharArray()) {
            // Check for invalid characters
            if (c == PARAMS_DELIM || c == NAME_VALUE_DELIM ||
                    c == '\r' || c == '\n' ||
                    // Check of non-printing ASCII
                    c <= '\0' || c >= '\u007f') {
                return false;
            }
        }
        return true;
    }

    /**
     * Rebuilds instances through the Parcel constructor, which reads fields in writeToParcel's
     * order.
     */
    public static final Creator<HardwareConfig> CREATOR = new Creator<HardwareConfig>() {

        @Override
        public HardwareConfig createFromParcel(Parcel source) {
            return new HardwareConfig(source);
        }

        @Override
        public HardwareConfig[] newArray(int size) {
            return new HardwareConfig[size];
        }

    };
}
