/*
 * Replays a recorded touch file into the workspace view. On each PLAYBACK_TOUCHEVENT broadcast the
 * file is parsed into a list of playback events, which are injected one at a time:
 * processNextPlaybackEvents posts the event at the current index with its delay, and the runner,
 * after injecting it, calls back to post the next. The list and index are state shared by this
 * chain of posted runnables.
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
import android.os.Handler;
import android.util.Log;

import com.norletor.enw.whiteboardlite.WorkspaceView;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class PlayBackTouchEventReceiver extends BroadcastReceiver {
    WorkspaceView _workspaceView;

    ArrayList<WhiteboardTouchEventParser.PlaybackEvent> _playbackEvents;
    int _playbackEventsIndex;

    PlayBackTouchEventReceiver(WorkspaceView workspaceView) {
        _workspaceView = workspaceView;
    }

    public static PlayBackTouchEventReceiver register(Activity activity, WorkspaceView workspaceView) {
        IntentFilter filter = new IntentFilter("com.norletor.enw.androidwhiteboard.intent.PLAYBACK_TOUCHEVENT");

        PlayBackTouchEventReceiver receiver = new PlayBackTouchEventReceiver(workspaceView);
        // Test hook: only a sender holding DUMP, such as the adb shell, reaches it.
        activity.registerReceiver(receiver, filter, Manifest.permission.DUMP, null);

        return receiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Default file when the intent has no extras or no RecordFile extra; the record receiver's
        // default name differs, so a recording made with defaults has to be named here through
        // RecordFile.
        String recordFileName = Environment.getExternalStorageDirectory().getPath() + "/enw_touchevent.txt";

        Bundle extras = intent.getExtras();
        if (extras == null) {
            Log.i("Whiteboard", "PlayBackTouchEventReceiver.onReceive:  No extras found, failing back to default record file " + recordFileName);
        }
        else {
            recordFileName = extras.getString("RecordFile", recordFileName);
            Log.i("Whiteboard", "PlayBackTouchEventReceiver.onReceive playback file " + recordFileName);
        }

        parseTouchEventPlaybackFile(recordFileName);
    }

    private void parseTouchEventPlaybackFile(String recordFileName) {
        ArrayList<WhiteboardTouchEventParser.PlaybackEvent> playbackEvents;
        FileInputStream fileReader = null;
        // Any failure while opening or parsing, including a NumberFormatException from a malformed
        // number, is logged and nothing is played; the finally block closes the file stream in
        // every case.
        try {
            fileReader = new FileInputStream(recordFileName);
            DataInputStream dataInputStream = new DataInputStream(fileReader);

            WhiteboardTouchEventParser parser = new WhiteboardTouchEventParser();
            parser.open(new InputStreamReader(dataInputStream));
            playbackEvents = parser.parse();
            parser.close();

            dataInputStream.close();
        }
        catch (Exception e) {
            Log.e("Whiteboard", "Exception occurs when parsing " + recordFileName , e);
            return;
        }
        finally {
            if (fileReader != null) {
                try { fileReader.close(); } catch (Exception ignored) { }
            }
        }

        // A new playback replaces the event list and restarts at index 0.
        if (playbackEvents != null) {
            _playbackEvents = playbackEvents;
            _playbackEventsIndex = 0;
            processNextPlaybackEvents();
        }
    }

    private boolean processNextPlaybackEvents() {
        boolean completed = false;

        // Delays are relative: each event waits its delayInMs after the previous one was injected,
        // so groups with delays 10, 35 and 20 fire about 10, 45 and 65 ms after the parse.
        if (_playbackEventsIndex >= _playbackEvents.size()) {
            completed = true;
        }
        else {
            // new Handler() binds to the Looper of the current thread, which is the one running
            // onReceive or the previous runner.
            Handler handler = new Handler();
            PlaybackEventRunner runner = new PlaybackEventRunner(_playbackEvents.get(_playbackEventsIndex));
            handler.postDelayed(runner,  _playbackEvents.get(_playbackEventsIndex).delayInMs);
            _playbackEventsIndex++;
        }

        return completed;
    }

    private class PlaybackEventRunner implements Runnable {
        WhiteboardTouchEventParser.PlaybackEvent _playbackEvent;

        PlaybackEventRunner(WhiteboardTouchEventParser.PlaybackEvent playbackEvent) {
            _playbackEvent = playbackEvent;
        }

        @Override
        public void run() {
            _workspaceView.injectTouchEvents(_playbackEvent.touchEvent);
            processNextPlaybackEvents();
        }
    }
}
