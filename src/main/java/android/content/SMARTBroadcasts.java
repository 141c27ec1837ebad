/*
 * Builds two sets of broadcast action strings, one protected and one relaxed, once when the class
 * is first initialized, choosing their contents by the device model in SMARTBuild.MODEL, and
 * answers membership queries and read-only views on them. The static block hands the model to
 * initBroadcasts, whose switch calls one protected builder and one relaxed builder. Those builders
 * chain downward: AM50 goes through AM40, the three iQ models go through the iQx811 builders, and
 * every chain ends in the common lists. Adding an action that is already present only logs a
 * warning. After both sets are filled, any action found in both is logged.
 */
package android.content;

import android.os.SMARTBuild;
import android.util.Log;

import com.norletor.commonframework.ModelType;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Has only static members; being abstract blocks direct instantiation, so everything is reached
 * through the class itself.
 */
public abstract class SMARTBroadcasts
{
    private static final String TAG = "SMARTBroadcasts";
    /**
     * A compile-time true, so every builder writes its Log.i trace line each time it runs.
     */
    private static final boolean DEBUG = true;

    /**
     * Filled only during static initialization and only read afterwards. It is a HashSet, so
     * isRelaxedBroadcast lookups take constant expected time.
     */
    private static final Set<String> sRelaxedBroadcasts = new HashSet<>();

    /**
     * Same lifecycle as the relaxed set; any overlap with it is logged by verifyBroadcastIntersect
     * but left in place.
     */
    private static final Set<String> sProtectedBroadcasts = new HashSet<>();

    /**
     * Static initializers run in textual order, so this block runs after the two set fields above
     * are created. Moving it above those declarations would make every add call hit a null set and
     * fail class initialization. A null SMARTBuild.MODEL would make the enum switch throw
     * NullPointerException here, which also fails initialization.
     */
    static
    {
        initBroadcasts(SMARTBuild.MODEL);
    }

    /**
     * True only for actions added for the current model. Null or unknown strings give false,
     * because HashSet.contains does not throw on null and every added entry is a string literal.
     */
    public static boolean isRelaxedBroadcast(String action)
    {
        return sRelaxedBroadcasts.contains(action);
    }

    /**
     * Returns an unmodifiable view, so callers can read the set, but any add or remove through it
     * throws UnsupportedOperationException.
     */
    public static Set<String> getRelaxedBroadcasts()
    {
        return Collections.unmodifiableSet(sRelaxedBroadcasts);
    }

    /**
     * Same rule as isRelaxedBroadcast but checked against the protected set. An action can be true
     * here and in isRelaxedBroadcast at once if the model's builders list it in both.
     */
    public static boolean isProtectedBroadcast(String action)
    {
        return sProtectedBroadcasts.contains(action);
    }

    /**
     * Read-only view of the protected set, with the same write restriction as
     * getRelaxedBroadcasts.
     */
    public static Set<String> getProtectedBroadcasts()
    {
        return Collections.unmodifiableSet(sProtectedBroadcasts);
    }

    /**
     * Each case fills the protected set before the relaxed one; this order does not change the
     * final sets, since the two sets are filled independently. Example: iQH811 yields the common
     * protected list plus the iQx811 extras, and a relaxed set holding the common relaxed action
     * plus the one added in addCasperRelaxedBroadcasts.
     */
    private static void initBroadcasts(ModelType modelType)
    {
        switch (modelType)
        {
            case AM40:
                addAM40ProtectedBroadcasts();
                addAM40RelaxedBroadcasts();
                break;
            case AM50:
                addAM50ProtectedBroadcasts();
                addAM50RelaxedBroadcasts();
                break;
            case iQH811:
                addCasperProtectedBroadcasts();
                addCasperRelaxedBroadcasts();
                break;
            case iQV811:
                addDragonProtectedBroadcasts();
                addDragonRelaxedBroadcasts();
                break;
            case iQM995:
                addMooseProtectedBroadcasts();
                addMooseRelaxedBroadcasts();
                break;
            // Any other model value leaves both sets empty, so every isRelaxedBroadcast and
            // isProtectedBroadcast query returns false. Class initialization still completes after
            // the warning.
            default:
                Log.w(TAG, "Unhandled model type: " + modelType);
                break;
        }
        // Runs after the switch, so it sees the finished sets for whichever branch ran, including
        // the empty sets of the default case.
        verifyBroadcastIntersect();
    }

