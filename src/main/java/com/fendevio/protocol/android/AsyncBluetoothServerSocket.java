/*
 * Runs a one-client-at-a-time RFCOMM server on a thread that the constructor starts. Each round
 * opens an insecure service record, accepts one connection, drops the listening socket, wraps the
 * connection in a BluetoothPacketSocket, reads packets until reading stops, cleans up and listens
 * again. The listener hears onConnected, onPacketReceived and onDisconnected for each connection,
 * or onFailed if listening cannot start. close() stops the loop by clearing the listener under
 * synchronizingObject, and sendPacket, disconnect and close reach the shared sockets from other
 * threads.
 */
package com.fendevio.protocol.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.util.UUID;

public class AsyncBluetoothServerSocket {
  private static String TAG = AsyncBluetoothServerSocket.class.getSimpleName();

  /**
   * All callbacks run on the server thread, and onDisconnected is raised from a finally block, so
   * it follows onConnected even when reading ends with an IOException.
   */
  public static interface Listener {
    void onFailed();
    void onConnected(BluetoothDevice device);
    void onPacketReceived(byte[] packetData);
    void onDisconnected(BluetoothDevice device);
  }

  public static class Factory {
    AsyncBluetoothServerSocket create(BluetoothAdapter adapter, String name, UUID uuid, Listener listener) {
      return new AsyncBluetoothServerSocket(adapter, name, uuid, listener, new BluetoothPacketSocket.Factory());
    }
  }

  private BluetoothAdapter adapter;
  private String name;
  private UUID uuid;
  private BluetoothPacketSocket.Factory packetSocketFactory;
  private Listener listener;
  private Thread serverThread;
  /* These are used for a single client connection, hence shared by the server thread and the client thread.
     Everything that writes to these must do so from a synchronized block on synchronizingObject. */
  private BluetoothServerSocket serverSocket;
  private BluetoothPacketSocket packetSocket;
  private final Object synchronizingObject;

  public AsyncBluetoothServerSocket(BluetoothAdapter adapter, String name, UUID uuid, Listener listener, BluetoothPacketSocket.Factory packetSocketFactory) {
    this.adapter = adapter;
    this.name = name;
    this.uuid = uuid;
    this.listener = listener;
    this.packetSocketFactory = packetSocketFactory;
    this.synchronizingObject = new Object();
    this.start();
  }

  private void start() {
    Log.d(TAG, "Starting AsyncBluetoothServerSocket " + name  + " " + uuid);
    serverThread = new Thread(new Runnable() {
      @Override public void run() {
        listen();
      }
    });
    serverThread.setName(TAG + " " + uuid);
    serverThread.start();
  }

  /**
   * Reads the field once so that the null check and the close act on the same socket even if the
   * server thread clears the field; nothing happens unless the current client's remote device
   * equals device.
   */
  public void disconnect(BluetoothDevice device) {
    BluetoothPacketSocket packetSocket = this.packetSocket;
    if (packetSocket == null) return;
    if (packetSocket.getRemoteDevice().equals(device)) packetSocket.close();
  }

  /**
   * Swaps the listener and both sockets out under the lock, then closes them outside it; closing
   * the server socket makes a blocked accept() throw, and the null listener stops the server
   * thread from listening again.
   */
  public void close() {
    BluetoothServerSocket serverSocket;
    BluetoothPacketSocket packetSocket;
    synchronized (synchronizingObject) {
      listener = null;
      serverSocket = this.serverSocket;
      this.serverSocket = null;
      packetSocket = this.packetSocket;
      this.packetSocket = null;
    }
    closeQuietly(serverSocket);
    if (packetSocket != null) packetSocket.close();
  }

