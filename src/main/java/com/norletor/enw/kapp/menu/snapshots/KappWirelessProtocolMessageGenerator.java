/*
 * Runs a background loop that asks the protocol integrator to generate an outgoing message every
 * 250 ms until a shutdown flag is set, and can write the buffered local input or a fresh snapshot
 * to a file. The constructor takes the local ink capturer from the integrator and turns capture
 * on. Two atomic flags are shared with the loop thread: one stops a second loop from starting, the
 * other tells the running loop to exit. clear stops the loop, clears the integrator, then restarts
 * the loop, so clearing never overlaps generation.
 */
package com.norletor.enw.kapp.menu.snapshots;

import android.util.Log;

import com.norletor.enw.whiteboardlite.IKappProtocolIntegrator;
import com.norletor.enw.whiteboardlite.ILocalInkCapturer;
import com.norletor.kappprotocol.core.ILocalInputSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public class KappWirelessProtocolMessageGenerator {
    static String LOG_TAG = "WhiteboardLite";

    IKappProtocolIntegrator _kappProtocolIntegrator;

    ILocalInkCapturer _localInkCapturer;

    AtomicBoolean _shutdown_message_generation = new AtomicBoolean(false);

    AtomicBoolean _message_generation_thread_is_running = new AtomicBoolean(false);
    Thread _message_generation_thread;

    public KappWirelessProtocolMessageGenerator(IKappProtocolIntegrator kappProtocolIntegrator){
        _localInkCapturer = kappProtocolIntegrator.getLocalInputCapturer();
        _kappProtocolIntegrator = kappProtocolIntegrator;
        _localInkCapturer.enableCapture(true);
    }

    public void startMessageGeneration(){
        // compareAndSet makes a repeated start a no-op while a loop is running; the loop thread
        // resets the flag to false when it exits.
        if (!_message_generation_thread_is_running.compareAndSet(false, true)){
            return;
        }
        // A previous stop left this flag true; without resetting it the new thread would exit
        // before generating anything.
        _shutdown_message_generation.set(false);

        Runnable r = new Runnable() {

            @Override
            public void run() {
                _message_generation_thread_is_running.set(true);
                while(_shutdown_message_generation.get() == false){
                    _kappProtocolIntegrator.generateOutgoingMessage();
                    try {
                        // The 250 ms pause gives about four generate calls per second; an
                        // interrupt ends the loop instead of being swallowed.
                        Thread.sleep(250, 0);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                // Resetting the flag on exit is what allows a later startMessageGeneration to
                // spawn a new thread.
                _message_generation_thread_is_running.set(false);
            }

        };

        _message_generation_thread = new Thread(r);
        _message_generation_thread.start();
    }

    /**
     * Any existing file at the path is deleted first. The method returns true only after the data
     * is flushed and synced; an IOException is logged and false is returned.
     */
    public boolean saveMessagesToFile(String path, boolean save_snapshot){
        File save_file = new File(path);
        if (save_file.exists())
        {
            save_file.delete();
        }
        FileOutputStream file_output_stream = null;
        try {
            save_file.createNewFile();
            file_output_stream = new FileOutputStream(save_file);

            int bufferSize = 4096;
            byte[] buffer = new byte[bufferSize];
            // a variable to hold the number of bytes read
            int bytesRead;

            if (save_snapshot == false){
                ILocalInputSource localInputSource = _kappProtocolIntegrator.getLocalInputSource();
                // hasMoreLocalInputs is checked before each read, and each pass copies at most
                // 4096 bytes from the stream getLocalInputs returns.
                while (localInputSource.hasMoreLocalInputs() && ((bytesRead = localInputSource.getLocalInputs().read(buffer)) != -1 )) {
                    file_output_stream.write(buffer, 0, bytesRead);
                }
            } else {
                InputStream snapshot_input_stream = _kappProtocolIntegrator.createSnapshot(0);
                try {
                    while ((bytesRead = snapshot_input_stream.read(buffer)) != -1 ) {
                        file_output_stream.write(buffer, 0, bytesRead);
                    }
                } finally {
                    snapshot_input_stream.close();
                }
            }

            //force the data to be flushed.
            file_output_stream.flush();
            // sync asks the OS to write the file to storage before success is reported.
            file_output_stream.getFD().sync();
            file_output_stream.close();
            return true;
        } catch (IOException e) {
            Log.d(LOG_TAG, "saveMessagesToFile exception", e);
        } finally {
            if (file_output_stream != null) {
                try {
                    file_output_stream.close();
                } catch (IOException e) {
                    // Ignored; the stream is being released.
                }
            }
        }
        return false;
    }

    /**
     * Sets the flag and then joins, so on a normal return the loop has exited. A start must come
     * first, because the join uses the thread field.
     */
    public void stopMessageGeneration(){
        _shutdown_message_generation.set(true);
        try {
            _message_generation_thread.join();
        } catch (InterruptedException e){
/* Do nothing */
        }
    }

    /**
     * Stopping first keeps the clear from running while a message is being generated.
     */
    public void clear(){
        stopMessageGeneration();
        _kappProtocolIntegrator.clear();
        startMessageGeneration();
    }
}
