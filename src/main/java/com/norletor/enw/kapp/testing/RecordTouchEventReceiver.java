/*
 * Toggles capture of the workspace view's touch events to a text file. A RECORD_TOUCHEVENT
 * broadcast with Enable "true" opens a WhiteboardTouchEventSerializer on the chosen file and
 * attaches this object as the view's touch capturer, after which capture() writes each event; any
 * other Enable value detaches it and closes the file. The _serializer field is the only recording
 * state: non-null means recording is on.
 */
package com.norletor.enw.kapp.testing;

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
import com.norletor.enw.whiteboardlite.testing.IWhiteboardTouchEventCapturer;

import java.io.FileWriter;
import java.io.IOException;

public class RecordTouchEventReceiver extends BroadcastReceiver implements IWhiteboardTouchEventCapturer {
    WorkspaceView _workspaceView;

    WhiteboardTouchEventSerializer _serializer;

    RecordTouchEventReceiver(WorkspaceView workspaceView) {
        _workspaceView = workspaceView;
    }

    public static RecordTouchEventReceiver register(Activity activity, WorkspaceView workspaceView) {
        IntentFilter filter = new IntentFilter("com.norletor.enw.androidwhiteboard.intent.RECORD_TOUCHEVENT");

        RecordTouchEventReceiver receiver = new RecordTouchEventReceiver(workspaceView);
        // Test hook: only a sender holding DUMP, such as the adb shell, reaches it.
        activity.registerReceiver(receiver, filter, Manifest.permission.DUMP, null);

        return receiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String recordFileName = Environment.getExternalStorageDirectory().getPath() + "/enw_touch_playback.txt";

        Bundle extras = intent.getExtras();
        if (extras == null) {
            Log.i("Whiteboard", "TouchEventRecorderReceiver.onReceive:  No extras found");
            return;
        }

        // Enable is read as a string, so "true" in any letter case turns recording on, and any
        // other value or a missing extra turns it off.
        boolean enable = Boolean.parseBoolean(extras.getString("Enable", "false"));
        if (enable) {
            recordFileName = extras.getString("RecordFile", recordFileName);
            enableRecording(recordFileName);

            Log.i("Whiteboard", "TouchEventRecorderReceiver.onReceive Enable capturing, playback file " + recordFileName);
        }
        else {
            disableRecording();
            Log.i("Whiteboard", "TouchEventRecorderReceiver.onReceive Disable capturing");
        }
    }


    @Override
    public void capture(WhiteboardTouchEvent touchEvent) {
        // Events that arrive while no serializer is open are dropped.
        if (_serializer == null) {
            return;
        }

        try {
            _serializer.serialize(touchEvent);
        }
        catch (IOException ex) {
            Log.e("Whiteboard", "Unable to capture touch event to file", ex);
        }
    }

    /**
     * The field is cleared in the finally block before close(), so recording counts as off even if
     * flush or close throws; the exception itself still reaches the caller.
     */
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
     * Records to playback.txt at the root of external storage, a different default from the one
     * onReceive uses.
     */
    public void enableRecording() {
        String recordingFullName = Environment.getExternalStorageDirectory().getPath() + "/playback.txt";
        enableRecording(recordingFullName);
    }

    public boolean isRecordingEnabled()
    {
        return _serializer != null;
    }

    /**
     * Starting while already recording closes the current file first; FileWriter then opens the
     * new path, truncating any existing file of that name.
     */
    public void enableRecording(String recordingFullName) {
        try {
            if (_serializer != null) {
                shutdownSerializer();
            }

            // Serialize to local file
            _serializer = new WhiteboardTouchEventSerializer(new FileWriter(recordingFullName));

            _workspaceView.attachTouchEventCapturer(this);
         }
        catch (Exception ex) {
            Log.e("Whiteboard", "Unable to enable touch event capturing", ex);
        }
     }


    public void disableRecording() {
        if (_serializer == null) {
            return;
        }

        try {
            _workspaceView.detachTouchEventCapturer();
            shutdownSerializer();
        }
        catch (Exception ex) {
            Log.e("Whiteboard", "Unable to disable touch event capturing", ex);
        }
    }
}
