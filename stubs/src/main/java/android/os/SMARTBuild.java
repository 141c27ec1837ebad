package android.os;

import com.norletor.commonframework.ModelType;

/**
 * Stand-in for the board's build information, which only the board's own platform build has.
 * It describes a plain non-scaler board with an unknown packed build version.
 */
public final class SMARTBuild {
    public static final ModelType MODEL = ModelType.AM40;

    public static final String BUILD_VERSION = Build.DISPLAY;

    /** -1 means the packed build version is unknown. */
    public static final int PACKED_BUILD_VERSION = -1;

    private SMARTBuild() {
    }

    public static boolean isRoute56() {
        return false;
    }

    public static boolean isPhantomTrain() {
        return false;
    }
}
