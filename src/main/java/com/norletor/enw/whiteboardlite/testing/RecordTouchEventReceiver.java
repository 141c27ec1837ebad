package com.norletor.enw.whiteboardlite.testing;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.norletor.enw.whiteboardlite.WhiteboardTouchEvent;
import com.norletor.enw.whiteboardlite.WorkspaceView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class RecordTouchEventReceiver extends BroadcastReceiver implements IWhiteboardTouchEventCapturer
{
    static String LOG_TAG = "WhiteboardLite";

    WorkspaceView _workspaceView;
    WhiteboardTouchEventSerializer _serializer;

    /**
     * Initializes a new instance of the RecordTouchEventReceiver class.
     *
     * @param workspaceView The view whose touch events are captured.
     */
    RecordTouchEventReceiver(WorkspaceView workspaceView) {
        this._workspaceView = workspaceView;
    }

    /**
     * Creates a receiver and registers it on the host activity for the given action.
     *
     * @param commandName   Intent action to listen for
     * @param hostActivity  Activity to register the receiver on
     * @param workspaceView The view whose touch events are captured
     * @return The registered receiver
     */
    public static RecordTouchEventReceiver register(
        String commandName,
        Activity hostActivity,
        WorkspaceView workspaceView) {
        IntentFilter filter = new IntentFilter(commandName);

        // Register this class to listen for the whiteboard command
        RecordTouchEventReceiver receiver = new RecordTouchEventReceiver(workspaceView);
        // Test hook: only a sender holding DUMP, such as the adb shell, reaches it.
        hostActivity.registerReceiver(receiver, filter, Manifest.permission.DUMP, null);

        return receiver;
    }

    /*
     * This is called on the main thread when the whiteboard command determined by commandName is issued.
     * Two additional options are available: 
     *     Enable=true or Enable=false: Enable or disable touch capturing 
     *     RecordFile=<Name of the file>: Specify the destination file for touch events 
     *                                    recording.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String touchEventFile = Environment.getExternalStorageDirectory().getPath() + "/enw_touch_playback.txt";
        Bundle extras = intent.getExtras();
        if (extras == null) {
            Log.i(LOG_TAG, "TouchEventRecorderReceiver.onReceive:  No extras found");
        } else {
            boolean enable = Boolean.parseBoolean(extras.getString("Enable", "false"));
            if (enable == true) {
                String requestedFile = extras.getString("RecordFile", touchEventFile);
                touchEventFile = resolveRecordFile(requestedFile);
                if (touchEventFile == null) {
                    Log.e(LOG_TAG, "TouchEventRecorderReceiver.onReceive: record file outside external storage: " +
                                   requestedFile);
                    return;
                }
                enableRecording(touchEventFile);
                Log.i(LOG_TAG, "TouchEventRecorderReceiver.onReceive Enable capturing, playback file " + touchEventFile);
            } else {
                // Shutdown the current capture
                disableRecording();
                Log.i(LOG_TAG, "TouchEventRecorderReceiver.onReceive Disable capturing");
            }
        }
    }

    @Override
    public void capture(WhiteboardTouchEvent e) {
        if (_serializer == null) {
            return;
        }
        try {
            _serializer.serialize(e);
        }
        catch (IOException exception) {
            // Fail gracefully as to not interfere with experience testing.
            Log.e(LOG_TAG, "Unable to capture touch event to file", exception);
        }
    }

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
            if (path.startsWith(basePath + File.separator)) {
                return path;
            }
        }
        catch (IOException e) {
            Log.e(LOG_TAG, "Unable to resolve " + recordFile, e);
        }
        return null;
    }

    private void shutdownSerializer() throws IOException {
        _workspaceView.detachTouchEventCapturer();
        try {
            _serializer.flush();
        } finally {
            WhiteboardTouchEventSerializer serializer = _serializer;
            _serializer = null;
            serializer.close();
        }
    }

    /**
     * This method can be used by clients to start receiving touch events for capture. The touch events are written to
     * playback.txt in Environment.getExternalStorageDirectory().
     */
    public void enableRecording() {
        String touchEventFile = Environment.getExternalStorageDirectory().getPath() + "/playback.txt";
        enableRecording(touchEventFile);
    }

    /**
     * This method can be used by clients to determine whether touch event recording is enabled.
     *
     * @return true, if recording is enabled; otherwise false.
     */
    public boolean isRecordingEnabled() {
        return _serializer != null;
    }

    /**
     * Enable capture of touch events
     *
     * @param touchEventFileName Destination file for the recorded touch events
     */
    public void enableRecording(String touchEventFileName) {
        try {
            if (_serializer != null) {
                shutdownSerializer();
            }
            _serializer = new WhiteboardTouchEventSerializer(new FileWriter(touchEventFileName));
            _workspaceView.attachTouchEventCapturer(this);
        }
        catch (Exception e) {
            // Fail gracefully as to not interfere with experience testing.
            Log.e(LOG_TAG, "Unable to enable touch event capturing", e);
        }
    }

    /**
     * This method can be used by clients to stop receiving touch events for capture.
     */
    public void disableRecording() {
        if (_serializer == null) {
            return;
        }

        try {
            _workspaceView.detachTouchEventCapturer();
            shutdownSerializer();
        }
        catch (Exception e) {
            // Fail gracefully as to not interfere with experience testing.
            Log.e(LOG_TAG, "Unable to disable touch event capturing", e);
        }
    }
}
