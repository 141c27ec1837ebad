/*
 * Handles the open-whiteboard broadcast by bringing an already running MainActivity task to the
 * front or, failing that, launching MainActivity in a new task. A lobby request is recorded in two
 * places. It is stored as a one-element flag in lobbyStateHolder, which isLobbyShouldBeOpened
 * later pops. When the task was brought forward, it is also passed as a direct openLobby call on
 * the registered activity. setMainActivity supplies that activity, held only weakly, so openLobby
 * and addNewWhiteboard do nothing before registration or after the activity is collected.
 */
package com.norletor.enw.kapp.lifeCycle;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SMARTBuild;
import android.util.Log;

import com.norletor.enw.kapp.MainActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

public final class OpenWBReceiver extends BroadcastReceiver {

    public static final String EXTRA_ENTRY_WORK_DIR = "entryWorkingDirectory";
    public static final String EXTRA_SAVE_CURRENT_ENTRY = "saveCurrentEntry";

    private static final String TAG = "OpenWBReceiver";
    private static final String OPEN_WHITEBOARD = "com.norletor.enw.kapp.OPEN_WHITEBOARD";

    private static final String EXTRA_OPEN_WHITEBOARD_LOBBY = "openWhiteboardLobby";
    /**
     * Weak so this static field does not keep a finished activity alive; read by openLobby and
     * addNewWhiteboard.
     */
    private static WeakReference<MainActivity> mainActivity;
    /**
     * Holds at most one value because updateLobbyFlag clears before pushing; only onReceive fills
     * it, and only ever with true.
     */
    public static final Deque<Boolean> lobbyStateHolder = new ArrayDeque<>(1);
    private static final String WHITEBOARD_PACKAGE = "com.norletor.enw.kapp";
    private static final String WHITEBOARD_ACTIVITY = MainActivity.class.getCanonicalName();
    private static final String WHITEBOARD_ALIAS_ACTIVITY = "com.norletor.enw.kapp.HomeScreen";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG,"onReceive() called with action: " + action);
        // open the whiteboard
        if (OPEN_WHITEBOARD.equals(action)) {
            // The flag is stored before the task lookup, so it is already set when
            // startActivityViaIntent launches the activity; a false or missing extra leaves any
            // earlier flag in place.
            boolean openLobby = intent.getBooleanExtra(EXTRA_OPEN_WHITEBOARD_LOBBY, false);
            if (openLobby) {
                updateLobbyFlag(openLobby);
            }
            // Defaults to true when the extra is missing, and goes either to openLobby or into the
            // launch intent.
            boolean saveCurrent = intent.getBooleanExtra(EXTRA_SAVE_CURRENT_ENTRY, true);
            if (moveActivityToFront(context)) {
                if (openLobby) {
                    openLobby(saveCurrent);
                }
            }
            else {
                startActivityViaIntent(context, saveCurrent);
            }
        }
    }

    /**
     * This function will bring the Whiteboard activity to foreground if it is running in background
     * @param context context from the broadcast receiver
     * @return boolean true if whiteboard activity is running in background
     */
    public static boolean moveActivityToFront(Context context) {
        ActivityManager activityManager;
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        if(activityManager != null) {
            // Scans up to 100 running tasks and stops at the first whose top activity is
            // MainActivity or the HomeScreen alias in the whiteboard package; a null service
            // yields false.
            List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(100);
            for (ActivityManager.RunningTaskInfo task : tasks) {
                String activityName = task.topActivity.getClassName();

                if (WHITEBOARD_PACKAGE.equals(task.topActivity.getPackageName()) &&
                    (WHITEBOARD_ACTIVITY.equals(activityName)
                    || WHITEBOARD_ALIAS_ACTIVITY.equals(activityName))) {
                    // When SMARTBuild.MODEL.isScalerBoard() is true the task moves with no flags;
                    // otherwise MOVE_TASK_WITH_HOME places the home screen behind it.
                    if (SMARTBuild.MODEL.isScalerBoard()) {
                        activityManager.moveTaskToFront(task.id, 0);
                    }
                    else {
                        activityManager.moveTaskToFront(task.id, ActivityManager.MOVE_TASK_WITH_HOME);
                    }
                    Log.d(TAG, "Opening Whiteboard activity moving to foreground");
                    return true;
                }
            }
        }
        return false;
    }

    public static void openLobby(boolean saveCurrentEntry) {
        MainActivity mainactivity = mainActivity != null ? mainActivity.get() : null;
        if (mainactivity != null) {
            mainactivity.openLobby(saveCurrentEntry);
        }
    }

    public static void addNewWhiteboard(boolean saveCurrentEntry, String entryWorkingDirectory) {
        MainActivity mainactivity = mainActivity != null ? mainActivity.get() : null;
        if (mainactivity != null) {
            mainactivity.addNewWhiteboard(saveCurrentEntry, entryWorkingDirectory);
        }
    }

    private static Intent createShowIntent(Context context, boolean saveCurrentEntry) {
        Intent launcherIntent = new Intent(context, MainActivity.class);
        launcherIntent.putExtra(EXTRA_SAVE_CURRENT_ENTRY, saveCurrentEntry);
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launcherIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // NEW_TASK is required to start an activity from a non-activity context such as a
        // receiver; setFlags replaces any flags set earlier on the intent.
        launcherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return launcherIntent;
    }

    public static void startActivityViaIntent(Context context, boolean saveCurrentEntry) {
        Intent launcherIntent = createShowIntent(context, saveCurrentEntry);
        Log.d(TAG, "Opening Whiteboard activity using intent (HomeScreen is launcher)");
        context.startActivity(launcherIntent);
    }

    public static boolean isLobbyShouldBeOpened() {
        // Reads and consumes the flag: true once after onReceive stored it, then false until it is
        // stored again; an empty holder gives false.
        final boolean stateAvailable = !lobbyStateHolder.isEmpty() && lobbyStateHolder.peek() != null;
        return stateAvailable && lobbyStateHolder.pop();
    }

    private static void updateLobbyFlag(boolean lobbyShouldBeOpened) {
        lobbyStateHolder.clear();
        lobbyStateHolder.push(lobbyShouldBeOpened);
    }
    public static void setMainActivity(MainActivity mainActivity) {
        // A null argument is ignored, so any earlier reference stays in place.
        if (mainActivity != null) {
            OpenWBReceiver.mainActivity = new WeakReference<>(mainActivity);
        }
    }
}