    private static void addRelaxedBroadcast(String action)
    {

        // Set.add returns false when the string is already present, so a duplicate leaves the set
        // unchanged and is only logged, never thrown.
        if (!sRelaxedBroadcasts.add(action))
        {
            Log.w(TAG, "Duplicate relaxed broadcast: " + action);
        }
    }

    private static void makeRelaxedBroadcast(String action)
    {
        removeProtectedBroadcast(action);
        addRelaxedBroadcast(action);
    }

    private static void addProtectedBroadcast(String action)
    {
        // Same duplicate handling as addRelaxedBroadcast: the first insertion stands and a repeat
        // only logs a warning. Listing an action in both a base builder and a derived builder
        // therefore does not stop initialization.
        if (!sProtectedBroadcasts.add(action))
        {
            Log.w(TAG, "Duplicate protected broadcast: " + action);
        }
    }

    private static void removeProtectedBroadcast(String action)
    {
        if (!sProtectedBroadcasts.remove(action))
        {
            Log.w(TAG, "Can't remove protected broadcast: " + action);
        }
    }

    // Logs every action that ended up both protected and relaxed.
    private static void verifyBroadcastIntersect()
    {
        // Copies the relaxed set first, because retainAll mutates the set it is called on; calling
        // it on sRelaxedBroadcasts directly would delete relaxed entries.
        Set<String> intersect = new HashSet<>(sRelaxedBroadcasts);
        // Keeps only the actions present in both sets. Example: relaxed {A, B} and protected {B,
        // C} leave {B}, so the count logged below is 1 and B is logged once.
        intersect.retainAll(sProtectedBroadcasts);

        if (!intersect.isEmpty())
        {
            Log.w(TAG, "Found protected and relaxed broadcasts: count = " + intersect.size());
            for (String action : intersect)
            {
                Log.w(TAG, "Broadcast is protected and relaxed: " + action);
            }
        }
    }

    /**
     * Base relaxed list that every relaxed chain reaches: AM40 directly, AM50 through AM40, and
     * the three iQ models through addiQx811RelaxedBroadcasts.
     */
    private static void addCommonRelaxedBroadcasts()
    {
        if (DEBUG)
        {
            Log.i(TAG, "addCommonRelaxedBroadcasts");
        }
        addRelaxedBroadcast("com.norletor.smartink.WANTINK");
    }

