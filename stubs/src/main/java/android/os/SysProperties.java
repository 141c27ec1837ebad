package android.os;

/**
 * Stand-in for the board's system-property helper; it hands every call on to the platform's
 * hidden android.os.SystemProperties.
 */
public final class SysProperties {
    private static final String TAG = "SysProperties";

    private SysProperties() {
    }

    public static String getString(String key, String def) {
        return SystemProperties.get(key, def);
    }

    public static boolean getBoolean(String key, boolean def) {
        return SystemProperties.getBoolean(key, def);
    }

    public static boolean setBoolean(String key, boolean value) {
        try {
            SystemProperties.set(key, value ? "true" : "false");
            return true;
        } catch (RuntimeException e) {
            android.util.Log.e(TAG, "Failed to set " + key, e);
            return false;
        }
    }
}
