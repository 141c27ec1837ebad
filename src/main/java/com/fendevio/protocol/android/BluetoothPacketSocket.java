/*
 * Wraps a connected BluetoothSocket with fixed-length blocking reads, and with write and flush
 * calls whose IOExceptions are logged or swallowed rather than thrown.
 */
package com.fendevio.protocol.android;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;

public class BluetoothPacketSocket {
    private static String TAG = BluetoothPacketSocket.class.getSimpleName();

    public static class Factory {
        BluetoothPacketSocket create(BluetoothSocket socket) {
            return new BluetoothPacketSocket(socket);
        }
    }

    private BluetoothSocket socket;

    public BluetoothPacketSocket(BluetoothSocket socket) {
        this.socket = socket;
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
        }
    }

    /**
     * Blocks until the buffer is full, reading as many chunks as the stream delivers. For a
     * 100-byte buffer, reads of 60 then 40 return true. A read of 60 followed by end-of-stream
     * (-1), or an IOException, returns false and leaves the partial data in the buffer.
     */
    public boolean readPacket(byte[] buffer) {
        Log.d(TAG, "readPacket");
        int received = 0;
        try {
            while (received < buffer.length) {
                int count = socket.getInputStream().read(buffer, received, buffer.length - received);
                if (count < 0)
                    break;
                received += count;
            }
            return received == buffer.length;
        } catch (IOException e) {
        }
        return false;
    }

    /**
     * Write errors are only logged, so the caller gets no failure signal. flushPackets pushes the
     * written bytes out.
     */
    public void sendPacket(byte[] buffer) {
        Log.d(TAG, "sendPacket");
        try {
            socket.getOutputStream().write(buffer);
        } catch (IOException e) {
            Log.d(TAG, "IOException: " + e.getMessage());
        }
    }

    public void flushPackets() {
        Log.d(TAG, "flushPackets");
        try {
            socket.getOutputStream().flush();
        } catch (IOException e) {
            Log.d(TAG, "IOException: " + e.getMessage());
        }
    }

    public BluetoothDevice getRemoteDevice() {
        return socket.getRemoteDevice();
    }
}