    /**
     * Base protected list that every protected chain reaches. A string added here applies to all
     * five handled models, so an action for one model only belongs in that model's builder
     * instead.
     */
    private static void addCommonProtectedBroadcasts()
    {
        if (DEBUG)
        {
            Log.i(TAG, "addCommonProtectedBroadcasts");
        }

        addProtectedBroadcast("com.android.server.smartfirmwareupdater.UPDATE_PROCEED");
        addProtectedBroadcast("com.android.server.smartfirmwareupdater.UPDATE_COMPLETED");
        addProtectedBroadcast("com.android.server.smartfirmwareupdater.POWER_STATE_ON");
        addProtectedBroadcast("com.android.server.smartinputreceiver.LAST_ACTION_TIME");
        addProtectedBroadcast("com.android.server.smartnetwork.BSQ_ETH_CABLE_CONNECTED");
        addProtectedBroadcast("com.android.server.smartnetwork.BSQ_ETH_CABLE_DISCONNECTED");
        addProtectedBroadcast("com.android.systemui.channels.view.CLEAN_UP_ACTION");
        addProtectedBroadcast("com.android.systemui.notification.SEND_SOFT_KEYBOARD_STATE");
        addProtectedBroadcast("com.android.systemui.notification.SOFT_KEYBOARD");
        addProtectedBroadcast("com.norletor.commonsettings.ACTION_OPEN_PROGRESS_DIALOG");
        addProtectedBroadcast("com.norletor.cleanup.chromium.STORE_BOOKMARKS");
        addProtectedBroadcast("com.norletor.cleanup.chromium.REMOVE_USER_DATA");
        addProtectedBroadcast("com.norletor.credentials.INSTALL_CERTIFICATE");
        addProtectedBroadcast("com.norletor.intent.action.KBS_PAIRING_URL_CHANGED");
        addProtectedBroadcast("com.norletor.intent.apply_1day_update");
        addProtectedBroadcast("com.norletor.intent.CHECK_FOR_1_DAY_UPDATE");
        addProtectedBroadcast("com.norletor.intent.wifi_update");
        addProtectedBroadcast("com.norletor.intent.HIDE_SMARTINK");
        addProtectedBroadcast("com.norletor.kapp.updater.APP_STARTED");
        addProtectedBroadcast("com.norletor.kappsystemupdater.ACTION_NEED_RESTART");
        addProtectedBroadcast("com.norletor.kappsystemupdater.BETA_FEATURES_UPDATED");
        addProtectedBroadcast("com.norletor.kappsystemupdater.AUTO_UPDATE_DOWNLOAD_TRIGGER");
        addProtectedBroadcast("com.norletor.kappsystemupdater.AUTO_UPDATE_INSTALL_TRIGGER");
        addProtectedBroadcast("com.norletor.kappsystemupdater.download_complete");
        addProtectedBroadcast("com.norletor.kappsystemupdater.download_failed");
        addProtectedBroadcast("com.norletor.kappsystemupdater.ui.apply_update_request");
        addProtectedBroadcast("com.norletor.kappsystemupdater.ui.cancel_update_request");
        addProtectedBroadcast("com.norletor.kappsystemupdater.ui.cancel_restart_request");
        addProtectedBroadcast("com.norletor.kappsystemupdater.ui.hide_update_interface");
        addProtectedBroadcast("com.norletor.kappsystemupdater.ui.hide_restart_interface");
        addProtectedBroadcast("com.norletor.kappiq.ui.approachexperience.receivers.CLEAN_AND_PUSH_TO_THE_LIB");
        addProtectedBroadcast("com.norletor.kappiq.ui.cleunupui.CLEANUP");
        addProtectedBroadcast("com.norletor.lib.logcaptureservice.LOGS_SENT");
        addProtectedBroadcast("com.norletor.lib.logcaptureservice.SPLUNK_FINISHED");
        addProtectedBroadcast("com.norletor.lib.logcaptureservice.SPLUNK_SERVER_ERROR");
        addProtectedBroadcast("com.norletor.openwebview");
        addProtectedBroadcast("com.norletor.utilitysettingsprovider.LOG_CAPTURE");
        addProtectedBroadcast("com.norletor.utilitysettingsprovider.LOGS_STATE_CHANGED");
        addProtectedBroadcast("com.norletor.enw.kapp.board.service.PEN_OR_ERASER_DOWN");
        addProtectedBroadcast("com.norletor.tool.pen.DOWN");
        addProtectedBroadcast("com.norletor.tool.pen.UP");
        addProtectedBroadcast("com.norletor.tool.pen.ALL_DOWN");
        addProtectedBroadcast("com.norletor.tool.tool.DOWN");
        addProtectedBroadcast("com.norletor.tool.tool.UP");
        addProtectedBroadcast("com.norletor.tool.tool.ALL_DOWN");
        addProtectedBroadcast("com.norletor.intent.USER_ACTION");
        addProtectedBroadcast("norletor.action.common_settings_ui.start_lockdown");
        addProtectedBroadcast("norletor.action.common_settings_ui.update_headers");
        addProtectedBroadcast("norletor.action.common_settings.unmount_usb");
        addProtectedBroadcast("norletor.action.common_settings.unmount_usb_result");
        addProtectedBroadcast("norletor.intent.action.BEFORE_AOSP_UPDATE");
        addProtectedBroadcast("norletor.intent.action.CLEAN_DOWNLOADS");
        addProtectedBroadcast("norletor.intent.action.UPDATE_STATUS");
        addProtectedBroadcast("norletor.intent.action.REMOTE_IP_CHANGED");
        addProtectedBroadcast("norletor.intent.action.SCALER_VERSION_CHANGED");
        addProtectedBroadcast("com.norletor.intent.INSTALL_UPDATE_COMPLETED");
        addProtectedBroadcast("com.norletor.intent.INSTALL_UPDATE_FAILED");

        addProtectedBroadcast("com.android.systemui.channels.INTENT_RUN_INPUT");
        addProtectedBroadcast("com.android.systemui.channels.PICKER_ENABLED");
        addProtectedBroadcast("com.android.systemui.channels.PICKER_VISIBILITY");
        addProtectedBroadcast("com.android.systemui.channels.PACKAGE_NAME");

        addProtectedBroadcast("com.norletor.enw.kapp.OPEN_WHITEBOARD");
        addProtectedBroadcast("com.norletor.enw.kapp.close");
        addProtectedBroadcast("com.norletor.enw.kapp.openWhiteboardLobby");
        addProtectedBroadcast("com.norletor.enw.kapp.newWhiteboardPage");
        addProtectedBroadcast("com.norletor.enw.kapp.saveCurrentEntry");
        addProtectedBroadcast("com.norletor.homescreen.NEW_KAPP_FILE");
        addProtectedBroadcast("com.norletor.smartink.showLobbyEntry");
        addProtectedBroadcast("com.norletor.remotecontrol.ACTION_FOLLOW_ME_ROUTE_CHANGED");
        addProtectedBroadcast("com.norletor.toast_shown_in_ccb");
        addProtectedBroadcast("norletor.intent.action.SETUP_COMPLETED");
        addProtectedBroadcast("com.norletor.smartink.ALLOWINK");
        addProtectedBroadcast("com.norletor.notebookplayer.ACTION_START_REMOTE_CONTROL_SESSION");
        addProtectedBroadcast("com.android.systemui.channels.SWITCHAPP");
        addProtectedBroadcast("norletor.action.commonui.show_hidden");
        addProtectedBroadcast("com.norletor.videoinput.InputFreezeFrameReceiver");
        addProtectedBroadcast("com.norletor.smartsetupwizard.AUTOCOMPLETE_OOBE");
        addProtectedBroadcast("com.norletor.enw.kapp.homeScreenButtonPressed");
        addProtectedBroadcast("com.norletor.connhealth.ACTION_START_CONN_TEST");

        addProtectedBroadcast("norletor.intent.action.TIMER_FIRED");
        addProtectedBroadcast("com.norletor.intent.action.ENERGY_SAVING_TRANSITION");

        addProtectedBroadcast("com.norletor.pq.SET");
        addProtectedBroadcast("com.norletor.pq.RESET");
        addProtectedBroadcast("com.norletor.pq.DUMP");

        addProtectedBroadcast("com.norletor.newchanges.ACTION_NEW_CHANGES_ENABLE");
        addProtectedBroadcast("com.norletor.smartsignin.ACTION_AUTO_SIGN_OUT_TRIGGER");
        addProtectedBroadcast("com.norletor.intent.BOOT_UPDATES_COMPLETED");


        addProtectedBroadcast("com.norletor.smartnotificationui.ENABLE_NOTIFICATIONS_FOR_APP");

        addProtectedBroadcast("com.norletor.intent.action.SystemLanguageEnabled");
        addProtectedBroadcast("com.norletor.intent.action.NotificationReceiver");

    }

