/*
 * Replays recorded touch input into a WorkspaceView when a broadcast arrives. onReceive picks the
 * record file, either from the RecordFile extra confined to external storage or from a default
 * name. parseTouchEventPlaybackFile reads that file into a list of timed events through
 * WhiteboardTouchEventParser. processNextPlaybackEvents and PlaybackEventRunner then walk the list
 * as a chain in which each runner injects one event and posts the next, so the list and its index
 * are state shared across those callbacks.
 */
package com.norletor.enw.whiteboardlite.testing;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.norletor.enw.whiteboardlite.WorkspaceView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class PlayBackTouchEventReceiver extends BroadcastReceiver
{
    static String LOG_TAG = "WhiteboardLite";
    /**
     * Events from the last file that parsed; each successful parse replaces the list and resets
     * the index to zero.
     */
    ArrayList<WhiteboardTouchEventParser.PlaybackEvent> _playbackEvents;
    /**
     * Index of the next event to post; it is advanced when the event is posted, not when it runs.
     */
    int _playbackEventsIndex;
    WorkspaceView _workspaceView;

    /**
     * Initializes a new instance of the PlayBackTouchEventReceiver class.
     *
     * @param workspaceView The view the touch events are injected into.
     */
    PlayBackTouchEventReceiver(WorkspaceView workspaceView) {
        this._workspaceView = workspaceView;
    }

    /**
     * Creates a receiver and registers it on the host activity for the given action.
     *
     * @param commandName   Intent action to listen for
     * @param hostActivity  Activity to register the receiver on
     * @param workspaceView The view the touch events are injected into
     * @return The registered receiver
     */
    public static PlayBackTouchEventReceiver register(
        String commandName,
        Activity hostActivity,
        WorkspaceView workspaceView) {
        IntentFilter filter = new IntentFilter(commandName);

        // Register this class to listen for the whiteboard command
        PlayBackTouchEventReceiver receiver = new PlayBackTouchEventReceiver(workspaceView);
        // Test hook: only a sender holding DUMP, such as the adb shell, reaches it.
        hostActivity.registerReceiver(receiver, filter, Manifest.permission.DUMP, null);

        return receiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Default file, used without resolving when the intent carries no extras at all.
        String touchEventpPlayBackFile = Environment.getExternalStorageDirectory().getPath() + "/enw_touchevent.txt";
        Bundle extras = intent.getExtras();
        if (extras == null) {
            Log.i(LOG_TAG, "PlayBackTouchEventReceiver.onReceive:  No extras found, failing back to default record file " +
                           touchEventpPlayBackFile);
        } else {
            // With extras but no RecordFile key, the default still goes through resolveRecordFile,
            // which keeps it because it lies directly in external storage.
            String requestedFile = extras.getString("RecordFile", touchEventpPlayBackFile);
            touchEventpPlayBackFile = resolveRecordFile(requestedFile);
            if (touchEventpPlayBackFile == null) {
                Log.e(LOG_TAG, "PlayBackTouchEventReceiver.onReceive: playback file outside external storage: " +
                               requestedFile);
                // A rejected path ends here, so no playback starts and any earlier event list
                // stays as it was.
                return;
            }
            Log.i(LOG_TAG, "PlayBackTouchEventReceiver.onReceive playback file " + touchEventpPlayBackFile);
        }

        parseTouchEventPlaybackFile(touchEventpPlayBackFile);
    }

    /**
     * Returns the canonical path of recordFile when it lies strictly inside external storage, else
     * null. Relative names are taken from that directory, so "rec/a.txt" becomes base/rec/a.txt,
     * and canonicalization folds ".." and links before the check, so "../a.txt" or an absolute
     * path elsewhere yields null.
     */
    private static String resolveRecordFile(String recordFile) {
        if (recordFile == null) {
            return null;
        }
        File baseDir = Environment.getExternalStorageDirectory();
        File candidate = new File(recordFile);
        if (!candidate.isAbsolute()) {
            candidate = new File(baseDir, recordFile);
        }
        try {
            String basePath = baseDir.getCanonicalPath();
            String path = candidate.getCanonicalPath();
            // The trailing separator rejects the base directory itself and siblings sharing its
            // prefix, such as base "/storage/emulated/0" against "/storage/emulated/01/x".
            if (path.startsWith(basePath + File.separator)) {
                return path;
            }
        }
        catch (IOException e) {
            Log.e(LOG_TAG, "Unable to resolve " + recordFile, e);
        }
        return null;
    }

    private void parseTouchEventPlaybackFile(String touchEventpPlayBackFile) {
        ArrayList<WhiteboardTouchEventParser.PlaybackEvent> playbackEvents;
        FileInputStream playBackFileStream = null;
        try {
            playBackFileStream = new FileInputStream(touchEventpPlayBackFile);
            DataInputStream dataInputStream = new DataInputStream(playBackFileStream);

            WhiteboardTouchEventParser parser = new WhiteboardTouchEventParser();
            parser.open(new InputStreamReader(dataInputStream));
            playbackEvents = parser.parse();
            parser.close();

            dataInputStream.close();
        }
        catch (Exception generalException) {
            Log.e(LOG_TAG, "Exception occurs when parsing " + touchEventpPlayBackFile, generalException);
            return;
        }
        finally {
            // Also closed here so the stream is released when parsing throws before the closes
            // above.
            if (playBackFileStream != null) {
                try {
                    playBackFileStream.close();
                }
                catch (IOException ignored) {
                }
            }
        }

        if (playbackEvents != null) {
            _playbackEvents = playbackEvents;
            _playbackEventsIndex = 0;

            // Start processing events
            processNextPlaybackEvents();
        }
    }

    private boolean processNextPlaybackEvents() {
        // Past the last event nothing more is posted, which ends the chain.
        if (_playbackEventsIndex >= _playbackEvents.size()) {
            return true;
        }

        PlaybackEventRunner nextCallback = new PlaybackEventRunner(_playbackEvents.get(_playbackEventsIndex));
        // The Handler binds to the calling thread's Looper, so injections run on that thread. Each
        // delay counts from when the previous event ran, so delays of 30 and 15 inject at about 30
        // ms and 45 ms.
        Handler uiThreadHandler = new Handler();
        uiThreadHandler.postDelayed(nextCallback, _playbackEvents.get(_playbackEventsIndex).delayInMs);
        _playbackEventsIndex++;
        return false;
    }

    private class PlaybackEventRunner implements Runnable {
        WhiteboardTouchEventParser.PlaybackEvent _playbackEvent;

        PlaybackEventRunner(WhiteboardTouchEventParser.PlaybackEvent playbackEvent_) {
            _playbackEvent = playbackEvent_;
        }

        @Override
        public void run() {
            // Scheduling the following event only after this injection keeps events in file order.
            _workspaceView.injectTouchEvents(_playbackEvent.touchEvent);
            processNextPlaybackEvents();
        }
    }
}
