/*
 * Defines service-name string constants plus four static helpers that call Context's per-user
 * start-service, bind-service, start-activity and send-broadcast methods by reflection. Each
 * helper looks up the method on Context.class with its exact parameter types, makes it accessible,
 * and invokes it on the passed context, so the call reaches whichever subclass implements it. Any
 * exception from the lookup or the invocation is caught and logged, and the helper returns null or
 * false instead of throwing. No state is kept between calls, so the lookup is repeated on every
 * call.
 */
package android.content;

import android.os.UserHandle;
import android.util.Log;

import java.lang.reflect.Method;

public abstract class SMARTContext
{
    private static final String TAG = "SMARTContext";

    /**
     * Plain string keys; nothing in this class reads them, so their meaning comes from the code
     * that compares against the same text.
     */
    public static final String INPUT_METHOD_INFO_SERVICE = "input_method_info";

    public static final String SMART_CHANNEL_PICKER_SERVICE = "SMARTChannelPickerService";
    public static final String SMART_POWER_SERVICE = "SMARTPowerService";
    public static final String SMART_HDMI_SERVICE = "SMARTHDMIService";
    public static final String SMART_MCU_SERVICE = "SMARTMCUService";
    public static final String SMART_NETWORK_SERVICE = "SMARTNetworkService";
    public static final String SMART_SETTINGS_SERVICE = "SMARTSettingsService";
    public static final String SMART_BOARD_SERVICE = "SMARTBoardService";
    public static final String SMART_TOOL_SERVICE = "SMARTToolService";
    public static final String SMART_FIRMWARE_UPDATE_SERVICE = "SMARTFirmwareUpdateService";
    public static final String SMART_INPUT_RECEIVER = "SMARTInputReceiver";
    public static final String SMART_DIAGNOSTICS_SERVICE = "SMARTDiagnosticsService";
    public static final String SMART_MIRACAST_SERVICE = "SMARTMiracastService";
    public static final String SMART_FILE_TRANSFER_SERVICE = "SMARTFileTransferService";
    public static final String SMART_INPUT_SWITCHER_SERVICE = "SMARTInputSwitcherService";
    public static final String SMART_VIDEO_SWITCHER_SERVICE = "SMARTVideoSwitcherService";
    public static final String SMART_SETTINGS_BSQ_SERVICE = "SMARTSettingsBSqService";
    public static final String SMART_IO_CONTROL_BSQ_SERVICE = "SMARTIOControlBSqService";
    public static final String SMART_VOLUMESETTINGS_SERVICE = "SMARTVolumeSettingsService";
    public static final String SMART_DAEMONDEBUG_SERVICE = "SMARTDaemonDebugService";
    public static final String SMART_LOG_CAPTURE_SERVICE = "SMARTLogCaptureService";
    public static final String SMART_MCU_DAEMON_EXTENSION = "SMARTMCUDaemonExtension";
    public static final String SMART_INPUTFILTER_SERVICE = "SMARTInputFilter";
    public static final String SMART_AMX0_UPDATE_SERVICE = "SMARTAMX0UpdateService";

    public static final String IFP_SOCKET_SERVICE = "IFPSocketService";
    public static final String SMART_PEN_SERVICE = "SMARTPenService";

    public static final String SMART_CONNECTED_LAPTOP_SERVICE = "SMARTConnectedLaptopService";
    public static final String SMART_PERSISTENCE_STORAGE_SERVICE = "SMARTPersistenceStorageService";
    public static final String SMART_ACTIVITY_MANAGER = "SMARTActivityManager";
    public static final String SMART_PERSONALIZATION_SERVICE = "SMARTPersonalizationService";

    // The *AsUser methods below are hidden on Context, so they are called through reflection.

    public static ComponentName startServiceAsUser(Context context, Intent service, UserHandle user)
    {
        // Null is returned both on failure and when the invoked method itself returns null, so
        // callers cannot tell the two apart.
        ComponentName componentName = null;
        try
        {
            // getDeclaredMethod searches only Context's own declarations and needs the exact
            // parameter types. A missing or differently typed method throws NoSuchMethodException,
            // which the catch below turns into a null result.
            Method method = Context.class.getDeclaredMethod("startServiceAsUser", Intent.class,
                    UserHandle.class);
            // Lifts Java access checks, so invoke succeeds even if the declaration is not public;
            // without it invoke could throw IllegalAccessException.
            method.setAccessible(true);
            // Invoking an instance method through reflection still dispatches to the runtime
            // class's override, so the concrete Context implementation does the work.
            componentName = (ComponentName) method.invoke(context, service, user);
        }
        catch(Exception e)
        {
            // Exceptions thrown inside the invoked method arrive wrapped in
            // InvocationTargetException and are caught here too. So is the NullPointerException
            // that a null context causes.
            Log.e(TAG, "Exception has occurred!", e);
        }
        return componentName;
    }

    /**
     * Returns false if the lookup or the invocation throws, and otherwise the boolean returned by
     * the invoked method.
     */
    public static boolean bindServiceAsUser(Context context, Intent service,
            ServiceConnection conn, int flags, UserHandle user)
    {
        try
        {
            // The flags parameter is matched as int.class; Integer.class would not find the
            // method.
            Method method = Context.class.getDeclaredMethod("bindServiceAsUser", Intent.class,
                    ServiceConnection.class, int.class, UserHandle.class);
            method.setAccessible(true);
            // Boolean.TRUE.equals yields false for a null or non-Boolean result instead of
            // throwing on unboxing.
            return Boolean.TRUE.equals(method.invoke(context, service, conn, flags, user));
        }
        catch(Exception e)
        {
            Log.e(TAG, "Exception has occurred!", e);
            return false;
        }
    }

    /**
     * Returns true whenever the invocation completes and discards whatever the invoked method
     * returns, so true only means no exception reached this helper.
     */
    public static boolean startActivityAsUser(Context context, Intent intent, UserHandle user)
    {
        try
        {
            Method method = Context.class.getDeclaredMethod("startActivityAsUser", Intent.class,
                    UserHandle.class);
            method.setAccessible(true);
            method.invoke(context, intent, user);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception has occurred!", e);
            return false;
        }
        return true;
    }

    /**
     * Follows the same pattern as startActivityAsUser. receiverPermission is passed through
     * unchanged, so a null is forwarded as null.
     */
    public static boolean sendBroadcastAsUser(Context context, Intent intent, UserHandle user, String receiverPermission)
    {
        try
        {
            Method method = Context.class.getDeclaredMethod("sendBroadcastAsUser", Intent.class,
                    UserHandle.class, String.class);
            method.setAccessible(true);
            method.invoke(context, intent, user, receiverPermission);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception has occurred!", e);
            return false;
        }
        return true;
    }
}