    /**
     * AM40's relaxed set is exactly the common list, because this builder adds nothing of its own.
     * AM50 also reaches the common list through here.
     */
    private static void addAM40RelaxedBroadcasts()
    {
        addCommonRelaxedBroadcasts();
        if (DEBUG)
        {
            Log.i(TAG, "addAM40RelaxedBroadcasts");
        }
    }

    /**
     * Also the base of addAM50ProtectedBroadcasts, so the two picker actions added here reach AM50
     * as well.
     */
    private static void addAM40ProtectedBroadcasts()
    {
        addCommonProtectedBroadcasts();
        addProtectedBroadcast("com.android.systemui.channels.SHOW_HIDE_PICKER");
        addProtectedBroadcast("com.android.systemui.channels.ENABLE_PICKER");
        if (DEBUG)
        {
            Log.i(TAG, "addAM40ProtectedBroadcasts");
        }
    }

    /**
     * Delegates wholly to the AM40 builder, so AM50 and AM40 end up with identical relaxed sets.
     */
    private static void addAM50RelaxedBroadcasts()
    {
        addAM40RelaxedBroadcasts();
        if (DEBUG)
        {
            Log.i(TAG, "addAM50RelaxedBroadcasts");
        }
    }

    /**
     * Delegates wholly to the AM40 builder, so AM50's protected set is the common list plus the
     * same two picker actions as AM40's.
     */
    private static void addAM50ProtectedBroadcasts()
    {
        addAM40ProtectedBroadcasts();
        if (DEBUG)
        {
            Log.i(TAG, "addAM50ProtectedBroadcasts");
        }
    }