  /**
   * The listener is captured once, so callbacks for a connection, including onDisconnected after
   * close(), still reach it. The loop ends when initServerSocket returns null, when an IOException
   * is caught, or after a round in which close() cleared the listener.
   */
  protected void listen() {
    Log.d(TAG, "listen "+name + " " + uuid);
    Listener currentListener;
    synchronized (synchronizingObject) {
      currentListener = listener;
    }
    if (!verifyListener(currentListener)) return;
    while (true) {
      BluetoothSocket socket = null;
      BluetoothServerSocket serverSocket = null;
      try {
        serverSocket = initServerSocket();
        if (serverSocket == null) return;
        socket = acceptSocket(serverSocket);
        // No listening socket is kept while a client is connected, so a second client cannot
        // connect until this one ends and the next round opens a new one.
        serverSocket.close();
        serverSocket = null;
        if (socket != null) {
          Log.d(TAG, "Notifying listener of new connection");
          currentListener.onConnected(socket.getRemoteDevice());
          try {
            while (readPacket(currentListener));
          } finally {
            Log.d(TAG, "Notifying listener of finished connection");
            currentListener.onDisconnected(socket.getRemoteDevice());
          }
        }
      } catch (IOException e) {
        Log.d(TAG, "closed with IOException: "+e.getMessage());
        return;
      } finally {
        synchronized (synchronizingObject) {
          packetSocket = null;
        }
        closeQuietly(socket);
        closeQuietly(serverSocket);
        if (listener == null) break;
      }
    }
  }

  /**
   * Publishes the new socket, or null if opening failed, under the lock so that close() can find
   * it; either close() sees the new socket or this check sees the null listener and closes it,
   * returning null without onFailed.
   */
  protected BluetoothServerSocket initServerSocket() {
    BluetoothServerSocket serverSocket;
    try {
      serverSocket = adapter.listenUsingInsecureRfcommWithServiceRecord(name, uuid);
      Log.d(TAG, "Completed listenUsingInsecureRfcommWithServiceRecord");
    } catch (IOException e) {
      Log.e(TAG, "IOException from listenUsingInsecureRfcommWithServiceRecord", e);
      serverSocket = null;
    }
    Listener currentListener;
    synchronized (synchronizingObject) {
      currentListener = listener;
      if (listener == null) {
        closeQuietly(serverSocket);
        return null;
      }
      this.serverSocket = serverSocket;
    }
    if (serverSocket == null) currentListener.onFailed();
    return serverSocket;
  }

  /**
   * After accept() returns, clears the field only if it still holds this socket, because close()
   * may have swapped it out already. If close() ran meanwhile, the accepted socket is closed and
   * null returned; otherwise the packet socket is published under the lock.
   */
  protected BluetoothSocket acceptSocket(BluetoothServerSocket serverSocket) throws IOException {
    BluetoothSocket socket;
    Log.d(TAG, "Accepting");
    socket = serverSocket.accept();
    if (socket == null) {
      Log.d(TAG, "Accept returned null");
      return null;
    } else Log.d(TAG, "Accepted: "+ socket.getRemoteDevice().getName());
    synchronized (synchronizingObject) {
      closeQuietly(serverSocket);
      if (this.serverSocket == serverSocket) {
        this.serverSocket = null;
      }
      if (listener != null) {
        packetSocket = packetSocketFactory.create(socket);
      } else {
        closeQuietly(socket);
        return null;
      }
    }
    return socket;
  }

  /**
   * A fresh 100-byte buffer on each call lets the listener keep the array it was given; returning
   * false when close() has removed the socket ends the read loop in listen.
   */
  protected boolean readPacket(Listener currentListener) throws IOException {
    byte[] buf = new byte[100];
    BluetoothPacketSocket packetSocket = this.packetSocket;
    if (packetSocket == null) {
      Log.d(TAG, "no socket");
      return false;
    }
    boolean success = packetSocket.readPacket(buf);
    if (success) currentListener.onPacketReceived(buf);
    return success;
  }

  /**
   * The device argument is not used: the packet goes to the single current connection, and nothing
   * is sent when there is none.
   */
  public void sendPacket(BluetoothDevice device, byte[] packetData) {
    Log.d(TAG, "sendPacket");
    BluetoothPacketSocket packetSocket = this.packetSocket;
    if (packetSocket == null) {
      Log.d(TAG, "no socket");
      return;
    }
    packetSocket.sendPacket(packetData);
  }

  private boolean verifyListener(Listener currentListener) {
    if (currentListener == null) {
      Log.d(TAG, "closed");
      return false;
    }
    return true;
  }

  private void closeQuietly(Closeable socket) {
    if (socket == null) return;
    try {
      socket.close();
    } catch (IOException e) {
      // Ignore close errors.
    }
  }

}
