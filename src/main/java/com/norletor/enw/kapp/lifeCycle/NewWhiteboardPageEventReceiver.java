package com.norletor.enw.kapp.lifeCycle;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.norletor.enw.kapp.MainActivity;

/**
 * Receiving ACTION_NEW_WHITEBOARD_PAGE means a new whiteboard page has been requested,
 * and optionally whether the current whiteboard should be saved.
 */
public class NewWhiteboardPageEventReceiver extends BroadcastReceiver {

    // Activity intent action used to direct the client to add a new whiteboard page.
    public static final String ACTION_NEW_WHITEBOARD_PAGE = "com.norletor.enw.kapp.newWhiteboardPage";

    private Handler handler = new Handler();

    @Override
    public void onReceive(final Context context, final Intent intent) {

        // Only this action is handled. Any other action is ignored, including one delivered with
        // the same extras.
        if (ACTION_NEW_WHITEBOARD_PAGE.equals(intent.getAction())){

            // If this message was sent with the "save current entry" flag set, it will be
            // bound to the saveCurrentEntry extra.  If not, this will be false.
            final boolean saveCurrentEntry = intent.getBooleanExtra(
                    "saveCurrentEntry", false);

            // If this message was sent with the extra "Working directory", it will be
            // bound to the entryWorkingDirectory extra entry
            final String entryWorkingDirectory = intent.getStringExtra(
                    "entryWorkingDirectory");

            // If the activity comes forward, the request runs 1500 ms later on this receiver's
            // handler. Otherwise the activity is started with the same two extras under the same
            // keys. A missing working directory is forwarded as null.
            if (OpenWBReceiver.moveActivityToFront(context)) {
                handler.postDelayed(() -> OpenWBReceiver.addNewWhiteboard(saveCurrentEntry,
                        entryWorkingDirectory), 1500);
            } else {
                // The activity could not be brought to front, so start it with the request
                Intent startIntent = new Intent(ACTION_NEW_WHITEBOARD_PAGE);
                startIntent.putExtra("saveCurrentEntry", saveCurrentEntry);
                startIntent.putExtra("entryWorkingDirectory", entryWorkingDirectory);
                startIntent.setComponent(new ComponentName(context.getPackageName(),
                        MainActivity.class.getName()));
                // Starting an activity from a non-activity context requires a new task flag.
                startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.getApplicationContext().startActivity(startIntent);
            }
        }
    }
}