    /**
     * Shared relaxed base for iQH811, iQV811 and iQM995. It adds nothing beyond the common list,
     * so relaxed actions for a single model go in that model's builder, as in
     * addCasperRelaxedBroadcasts.
     */
    private static void addiQx811RelaxedBroadcasts()
    {
        addCommonRelaxedBroadcasts();
        if (DEBUG)
        {
            Log.i(TAG, "addiQx811RelaxedBroadcasts");
        }
    }

    /**
     * Shared protected base for the three iQ models: the common list followed by the actions
     * below. Editing this list changes all three models at once.
     */
    private static void addiQx811ProtectedBroadcasts()
    {
        addCommonProtectedBroadcasts();
        if (DEBUG)
        {
            Log.i(TAG, "addiQx811ProtectedBroadcasts");
        }

        addProtectedBroadcast("com.norletor.scaler.systemui.channels.COLLAPSE_PICKER");
        addProtectedBroadcast("com.norletor.scaler.systemui.channels.EXPAND_PICKER");
        addProtectedBroadcast("com.norletor.scaler.systemui.channels.ENABLE_PICKER");
        addProtectedBroadcast("com.norletor.scaler.systemui.channels.SHOW_HIDE_PICKER");

        addProtectedBroadcast("com.norletor.scaler.systemui.channels.view.COLLAPSE");
        addProtectedBroadcast("com.norletor.scaler.systemui.channels.view.EXPAND");
        addProtectedBroadcast("com.norletor.pentray_reset");
        addProtectedBroadcast("com.android.systemui.channels.COLLAPSE_PICKER");
        addProtectedBroadcast("com.norletor.videoinput.FREEZE_FRAME_KEY_PRESSED");
        addProtectedBroadcast("com.norletor.videoinput.FREEZE_FRAME_ROOM_CONTROL_ON");
        addProtectedBroadcast("com.norletor.videoinput.FREEZE_FRAME_ROOM_CONTROL_OFF");
        addProtectedBroadcast("com.norletor.videoinput.IQ_SEND_SELECT_VIDEO_INPUT");
        addProtectedBroadcast("com.norletor.videoinput.KEYCODE_SELECT_INPUT");
        addProtectedBroadcast("com.norletor.videoinput.INPUT_BUTTON_PRESSED");
        addProtectedBroadcast("com.norletor.useractivity.BUTTON_PRESSED");
        addProtectedBroadcast("com.norletor.homebutton.HOME_BUTTON_PRESSED");
        addProtectedBroadcast("com.norletor.smartcurtain.CURTAIN_KEY_PRESSED");
        addProtectedBroadcast("com.norletor.smartcurtain.CURTAIN_ROOM_CONTROL_ON");
        addProtectedBroadcast("com.norletor.smartcurtain.CURTAIN_ROOM_CONTROL_OFF");
        addProtectedBroadcast("com.norletor.smartcurtain.CURTAIN_COMMING_UP");
        addProtectedBroadcast("norletor.intent.action.ACETATE_SHOWHIDE");
        addProtectedBroadcast("com.norletor.roomcontrol.KEYCODE_SECONDARY");
        addProtectedBroadcast("com.norletor.roomcontrol.KEYCODE_PRIMARY");
        addProtectedBroadcast("com.android.server.smartvolumesettings.VOLUME_KEY_PRESSED");
        addProtectedBroadcast("com.android.server.smartvolumesettings.VOLUME_ABSOLUTE_COMMAND");
        addProtectedBroadcast("com.norletor.smartpowerinterface.POWER_KEY_PRESSED");
        addProtectedBroadcast("com.norletor.remotecontrol.IR_REMOTE_BUTTON_PRESSED");
        addProtectedBroadcast("com.norletor.homebutton.HOME_BUTTON_PRESSED");
        addProtectedBroadcast("com.norletor.intent.POWER_STATE_CHANGE");
        addProtectedBroadcast("com.norletor.intent.failed_to_apply_update");
        addProtectedBroadcast("com.norletor.intent.update_applied");
        addProtectedBroadcast("com.norletor.toast.cancel_toast");
        addProtectedBroadcast("com.norletor.intent.action.ENABLE_DCR");
        addProtectedBroadcast("com.norletor.intent.HW_CONFIG_COMPLETED");
        addProtectedBroadcast("com.norletor.touch.huaxin.boot_complete");
        addProtectedBroadcast("com.norletor.intent.TOUCH_AVAILABILITY");
        addProtectedBroadcast("com.norletor.roomcontrol.EXTENSION_IN");
        addProtectedBroadcast("com.norletor.roomcontrol.EXTENSION_OUT");
        addProtectedBroadcast("com.norletor.roomcontrol.OVERRIDE_IN");
        addProtectedBroadcast("com.norletor.roomcontrol.OVERRIDE_OUT");
        addProtectedBroadcast("com.norletor.roomcontrol.REPORT_INPUT_ANDROID");
        addProtectedBroadcast("com.smart.intent.action.TV_APP");
        addProtectedBroadcast("com.smart.intent.action.STOP_TV_APP");
        addProtectedBroadcast("com.norletor.intent.close_update_activity");
    }

