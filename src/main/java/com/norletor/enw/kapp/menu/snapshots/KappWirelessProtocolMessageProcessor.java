/*
 * Replays a stream of recorded protocol messages into the integrator's remote input sink, then
 * calls the integrator until it reports no more incoming messages. The path overload opens a
 * buffered file stream and hands it to the stream overload, which does the work on the calling
 * thread and closes the stream. The async variant runs the same stream overload on AsyncTask's
 * executor.
 */
package com.norletor.enw.kapp.menu.snapshots;

import android.os.AsyncTask;
import android.util.Log;

import com.norletor.enw.whiteboardlite.IKappProtocolIntegrator;
import com.norletor.kappprotocol.core.IRemoteInputSink;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class KappWirelessProtocolMessageProcessor {
    static String LOG_TAG = "WhiteboardLite";

    IKappProtocolIntegrator _kappProtocolIntegrator;

    IRemoteInputSink _remoteInputSink;

    public KappWirelessProtocolMessageProcessor(IKappProtocolIntegrator kappProtocolIntegrator){
        _remoteInputSink = kappProtocolIntegrator.getRemoteInputSink();
        _kappProtocolIntegrator = kappProtocolIntegrator;
    }

    /**
     * True means only that the path names an existing regular file; a failure to open it is logged
     * and true is still returned.
     */
    public boolean processKappWirlessProtocolMessages(String path) {
        File load_file = new File(path);
        if (load_file.exists() == true && load_file.isFile() == true){
            try {
                InputStream file_input_stream = new BufferedInputStream(new FileInputStream(load_file));

                processKappWirlessProtocolMessages(file_input_stream);
            } catch (FileNotFoundException e) {
                Log.e(LOG_TAG, String.format("File not found, %s", path));
            }
            return true;
        }
        return false;
    }

    public void processKappWirlessProtocolMessages(InputStream file_input_stream) {
        try {
            try{
                // The begin, handle and end calls bracket the stream in that order. The loop below
                // then blocks the caller until the integrator has drained all incoming messages.
                _remoteInputSink.beginHandleMessageStream();
                _remoteInputSink.handleMessageStream(file_input_stream);
                _remoteInputSink.endHandleMessageStream();

                // Wait for message processing to complete.
                while (_kappProtocolIntegrator.hasMoreIncomingMessages() == true){
                    _kappProtocolIntegrator.processIncomingMessages();
                }
            } finally {
                // The stream is closed here, so callers hand over ownership and must not reuse it.
                file_input_stream.close();
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "File IO exception", e);
        }
    }

    /**
     * Runs the processing off the calling thread; the stream passed in is closed by the processing
     * method.
     */
    public void startProcessKappWirlessProtocolMessagesAsyncTask(final InputStream kapp_message_stream){
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
            processKappWirlessProtocolMessages(kapp_message_stream);
            }
        });
    }
}