    /**
     * Delegates wholly to the iQx811 relaxed builder.
     */
    private static void addMooseRelaxedBroadcasts()
    {
        addiQx811RelaxedBroadcasts();
        if (DEBUG)
        {
            Log.i(TAG, "addMooseRelaxedBroadcasts");
        }
    }

    private static void addMooseProtectedBroadcasts()
    {
        addiQx811ProtectedBroadcasts();
        if (DEBUG)
        {
            Log.i(TAG, "addMooseProtectedBroadcasts");
        }
    }

    /**
     * This builder and the iQM995 ones are identical delegations, so iQV811 and iQM995 end up with
     * the same protected and relaxed sets.
     */
    private static void addDragonRelaxedBroadcasts()
    {
        addiQx811RelaxedBroadcasts();
        if (DEBUG)
        {
            Log.i(TAG, "addDragonRelaxedBroadcasts");
        }
    }

    private static void addDragonProtectedBroadcasts()
    {
        addiQx811ProtectedBroadcasts();
        if (DEBUG)
        {
            Log.i(TAG, "addDragonProtectedBroadcasts");
        }
    }

    /**
     * The only model-specific relaxed builder that adds an action of its own, so iQH811's relaxed
     * set has one more entry than those of the other iQ models.
     */
    private static void addCasperRelaxedBroadcasts()
    {
        addiQx811RelaxedBroadcasts();
        if (DEBUG)
        {
            Log.i(TAG, "addCasperRelaxedBroadcasts");
        }

        addRelaxedBroadcast("com.norletor.pht_usb_override");
    }

    /**
     * Delegates wholly to the iQx811 builder, so iQH811 differs from the other two iQ models only
     * in its relaxed set.
     */
    private static void addCasperProtectedBroadcasts()
    {
        addiQx811ProtectedBroadcasts();
        if (DEBUG)
        {
            Log.i(TAG, "addCasperProtectedBroadcasts");
        }
    }

}
