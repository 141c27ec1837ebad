/*
 * Runs a network layer over IP that either advertises this device and serves peers, or finds one
 * peer by multicast discovery, or opens a direct TCP connection to it. Advertising binds a UDP
 * socket and a TCP server socket on one port and starts a thread for each, and the packet timer
 * multicasts advertising packets. Discovery listens on the multicast group until an advertisement
 * whose btaddr matches the target EUI arrives, then exchanges UDP datagrams with that peer. Every
 * peer is a Connection keyed by PairingUrl in the connections map, owning a TransportLayer and
 * SessionLayer built by the factories. All shared state is guarded by synchronizingObject, and a
 * null connections map marks the layer as stopped, which every worker loop checks. Each start
 * method first calls networkLayerShouldShutdown(false), so starting one mode ends whatever ran
 * before.
 */
package com.fendevio.protocol;

import com.fendevio.core.Bits;
import com.fendevio.core.EUI;
import com.fendevio.core.JSONObject;
import com.fendevio.core.Numbers;
import com.fendevio.core.Options;
import com.fendevio.core.PrintStreams;
import com.fendevio.core.Strings;
import com.fendevio.core.Threads;
import com.fendevio.core.Tuple;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class WiFiNetworkLayer extends NetworkLayer
{
  public static final int MAXIMUM_RECOMMENDED_LINK_LOCAL_WIFI_PACKET_RATE = 800;
  public static final int MAXIMUM_RECOMMENDED_LTE_PACKET_RATE = 1473;
  public static final int MAXIMUM_RECOMMENDED_3G_PACKET_RATE = 136;
  public static final int MAXIMUM_RECOMMENDED_LINK_LOCAL_IPv4_ONLY_PACKET_LENGTH = 1460;
  public static final int MAXIMUM_RECOMMENDED_WAN_PACKET_LENGTH = 1188;
  public static final int MAXIMUM_RECOMMENDED_WAN_PACKET_RATE = 324;
  public static final PairingUrl ADVERTISING_PAIRING_URL = new PairingUrl("");
  /**
   * Not final: networkLayerShouldPerformStaticInitialization may replace these two from the
   * max-packet-length and max-packet-rate options, and networkLayerMaxPacketCharacteristics and
   * printSyntaxHelp read whatever values they hold at the time.
   */
  public static int MAXIMUM_RECOMMENDED_PACKET_LENGTH = MAXIMUM_RECOMMENDED_LINK_LOCAL_IPv4_ONLY_PACKET_LENGTH;
  public static int MAXIMUM_RECOMMENDED_PACKET_RATE = MAXIMUM_RECOMMENDED_LINK_LOCAL_WIFI_PACKET_RATE;
  public static final int ADVERTISING_INTERVAL_MILLIS = 3500;
  public static final int DEFAULT_PACKET_RATE = 2500;
  private static final int IEEE_802_11_n_ASSUMED_LAYER_2_THROUGHPUT_PER_CHANNEL = 30 * 960 * 1000;
  private static final int IEEE_802_11_ASSUMED_CLIENTS_PER_CHANNEL = 3;
  /**
   * Milliseconds a terminated UDP peer stays in penaltybox; datagrams from its address are dropped
   * until networkLayerPacketTimerTicked expires the entry.
   */
  private static final int PENALTY_BOX_TIMEOUT = 4000;
  /**
   * Set true at the start of static initialization and reset only by networkLayerIsFunctional with
   * reinitialize true, so the static options are parsed once per reset.
   */
  private static boolean NETWORK_LAYER_PERFORMED_STATIC_INITIALIZATION = false;
  /**
   * JSON text with ipaddrv4 and, when an interface object exists, macaddr; stays null when no
   * default IPv4 address was found or building the JSON threw.
   */
  private static String NETWORK_LAYER_IS_FUNCTIONAL = null;
  private Options options;
  /**
   * Monitor for every mutable field below; worker threads copy a socket out under it and then
   * block on the copy, so shutdown can take the lock and close that socket while they wait.
   */
  private Object synchronizingObject;
  private DeviceInformation devInfo;
  /**
   * Clone of the URL passed to a connect or discover call, returned by
   * networkLayerPairingUrlUsedToStartConnection.
   */
  private PairingUrl deviceConnectionPairingUrl;
  /**
   * Compared with the btaddr of each received advertisement; null while discovering without a
   * target, in which case discovery never connects.
   */
  private EUI discoveryTargetEui;
  /**
   * Live peers keyed by address; null whenever the layer is stopped, and that null is the stop
   * signal every thread tests.
   */
  private TreeMap<PairingUrl, Connection> connections;
  /**
   * Recently terminated UDP peers, each holding its expiry time in Connection.penaltybox.
   */
  private TreeMap<PairingUrl, Connection> penaltybox;
  /**
   * True between a graceful shutdown request that some transport accepted and the final teardown.
   */
  private boolean gracefulShutdown;
  /**
   * Threads started by the start methods and killed on shutdown; each TCP connection's reader
   * thread lives in Connection.thread instead.
   */
  private ArrayList<Thread> threads;
  private DatagramSocket datagramSocket;
  private ServerSocket serverSocket;
  private MulticastSocket advertisingSocket;
  private MulticastSocket discoverySocket;
  private SessionLayer.ClassFactory sessionLayerClassFactory;
  private TransportLayer.ClassFactory transportLayerClassFactory;
  /**
   * Time in milliseconds at or after which the timer next multicasts an advertisement.
   */
  private long nextTimeToSendAdvertisingPacket;
  /**
   * Flipped after each advertisement, so networkLayerAdvertisingPacket is asked alternately with
   * false and true.
   */
  private boolean advertisingStatusPacket;

  /**
   * Shuts down input and output before closing so that reads on the socket return end of stream;
   * each step has its own try so one failure does not skip the others.
   */
  private static void close(Socket socket)
  {
    if (socket != null)
    {
      try
      {
          socket.shutdownInput();
      }
      catch (IOException e)
      {

      }
      try
      {
          socket.shutdownOutput();
      }
      catch (IOException e)
      {

      }
      try
      {
          socket.close();
      }
      catch (IOException e) { }
    }
  }

  /**
   * One peer: TCP connections have a socket and a reader thread, UDP ones (udp true) have neither
   * and use the layer's datagramSocket. penaltybox holds the expiry time once a UDP peer is parked
   * after termination.
   */
  private static class Connection
  {
    public PairingUrl pairingUrl;
    public Socket socket;
    public Thread thread;
    public TransportLayer transportLayer;
    public long penaltybox;
    public boolean udp;

    /**
     * Detaches socket and thread before closing them, so a second call finds nulls and does
     * nothing; returns false only when Threads.kill reports the reader thread still alive.
     */
    public boolean close()
    {
      boolean alldead = true;
      Socket socket = this.socket;
      this.socket = null;
      Thread thread = this.thread;
      this.thread = null;
      if (socket != null)
      {
        WiFiNetworkLayer.close(socket);
      }
      if (thread != null)
      {
        if (!Threads.kill(thread, 1850))
        {
          // thread is still alive
          alldead = false;
        }
      }
      return alldead;
    }
  }

  /**
   * Uses the default transport and session factories.
   */
  public WiFiNetworkLayer(String options)
  {
    this(options, null, null);
  }

  /**
   * Null factories fall back to default ClassFactory instances. packets-per-second is set to
   * DEFAULT_PACKET_RATE only when the option string omits it, after
   * networkLayerShouldConfigureCommonOptions has applied the string.
   */
  public WiFiNetworkLayer(String options, TransportLayer.ClassFactory transportLayerClassFactory, SessionLayer.ClassFactory sessionClassFactory)
  {
    this.options = new Options(options);
    this.networkLayerShouldConfigureCommonOptions(this.options);
    if (!this.options.containsKey("packets-per-second"))
    {
      this.networkLayerPacketCharacteristics().setPacketsPerSecond(DEFAULT_PACKET_RATE);
    }
    this.synchronizingObject = new Object();
    this.transportLayerClassFactory = (transportLayerClassFactory != null) ? transportLayerClassFactory : (new TransportLayer.ClassFactory());
    this.sessionLayerClassFactory = (sessionClassFactory != null) ? sessionClassFactory : (new SessionLayer.ClassFactory());
    // The layer's name comes from the name option.
    this.setName(Strings.fallbackIfNullOrWhiteSpace(this.options.get("name"), ""));
  }

  /**
   * Prints under the stream's monitor so the lines are not interleaved with other writers that
   * lock the same stream.
   */
  public static void printSyntaxHelp(PrintStream out)
  {
    if (out != null)
    {
      synchronized (out)
      {
        out.println("== OPTIONS FOR com.fendevio.protocol.WiFiNetworkLayer ==");
        out.println("\tString name : a descriptive name");
        out.println(String.format(Locale.ROOT, "\tint bytes-per-packet : total length (in bytes) of a packet; range=[%d,%d], default=%d", Packet.MTU.MIN_VALUE, Packet.MTU.MAX_VALUE, Packet.MTU.DEFAULT_VALUE));
        out.println(String.format(Locale.ROOT, "\tint packets-per-second : packet rate; range=[%d,%d], default=%d", 2, MAXIMUM_RECOMMENDED_PACKET_RATE, 40));
        out.println(String.format(Locale.ROOT, "\tbool allow-messages-to-span-packets : true if a message can be split across multiple packets; default=false but must be true if bytes-per-packet<%d", Packet.MTU.DEFAULT_VALUE));
        out.println(String.format(Locale.ROOT, "\tbool require-padding-packets : true if whenever non-standard packet sizes are used, send additional packets comprising solely padding as required to transmit a minimum of %d bytes of payload; default is false but has no effect when true if bytes-per-packet>%d", Packet.MTU.DEFAULT_VALUE - (Packet.Header.FIELD_LENGTH_BITS / 8), Packet.MTU.DEFAULT_VALUE));
      }
    }
  }

  /**
   * Class-synchronized and idempotent: after the first call it returns true without reading
   * options again. It applies the two static overrides, makes sure a default interface is set,
   * then records that interface's MAC and IPv4 address as JSON in NETWORK_LAYER_IS_FUNCTIONAL.
   */
  synchronized public static boolean networkLayerShouldPerformStaticInitialization(PrintStream out, String options)
  {
    if (NETWORK_LAYER_PERFORMED_STATIC_INITIALIZATION)
    {
      return true;
    }
    else
    {
      // Set before the work, so a later call returns early even if this one throws below.
      NETWORK_LAYER_PERFORMED_STATIC_INITIALIZATION = true;
      Options options_static = new Options(options);

      if (options_static.containsKey("max-packet-rate"))
      {
        // The overrides apply to every instance, since the fields are static.
        MAXIMUM_RECOMMENDED_PACKET_RATE = Numbers.parseInt(options_static.get("max-packet-rate"));
      }

      if (options_static.containsKey("max-packet-length"))
      {
        MAXIMUM_RECOMMENDED_PACKET_LENGTH = Numbers.parseInt(options_static.get("max-packet-length"));
      }

      // check interfaces
      Tuple<NetworkInterface, Inet4Address> defaultInterface = DeviceInformation.getDefaultNetworkInterface();
      // When no default interface is known, one is set from a built address; an
      // UnknownHostException there becomes an UnsupportedOperationException.
      if ((defaultInterface == null) || (defaultInterface.first == null))
      {
        try
        {
          defaultInterface = DeviceInformation.setDefaultNetworkInterface((Inet4Address) Inet4Address.getByAddress(new byte[]{}));
        }
        catch (UnknownHostException e)
        {
          throw new UnsupportedOperationException("Could not create loopback address", e);
        }
      }

      if ((defaultInterface != null) && (defaultInterface.second != null))
      {
        try
        {
          JSONObject deviceInfo = new JSONObject();
          // A failure in getHardwareAddress or in building the EUI is printed to out and leaves
          // NETWORK_LAYER_IS_FUNCTIONAL null.
          if (defaultInterface.first != null)
          {
            deviceInfo.put("macaddr", (new EUI(defaultInterface.first.getHardwareAddress())).toString());
          }
          deviceInfo.put("ipaddrv4", defaultInterface.second.getHostAddress());
          NETWORK_LAYER_IS_FUNCTIONAL = deviceInfo.toString();
        }
        catch (Exception e)
        {
          if (out != null)
          {
            synchronized (out)
            {
              out.println(String.format(Locale.ROOT, "WARN:\tFailed to get EUI of default network interface"));
              e.printStackTrace(out);
            }
          }
        }
      }
      else
      {
        // unknown network interface and loopback address
        try
        {
          DeviceInformation.setDefaultNetworkInterface((Inet4Address) Inet4Address.getByAddress(new byte[]{}));
        }
        catch (UnknownHostException e)
        {
          throw new UnsupportedOperationException("Could not create loopback address", e);
        }
      }

      return true;
    }
  }

  /**
   * Returns the JSON from static initialization, or null when no usable address was found. With
   * reinitialize true both static fields are cleared first, so interfaces and options are examined
   * again; the nested call takes the same class lock, which Java allows because monitors are
   * reentrant.
   */
  synchronized public static String networkLayerIsFunctional(PrintStream out, String options, Boolean reinitialize)
  {
    if ((reinitialize != null) && reinitialize)
    {
      NETWORK_LAYER_PERFORMED_STATIC_INITIALIZATION = false;
      NETWORK_LAYER_IS_FUNCTIONAL = null;
    }
    WiFiNetworkLayer.networkLayerShouldPerformStaticInitialization(out, options);
    return NETWORK_LAYER_IS_FUNCTIONAL;
  }

  @Override
  public DeviceInformation networkLayerAdvertisedDeviceInformation()
  {
    return devInfo;
  }

  /**
   * Starts advertising mode while holding synchronizingObject: tears down any prior mode, binds
   * UDP and TCP sockets on one port, tries to join the advertising multicast group, starts the UDP
   * and TCP accept threads and the packet timer. Returns false if the prior shutdown reports
   * unkilled threads or a socket cannot be created.
   */
  @Override
  public boolean networkLayerShouldAdvertiseDeviceInformation(final DeviceInformation devInfo)
  {
    synchronized (this.synchronizingObject)
    {
      if (!this.networkLayerShouldShutdown(false))
      {
        return false;
      }
      else
      {
        this.threads = new ArrayList<Thread>();
        // A clone, so the port number chosen below is written to this layer's copy and not to the
        // caller's object.
        this.devInfo = devInfo.clone();
        try
        {
          Inet4Address address = null;
          // Address preference: the one in devInfo, then the default IPv4 address, then a built
          // fallback.
          if (devInfo.ipaddrv4() != null)
          {
            address = devInfo.ipaddrv4();
          }
          else
          {
            address = DeviceInformation.IPAddrV4.getDefaultIPAddrV4();
          }
          if (address == null)
          {
            address = (Inet4Address)Inet4Address.getByAddress(new byte[] { });
          }

          int portNumber = devInfo.portNumber();
          // Bound to the chosen address, so only datagrams sent to that address reach
          // serverDatagramSocketThread.
          this.datagramSocket = new DatagramSocket(portNumber, address);
          // If devInfo asked for port 0 the OS picks a free port; reading it back lets the TCP
          // server socket and the advertised devInfo use the same number, e.g. requested 0,
          // assigned 49200, both sockets on 49200.
          portNumber = this.datagramSocket.getLocalPort();
          this.devInfo.setPortNumber(portNumber);
          // Accepts a backlog of 2 pending TCP connections.
          this.serverSocket = new ServerSocket(portNumber, 2, address);
          this.connections = new TreeMap<PairingUrl, Connection>();
          this.penaltybox = new TreeMap<PairingUrl, Connection>();
          this.advertisingSocket = new MulticastSocket(WiFiNetworkLayer.ADVERTISING_PAIRING_URL.port);
          this.advertisingSocket.setReuseAddress(true);
          try
          {
            this.advertisingSocket.joinGroup(WiFiNetworkLayer.ADVERTISING_PAIRING_URL.toSocketAddress(), DeviceInformation.getDefaultNetworkInterface().first);
            // Only a successful join schedules an immediate first advertisement.
            this.nextTimeToSendAdvertisingPacket = System.currentTimeMillis();
          }
          catch (Exception e)
          {
            // A failed join is non-fatal: a warning is printed and advertisingSocket becomes null,
            // so the timer sends no advertisements but peers can still reach the two server
            // sockets.
            PrintStream out = PrintStreams.open("default");
            if (out != null)
            {
              synchronized (out)
              {
                out.println(String.format(Locale.ROOT, "WARN: WiFiNetworkLayer: Could not join multicast group for advertisement: %s", WiFiNetworkLayer.ADVERTISING_PAIRING_URL.getInetAddressString()));
              }
            }
            try
            {
              this.advertisingSocket.close();
            }
            catch (Exception e2) { }
            finally
            {
              this.advertisingSocket = null;
            }
          }

          Thread thread;
          thread = new Thread(new Runnable()
          {
            @Override
            public void run()
            {
              try
              {
                serverDatagramSocketThread();
              }
              catch (Exception e)
              {
                DeviceStatus.Network.CURRENT.put(this, 65535, e);
                onNetworkLayerDidThrowExceptionInBackgroundFunction(e, "WiFiNetworkLayer.serverDatagramSocketThread");
              }
            }
          }, String.format(Locale.ROOT, "%s[WiFiNetworkLayer.serverDatagramSocketThread]", this.name()));
          // Worker threads inherit the caller's context class loader.
          thread.setContextClassLoader(Thread.currentThread().getContextClassLoader());
          this.threads.add(thread);
          thread.start();

          thread = new Thread(new Runnable()
          {
            @Override
            public void run()
            {
              try
              {
                serverStreamSocketThread();
              }
              catch (Exception e)
              {
                DeviceStatus.Network.CURRENT.put(this, 65535, e);
                onNetworkLayerDidThrowExceptionInBackgroundFunction(e, "WiFiNetworkLayer.serverStreamSocketThread");
              }
            }
          }, String.format(Locale.ROOT, "%s[WiFiNetworkLayer.serverStreamSocketThread]", this.name()));
          thread.setContextClassLoader(Thread.currentThread().getContextClassLoader());
          this.threads.add(thread);
          thread.start();

          // The timer drives networkLayerPacketTimerTicked, which sends advertisements and runs
          // transport timer tasks.
          this.networkLayerShouldStartPacketTimer();
          return true;
        }
        catch (IOException e)
        {
          // A socket creation failure is reported and returns false; sockets already created stay
          // in the fields for the next shutdown to release.
          this.onNetworkLayerDidThrowExceptionInBackgroundFunction(e, "WiFiNetworkLayer.networkLayerShouldAdvertiseDeviceInformation");
          return false;
        }
      }
    }
  }

  /**
   * Runs on its own thread because the Socket constructor blocks until connected or failed; the
   * new socket is then registered under the lock and a reader thread is started for it. A failed
   * connect is reported with code 1 through onNetworkLayerDidFailToStartDirectConnection and ends
   * the thread.
   */
  private void directClientConnectionThread(PairingUrl pairingUrl)
  {
    Socket socket;
    DeviceStatus.Network.CURRENT.put(this, 4097, null);
    if (this.devInfo != null)
    {
      this.devInfo.setInUse(true);
    }
    this.onNetworkLayerDidStartDirectConnection(pairingUrl);
    this.onNetworkLayerWillAttemptOutboundConnection(pairingUrl);
    try
    {
      socket = new Socket(pairingUrl.getInetAddress(), pairingUrl.port);
    }
    catch (IOException e)
    {
      DeviceStatus.Network.CURRENT.put(this, 65535, e);
      this.onNetworkLayerDidFailToStartDirectConnection(pairingUrl, 1, null);
      return;
    }
    synchronized (this.synchronizingObject)
    {
      if (this.connections == null)
      {
        // the layer was shut down while connecting; close the new socket
        WiFiNetworkLayer.close(socket);
      }
      else
      {
        // A new socket for an address already in the map replaces the old connection, whose socket
        // and thread are closed first.
        if (this.connections.containsKey(pairingUrl))
        {
          Connection connection = this.connections.get(pairingUrl);
          this.connections.remove(pairingUrl);
          connection.close();
        }
        // Each connection gets fresh transport and session layers, the session layer built around
        // the transport layer.
        TransportLayer transportLayer = this.transportLayerClassFactory.createTransportLayer(this);
        SessionLayer sessionLayer = this.sessionLayerClassFactory.createSessionLayer(transportLayer);
        transportLayer.setOptions(options);
        Connection connection = new Connection();
        connection.udp = false;
        connection.pairingUrl = pairingUrl;
        connection.socket = socket;
        connection.transportLayer = transportLayer;
        this.connections.put(pairingUrl, connection);
        DeviceStatus.Network.CURRENT.put(this, 12289, null);
        if (this.devInfo != null) this.devInfo.setInUse(true);
        // Listeners hear of the session first, then the transport is told its outgoing connection
        // exists; either may terminate it, which the check below catches.
        this.onNetworkLayerDidEstablishConnection(sessionLayer);
        transportLayer.networkLayerDidEstablishOutgoingConnection(this);

        // the connection just added may have been removed by the callbacks above
        if (this.connections.containsKey(pairingUrl))
        {
          connection.thread = new Thread(new Runnable()
          {
            @Override
            public void run()
            {
              try
              {
                clientStreamSocketThread(pairingUrl);
              }
              catch (Exception e)
              {
                DeviceStatus.Network.CURRENT.put(this, 65535, e);
                onNetworkLayerDidThrowExceptionInBackgroundFunction(e, String.format(Locale.ROOT, "WiFiNetworkLayer.clientStreamSocketThread(%s)", pairingUrl));
              }
            }
          }, String.format(Locale.ROOT, "%s[WiFiNetworkLayer.clientStreamSocketThread(%s)]", this.name(), pairingUrl));
          connection.thread.setContextClassLoader(Thread.currentThread().getContextClassLoader());
          connection.thread.start();

          // This mode has not started the packet timer before, so it is started once the
          // connection is live.
          this.networkLayerShouldStartPacketTimer();
        }
        else
        {
          // the connection was dropped while it was being set up; close the connection object just created
          connection.close();
        }
      }
    }
  }

  @Override
  public boolean networkLayerShouldConnectToDevice(PairingUrl pairingUrl)
  {
    // Protocol 1, the value this class gives every PairingUrl it builds from a socket address,
    // opens a TCP connection at once; any other value searches by multicast for the device with
    // the URL's EUI.
    if (pairingUrl.protocol == 1)
    {
      return this.startDirectConnection(pairingUrl);
    }
    else
    {
      return this.startDiscovering(pairingUrl);
    }
  }

  /**
   * Stops any prior mode, resets the maps and runs directClientConnectionThread on a clone of the
   * URL, so later changes by the caller do not reach the thread. Returns false only when the prior
   * shutdown reports threads it could not kill.
   */
  private boolean startDirectConnection(final PairingUrl pairingUrl)
  {
    synchronized (this.synchronizingObject)
    {
      if (!this.networkLayerShouldShutdown(false))
      {
        return false;
      }
      else
      {
        this.deviceConnectionPairingUrl = (pairingUrl != null) ? (PairingUrl) pairingUrl.clone() : null;
        this.threads = new ArrayList<Thread>();
        this.connections = new TreeMap<PairingUrl, Connection>();
        this.penaltybox = new TreeMap<PairingUrl, Connection>();
        final PairingUrl target = (PairingUrl) pairingUrl.clone();
        Thread thread;
        thread = new Thread(new Runnable()
        {
          @Override
          public void run()
          {
            try
            {
              directClientConnectionThread(target);
            }
            catch (Exception e)
            {
              DeviceStatus.Network.CURRENT.put(this, 65535, e);
              onNetworkLayerDidThrowExceptionInBackgroundFunction(e, String.format(Locale.ROOT, "WiFiNetworkLayer.directClientConnectionThread(%s)", target));
            }
          }
        }, String.format(Locale.ROOT, "%s[WiFiNetworkLayer.directClientConnectionThread(%s)]", this.name(), target));
        thread.setContextClassLoader(Thread.currentThread().getContextClassLoader());
        this.threads.add(thread);
        thread.start();
        return true;
      }
    }
  }

  /**
   * Stops any prior mode, joins the advertising multicast group on the default interface and
   * starts clientThread; a null argument means discovery without a target. A socket or join
   * failure is reported and returns false.
   */
  private boolean startDiscovering(PairingUrl eui_or_pairingUrl)
  {
    synchronized (this.synchronizingObject)
    {
      if (!this.networkLayerShouldShutdown(false))
      {
        return false;
      }
      else
      {
        this.threads = new ArrayList<Thread>();
        this.discoveryTargetEui = (eui_or_pairingUrl != null) ? eui_or_pairingUrl.eui() : null;
        this.deviceConnectionPairingUrl = (eui_or_pairingUrl != null) ? (PairingUrl) eui_or_pairingUrl.clone() : null;
        try
        {
          this.discoverySocket = new MulticastSocket(WiFiNetworkLayer.ADVERTISING_PAIRING_URL.port);
          this.discoverySocket.setReuseAddress(true);
          this.discoverySocket.joinGroup(WiFiNetworkLayer.ADVERTISING_PAIRING_URL.toSocketAddress(), DeviceInformation.getDefaultNetworkInterface().first);
          // The maps are created only after the join succeeded, so a failed start leaves
          // connections null.
          this.connections = new TreeMap<PairingUrl, Connection>();
          this.penaltybox = new TreeMap<PairingUrl, Connection>();
          Thread thread;
          thread = new Thread(new Runnable()
          {
            @Override
            public void run()
            {
              try
              {
                clientThread();
              }
              catch (Exception e)
              {
                DeviceStatus.Network.CURRENT.put(this, 65535, e);
                onNetworkLayerDidThrowExceptionInBackgroundFunction(e, "WiFiNetworkLayer.clientThread");
              }
            }
          }, String.format(Locale.ROOT, "%s[WiFiNetworkLayer.clientThread]", this.name()));
          thread.setContextClassLoader(Thread.currentThread().getContextClassLoader());
          this.threads.add(thread);
          thread.start();
          return true;
        }
        catch (IOException e)
        {
          this.onNetworkLayerDidThrowExceptionInBackgroundFunction(e, "WiFiNetworkLayer.startDiscovering");
          return false;
        }
      }
    }
  }

  @Override
  public boolean networkLayerShouldDiscoverDevices()
  {
    // Discovers without a target: clientThread reports each advertisement but never connects.
    return this.startDiscovering(null);
  }

  /**
   * Two phases on one thread. First it reads advertisements from discoverySocket until one's
   * btaddr equals discoveryTargetEui, the socket closes, or the layer stops. On a match it
   * connects a new UDP socket to the advertiser and registers a UDP connection; then it closes the
   * discovery socket, reports the end of discovery and, if a session exists, reads datagrams until
   * datagramSocket is cleared or closed.
   */
  private void clientThread()
  {
    // discover a device
    Packet packet = new Packet(100);
    PairingUrl foundUrl = null;
    SessionLayer sessionLayer = null;
    TransportLayer transportLayer = null;

    DeviceStatus.Network.CURRENT.put(this, 4097, null);
    if (this.devInfo != null)
    {
      this.devInfo.setInUse(true);
    }
    this.onNetworkLayerDidStartDiscovery(this.discoveryTargetEui);

    while (true)
    {
      MulticastSocket moribund;

      synchronized (this.synchronizingObject)
      {
        moribund = this.discoverySocket;
      }

      if (moribund != null)
      {
        // Zeroed each time so bytes from a longer earlier advertisement do not linger after a
        // shorter one.
        Bits.setBytesToZero(packet.buffer, 0, packet.buffer.length);
        DatagramPacket datagramPacket = new DatagramPacket(packet.buffer, 0, packet.buffer.length);
        try
        {
          // Closing the socket, in shutdown or at the end of discovery, makes this throw, which
          // ends the search.
          moribund.receive(datagramPacket);
        }
        catch (IOException e)
        {
          break;
        }

        JSONObject srcInfo = new JSONObject();
        srcInfo.put("host", datagramPacket.getAddress().toString());
        byte[] bytes = datagramPacket.getAddress().getAddress();
        if ((bytes != null) && (bytes.length == 4))
        {
          String ipaddrv4 = String.format(Locale.ROOT, "", Bits.getBytes(bytes, 0, 1), Bits.getBytes(bytes, 1, 1), Bits.getBytes(bytes, 2, 1), Bits.getBytes(bytes, 3, 1));
          srcInfo.put("ipaddrv4", ipaddrv4);
        }
        srcInfo.put("port", datagramPacket.getPort());

        // The sender's host and port go along with the payload; datagrams that do not parse into
        // device information are skipped.
        AdvertisementData advertisementData = new AdvertisementData(packet, Double.NaN, srcInfo);
        if (advertisementData.information == null)
        {
          continue;
        }

        DeviceInformation otherDeviceInfo = advertisementData.information;
        synchronized (this.synchronizingObject)
        {
          if (this.connections == null)
          {
            break;
          }
          else
          {
            DeviceStatus.Network.CURRENT.put(this, 4097, null);
            if (this.devInfo != null)
            {
              this.devInfo.setInUse(true);
            }
            // Every parsed advertisement is reported, not only the target's; the listener may stop
            // the layer, so connections is tested again.
            this.onNetworkLayerDidDiscoverDevice(advertisementData);
            if (this.connections != null)
            {
              if ((this.discoveryTargetEui != null && this.discoveryTargetEui.equals(otherDeviceInfo.btaddr())))
              {
                // IPv4 is preferred and IPv6 used when the advertiser gave none; with neither
                // address the search continues.
                InetAddress inetAddress = otherDeviceInfo.ipaddrv4();
                if (inetAddress == null)
                {
                  inetAddress = otherDeviceInfo.ipaddrv6();
                }
                if (inetAddress != null)
                {
                  // Connects to the advertised port with protocol 1, the same value the direct
                  // path uses.
                  foundUrl = new PairingUrl(inetAddress, otherDeviceInfo.portNumber(), 1);
                  break;
                }
              }
            }
            else
            {
              break;
            }
          }
        }
      }
      else
      {
        break;
      }
    }

    if (foundUrl != null)
    {
      this.onNetworkLayerWillAttemptOutboundConnection(foundUrl);
      synchronized (this.synchronizingObject)
      {
        if (this.connections != null)
        {
          try
          {
            // An unbound socket connected to the peer receives only that peer's datagrams; storing
            // it in datagramSocket lets the send path, which uses that field for UDP connections,
            // reach the peer.
            this.datagramSocket = new DatagramSocket();
            this.datagramSocket.connect(foundUrl.toSocketAddress());
            this.networkLayerShouldStartPacketTimer();
            transportLayer = this.transportLayerClassFactory.createTransportLayer(this);
            sessionLayer = this.sessionLayerClassFactory.createSessionLayer(transportLayer);
            transportLayer.setOptions(this.options);
            Connection connection = new Connection();
            connection.udp = true;
            connection.pairingUrl = foundUrl;
            connection.transportLayer = transportLayer;
            this.connections.put(foundUrl, connection);
          }
          catch (Exception e)
          {
            // Any failure sets both layers to null, so no connection is announced and the thread
            // returns after stopping discovery.
            this.onNetworkLayerDidThrowExceptionInBackgroundFunction(e, "WiFiNetworkLayer.clientThread");
            transportLayer = null;
            sessionLayer = null;
          }

          if ((transportLayer != null) && (sessionLayer != null))
          {
            DeviceStatus.Network.CURRENT.put(this, 12289, null);
            if (this.devInfo != null) this.devInfo.setInUse(true);
            // Here the transport is told first, then listeners, the reverse of the direct TCP
            // path.
            transportLayer.networkLayerDidEstablishOutgoingConnection(this);
            this.onNetworkLayerDidEstablishConnection(sessionLayer);
          }
        }
      }
    }

    // Discovery ends on every path out of the search loop, so the multicast socket is released
    // here.
    synchronized (this.synchronizingObject)
    {
      if (this.discoverySocket != null)
      {
        this.discoverySocket.close();
        this.discoverySocket = null;
      }
    }

    DeviceStatus.Network.CURRENT.put(this, 0, null);
    this.onNetworkLayerDidStopDiscovery(this.discoveryTargetEui, sessionLayer);

    if (sessionLayer == null)
    {
      return;
    }

    // process packets now
    packet = new Packet(transportLayer.transportLayerPacketCharacteristics().bytesPerPacket());
    while (true)
    {
      DatagramSocket moribund;

      synchronized (this.synchronizingObject)
      {
        moribund = this.datagramSocket;
      }

      if (moribund == null)
      {
        break;
      }
      else
      {
        int bytesPerPacket = transportLayer.transportLayerPacketCharacteristics().bytesPerPacket();
        if (bytesPerPacket != packet.buffer.length)
        {
          packet = new Packet(bytesPerPacket);
        }
        DatagramPacket datagramPacket = new DatagramPacket(packet.buffer, 0, packet.buffer.length);
        try
        {
          moribund.receive(datagramPacket);
        }
        catch (IOException e)
        {
          break;
        }

        // Only datagrams exactly one packet long with a valid checksum go on; others are dropped
        // silently, without the malformed report the server path gives.
        if ((datagramPacket.getLength() != packet.buffer.length) || !packet.verifyChecksum())
        {
          continue;
        }

        // The sender's address selects the connection whose transport layer receives the packet.
        PairingUrl pairingUrl = new PairingUrl(datagramPacket.getSocketAddress(), 1);
        synchronized (this.synchronizingObject)
        {
          if (this.connections == null)
          {
            break;
          }
          else
          {
            Connection connection = this.connections.get(pairingUrl);
            if (connection != null) transportLayer = connection.transportLayer;
          }
        }

        if (transportLayer == null)
        {
          continue;
        }
        else
        {
          // Simulation runs after the real checksum check, so only simulated corruption reaches
          // the malformed report below; a null result means the simulated packet was dropped.
          Packet packet2 = this.networkLayerShouldSimulateIncomingPacketProblems(packet);
          if (packet2 == null)
          {
            continue;
          }
          else if (!packet2.verifyChecksum())
          {
            this.onNetworkLayerDidReceiveMalformedPacketFromConnection(packet2, packet2.buffer.length, transportLayer.sessionLayer());
          }
          else
          {
            this.onNetworkLayerWillProcessIncomingPacketForConnection(packet2, transportLayer.sessionLayer());
            transportLayer.networkLayerDidReceivePacket(this, packet2);
          }
        }
      }
    }
  }

  /**
   * Reader for one TCP connection on its own thread. It reads whole packets of the transport's
   * current length from the stream and hands each valid one to the transport; when the stream
   * ends, a read fails, or the connection leaves the map, it asks the layer to terminate the
   * connection.
   */
  private void clientStreamSocketThread(PairingUrl pairingUrl)
  {
    Socket socket = null;
    TransportLayer transportLayer = null;
    synchronized (this.synchronizingObject)
    {
      // Fields are copied under the lock so the blocking reads below run without holding it.
      Connection connection = (this.connections != null) ? this.connections.get(pairingUrl) : null;
      if (connection != null)
      {
        socket = connection.socket;
        transportLayer = connection.transportLayer;
      }
    }
    if ((socket != null) && (transportLayer != null))
    {
      InputStream inputStream = null;
      try
      {
        inputStream = socket.getInputStream();
      }
      catch (Exception e)
      {
        // inputStream remains null which triggers a disconnect below
      }
      if (inputStream != null)
      {
        Packet packet = new Packet(transportLayer.transportLayerPacketCharacteristics().bytesPerPacket());
        while (true)
        {
          int index = 0;
          // Fills one packet; TCP may deliver it in several reads, e.g. a 512-byte packet as reads
          // of 300 and 212.
          while (index < packet.buffer.length)
          {
            int bytesPerPacket = transportLayer.transportLayerPacketCharacteristics().bytesPerPacket();
            // The packet length is checked before and after each read; on a change the bytes read
            // so far move into a buffer of the new size, e.g. 300 of 512 read, size raised to
            // 1024, reading continues at offset 300 of the 1024-byte buffer.
            if (bytesPerPacket != packet.buffer.length)
            {
              Packet packet2 = new Packet(bytesPerPacket);
              Bits.copyBytes(packet2.buffer, 0, packet.buffer, 0, index);
              packet = packet2;
            }
            int bytesReceived;
            try
            {
              bytesReceived = inputStream.read(packet.buffer, index, packet.buffer.length - index);
              if (bytesReceived >= 1)
              {
                index += bytesReceived;
              }
              else
              {
                // end-of-stream; see Javadoc for InputStream.read()
                break;
              }
            }
            catch (IOException e)
            {
              break;
            }

            bytesPerPacket = transportLayer.transportLayerPacketCharacteristics().bytesPerPacket();
            if (bytesPerPacket != packet.buffer.length)
            {
              Packet packet2 = new Packet(bytesPerPacket);
              Bits.copyBytes(packet2.buffer, 0, packet.buffer, 0, index);
              packet = packet2;
            }
          }

          // A short packet means end of stream or a read error, so the connection ends.
          if (index != packet.buffer.length)
          {
            break;
          }
          else
          {
            synchronized (this.synchronizingObject)
            {
              // If the connection was terminated while reading, the packet is discarded and the
              // loop ends.
              if ((this.connections == null) || (!this.connections.containsKey(pairingUrl)))
              {
                break;
              }
            }
            if (transportLayer != null)
            {
              Packet packet2 = this.networkLayerShouldSimulateIncomingPacketProblems(packet);
              if (packet2 != null)
              {
                // only well-formed packets are passed on
                if (packet2.verifyChecksum())
                {
                  this.onNetworkLayerWillProcessIncomingPacketForConnection(packet2, transportLayer.sessionLayer());
                  transportLayer.networkLayerDidReceivePacket(this, packet2);
                }
                else
                {
                  // index equals the full packet length at this point.
                  this.onNetworkLayerDidReceiveMalformedPacketFromConnection(packet2, index, transportLayer.sessionLayer());
                }
              }
            }
            // Cleared before the next packet is read into it.
            Bits.setBytesToZero(packet.buffer, 0, packet.buffer.length);
          }
        }
      }
      // Reached after any exit from the read loop; the call does nothing if the transport is no
      // longer in the map.
      synchronized (this.synchronizingObject)
      {
        this.networkLayerShouldTerminateConnectionForTransportLayer(transportLayer, "Clean disconnect from wifi network layer.");
      }
    }
  }

  /**
   * Accepts TCP peers until serverSocket is cleared or closed; each accepted socket becomes a
   * registered connection with its own reader thread running clientStreamSocketThread.
   */
  private void serverStreamSocketThread()
  {
    while (true)
    {
      ServerSocket serverSocket;
      Socket socket;
      synchronized (this.synchronizingObject)
      {
        serverSocket = this.serverSocket;
      }
      if (serverSocket == null) return;
      try
      {
        // Blocks; closing the server socket in networkLayerShouldShutdown makes accept throw,
        // which ends the thread.
        socket = serverSocket.accept();
      }
      catch (Exception e)
      {
        return;
      }
      synchronized (this.synchronizingObject)
      {
        if (this.connections == null)
        {
          // the layer was shut down before we could process the socket
          WiFiNetworkLayer.close(socket);
          return;
        }

        // Keyed by the remote address and port, built the same way as the keys of the UDP path.
        PairingUrl pairingUrl = new PairingUrl(socket.getRemoteSocketAddress(), 1);

        // A second connection from the same address and port replaces the first, closing its
        // socket and reader thread.
        if (this.connections.containsKey(pairingUrl))
        {
          Connection connection = this.connections.get(pairingUrl);
          this.connections.remove(pairingUrl);
          connection.close();
        }
        TransportLayer transportLayer = this.transportLayerClassFactory.createTransportLayer(this);
        SessionLayer sessionLayer = this.sessionLayerClassFactory.createSessionLayer(transportLayer);
        transportLayer.setOptions(options);

        Connection connection = new Connection();
        connection.udp = false;
        connection.pairingUrl = pairingUrl;
        connection.socket = socket;
        connection.transportLayer = transportLayer;
        this.connections.put(pairingUrl, connection);

        DeviceStatus.Network.CURRENT.put(this, 12289, null);
        if (this.devInfo != null) this.devInfo.setInUse(true);
        // The transport is told first, then listeners; either may terminate the connection, and
        // the reader starts only if it is still registered.
        transportLayer.networkLayerDidAcceptIncomingConnection(this);
        this.onNetworkLayerDidEstablishConnection(sessionLayer);

        // the connection just added may have been removed by the callbacks above
        if (this.connections.containsKey(pairingUrl))
        {
          connection.thread = new Thread(new Runnable()
          {
            @Override
            public void run()
            {
              try
              {
                clientStreamSocketThread(pairingUrl);
              }
              catch (Exception e)
              {
                DeviceStatus.Network.CURRENT.put(this, 65535, e);
                onNetworkLayerDidThrowExceptionInBackgroundFunction(e, String.format(Locale.ROOT, "WiFiNetworkLayer.clientStreamSocketThread(%s)", pairingUrl));
              }
            }
          }, String.format(Locale.ROOT, "%s[WiFiNetworkLayer.clientStreamSocketThread(%s)]", this.name(), pairingUrl));
          connection.thread.setContextClassLoader(Thread.currentThread().getContextClassLoader());
          connection.thread.start();
        }

      }
    }
  }

  /**
   * Runs on the packet timer. Under the lock it expires penalty-box entries, snapshots connections
   * and sends a due advertisement; the transport timer tasks then run on the snapshot outside the
   * lock, so a slow task does not hold the lock the receive threads need.
   */
  @Override
  protected void networkLayerPacketTimerTicked()
  {
    ArrayList<Connection> tmpConnections;
    long millis = this.networkLayerCurrentTimeMillis();
    synchronized (this.synchronizingObject)
    {
      if (this.connections == null) return;

      // Expired keys are collected first and removed after the loop, because removing from a
      // TreeMap while iterating its entry set would throw ConcurrentModificationException.
      ArrayList<PairingUrl> bad = null;
      if (this.penaltybox != null)
      {
        for (Map.Entry<PairingUrl, Connection> entry : this.penaltybox.entrySet())
        {
          // Example: a peer terminated at 10000 ms has expiry 14000; the first tick at or after
          // 14000 removes it and its datagrams are accepted again.
          if ((entry.getValue().penaltybox > 0) && (entry.getValue().penaltybox <= millis))
          {
            if (bad == null) bad = new ArrayList<PairingUrl>();
            bad.add(entry.getKey());
          }
        }
        if (bad != null)
        {
          for (PairingUrl bad_url : bad)
          {
            this.penaltybox.remove(bad_url);
          }
        }
      }

      tmpConnections = new ArrayList<Connection>(this.connections.values());

      // advertisingSocket is null in discovery and direct modes or after a failed join, which
      // disables sending.
      if ((this.advertisingSocket != null) && (this.nextTimeToSendAdvertisingPacket <= millis))
      {
        // Scheduled from the current tick, so a late tick shifts later advertisements, e.g. sent
        // at 7100 means the next one at 10600 or later.
        this.nextTimeToSendAdvertisingPacket = millis + ADVERTISING_INTERVAL_MILLIS;
        Packet advertisingPacket = this.networkLayerAdvertisingPacket(this.advertisingStatusPacket);
        this.advertisingStatusPacket = !this.advertisingStatusPacket;
        // Sent to the group address and port of ADVERTISING_PAIRING_URL, the same ones discovery
        // listens on.
        DatagramPacket datagramPacket = new DatagramPacket(advertisingPacket.buffer, 0, advertisingPacket.buffer.length, WiFiNetworkLayer.ADVERTISING_PAIRING_URL.getInetAddress(), WiFiNetworkLayer.ADVERTISING_PAIRING_URL.port);
        try
        {
          this.advertisingSocket.send(datagramPacket);
        }
        catch (Exception e)
        {
          // advertising is best effort
        }
      }
    }
    for (Connection connection : tmpConnections)
    {
      connection.transportLayer.transportLayerShouldExecuteTimerTasks(this, millis);
    }
  }

  /**
   * Receives every datagram on the advertising port into one buffer of Packet.MTU.MAX_VALUE bytes.
   * The sender address selects its connection; an unknown sender not in the penalty box becomes a
   * new UDP connection on its first datagram, which is then processed too. Ends when
   * datagramSocket is cleared or closed or connections becomes null, then reports that advertising
   * stopped.
   */
  private void serverDatagramSocketThread()
  {
    DeviceStatus.Network.CURRENT.put(this, 1, null);

    if (this.devInfo != null)
    {
      this.devInfo.setInUse(false);
    }
    this.onNetworkLayerDidStartAdvertising(this.devInfo);
    int totalLength = Packet.MTU.MAX_VALUE;
    byte[] bytes = new byte[totalLength];

    while (true)
    {
      DatagramSocket datagramSocket;
      synchronized (this.synchronizingObject)
      {
        datagramSocket = this.datagramSocket;
      }
      if (datagramSocket == null)
      {
        break;
      }
      else
      {
        DatagramPacket datagramPacket = new DatagramPacket(bytes, 0, totalLength);
        try
        {
          // this is a blocking operation
          datagramSocket.receive(datagramPacket);
        }
        catch (IOException e)
        {
          break;
        }

        Packet packetReceived = null;
        Packet packetToSend = null;
        PairingUrl pairingUrl = new PairingUrl(datagramPacket.getSocketAddress(), 1);
        TransportLayer transportLayer = null;

        synchronized (this.synchronizingObject)
        {
          if (this.connections == null)
          {
            break;
          }
          else
          {
            if ((this.penaltybox != null) && (this.penaltybox.containsKey(pairingUrl)))
            {
              // Peers terminated within the last PENALTY_BOX_TIMEOUT ms are ignored, so a late
              // datagram cannot recreate the connection that was just closed.
              continue;
            }
            else
            {
              Connection connection = this.connections.get(pairingUrl);
              if (connection != null) transportLayer = connection.transportLayer;

              if (transportLayer == null)
              {
                transportLayer = this.transportLayerClassFactory.createTransportLayer(this);
                SessionLayer sessionLayer = this.sessionLayerClassFactory.createSessionLayer(transportLayer);
                transportLayer.setOptions(this.options);

                connection = new Connection();
                connection.udp = true;
                connection.pairingUrl = pairingUrl;
                connection.transportLayer = transportLayer;
                this.connections.put(pairingUrl, connection);

                DeviceStatus.Network.CURRENT.put(this, 12289, null);
                if (this.devInfo != null) this.devInfo.setInUse(true);
                transportLayer.networkLayerDidAcceptIncomingConnection(this);
                this.onNetworkLayerDidEstablishConnection(sessionLayer);

                // If a callback terminated the new connection, its first datagram is dropped.
                if (!this.connections.containsKey(pairingUrl)) continue;
              }
              // The datagram is cut to the transport's packet length or copied short: a 1500-byte
              // datagram into a 1024-byte packet copies 1024 bytes, a 200-byte one copies 200.
              packetReceived = new Packet(transportLayer.transportLayerPacketCharacteristics().bytesPerPacket());
              Bits.copyBytes(
                packetReceived.buffer, 0,
                bytes, 0,
                Math.min(datagramPacket.getLength(), packetReceived.buffer.length)
                );
            }
          }
        }
        if (transportLayer != null)
        {
          packetToSend = this.networkLayerShouldSimulateIncomingPacketProblems(packetReceived);
          if (packetToSend == null)
          {
            continue;
          }
          else if (!packetToSend.verifyChecksum())
          {
            // Reports the datagram's received length, which may differ from the packet length.
            this.onNetworkLayerDidReceiveMalformedPacketFromConnection(packetToSend, datagramPacket.getLength(), transportLayer.sessionLayer());
          }
          else
          {
            this.onNetworkLayerWillProcessIncomingPacketForConnection(packetToSend, transportLayer.sessionLayer());
            transportLayer.networkLayerDidReceivePacket(this, packetToSend);
          }
        }
      }
    }

    // Status and devInfo are reset and listeners told advertising stopped, whether the loop ended
    // by a socket error or by shutdown.
    DeviceStatus.Network.CURRENT.put(this, 0, null);
    if (this.devInfo != null) this.devInfo.setInUse(false);
    this.onNetworkLayerDidStopAdvertising(null);
  }

  /**
   * Two stages. With graceful true it first closes the server socket and, on the first such call,
   * asks each transport to initiate shutdown; if any agrees it returns true with connections still
   * open, and later graceful calls keep returning true until the map is empty. Otherwise it
   * detaches every socket, thread and map under the lock, then closes and kills them outside it.
   * Returns false when some thread did not die.
   */
  @Override
  public boolean networkLayerShouldShutdown(boolean graceful)
  {
    boolean success = true;
    IllegalStateException exception = null;
    ServerSocket serverSocket;
    DatagramSocket datagramSocket;
    MulticastSocket advertisingSocket;
    MulticastSocket discoverySocket;
    ArrayList<Thread> threads;
    TreeMap<PairingUrl, Connection> connections;
    boolean closedServerSocket = false;
    boolean wasActive;

    if (graceful)
    {
      synchronized (this.synchronizingObject)
      {
        serverSocket = this.serverSocket;
        this.serverSocket = null;
        if (serverSocket != null)
        {
          try
          {
            serverSocket.close();
          }
          catch (IOException e) { }
          closedServerSocket = true;
        }

        // transportLayerShouldInitiateShutdown is asked of every connection, not only until the
        // first agrees.
        if (!this.gracefulShutdown)
        {
          this.gracefulShutdown = true;
          boolean allow = false;
          if (this.connections != null)
          {
            for (Connection connection : this.connections.values())
            {
              if (connection.transportLayer.transportLayerShouldInitiateShutdown("WiFiNetworkLayer.networkLayerShouldShutdown"))
              {
                allow = true;
              }
            }
          }
          if (allow)
          {
            // the transport layers finish the shutdown of their connections themselves
            return true;
          }
          // No transport took over, so the flag is cleared and the hard teardown below runs at
          // once.
          this.gracefulShutdown = false;
        }
        else
        {
          if ((this.connections != null) && !this.connections.isEmpty())
          {
            return true;
          }
        }
      }
    }

    synchronized (this.synchronizingObject)
    {
      serverSocket = this.serverSocket;
      this.serverSocket = null;
      // wasActive decides whether onNetworkLayerDidShutdown fires; the start methods call this on
      // an idle layer, and no event is raised then. A server socket closed in the graceful stage
      // still counts as active.
      wasActive = closedServerSocket || (this.datagramSocket != null) || (this.advertisingSocket != null) || (this.discoverySocket != null) || ((this.connections != null) && !this.connections.isEmpty());
      datagramSocket = this.datagramSocket;
      this.datagramSocket = null;
      advertisingSocket = this.advertisingSocket;
      this.advertisingSocket = null;
      discoverySocket = this.discoverySocket;
      this.discoverySocket = null;
      threads = this.threads;
      this.threads = null;
      this.networkLayerShouldStopPacketTimer();
      connections = this.connections;
      // Nulling connections is the stop signal: every worker re-checks it under the lock and ends.
      this.connections = null;
      this.penaltybox = null;
      this.gracefulShutdown = false;
    }

    if (connections != null)
    {
      // iterate outside the synchronized block (above) to avoid potential deadlocks
      for (Connection connection : connections.values())
      {
        SessionLayer sessionLayer = connection.transportLayer.sessionLayer();
        // Each transport is told its connection ended before listeners hear of it, then the socket
        // and reader thread are closed.
        connection.transportLayer.networkLayerDidTerminateConnection(this);
        this.onNetworkLayerDidAbolishConnection(sessionLayer);
        DeviceStatus.Network.CURRENT.put(this, 1, null);
        if (this.devInfo != null) this.devInfo.setInUse(false);
        connection.close();
      }
    }
    // Closing the sockets makes blocked receive and accept calls throw, which lets the threads
    // below leave their loops before they are killed.
    if (datagramSocket != null)
    {
      datagramSocket.close();
    }
    if (advertisingSocket != null)
    {
      advertisingSocket.close();
    }
    if (discoverySocket != null)
    {
      discoverySocket.close();
    }
    if (serverSocket != null)
    {
      try
      {
        serverSocket.close();
      }
      catch (IOException e) { }
    }
    if (threads != null)
    {
      for (Thread thread : threads)
      {
        // Every thread is attempted even after one fails, and any failure turns the result false.
        if (!Threads.kill(thread, 1850)) success = false;
      }
    }
    if (wasActive)
    {
      DeviceStatus.Network.CURRENT.put(this, 0, null);
      // Listeners receive an IllegalStateException when some thread survived Threads.kill.
      this.onNetworkLayerDidShutdown(!success ? new IllegalStateException("Not all threads were shut down cleanly") : exception);
    }

    return success;
  }

  /**
   * Linear search by identity, since the map is keyed by address, not transport; returns null when
   * the layer is stopped or the transport is unknown. Callers already hold the lock, and taking it
   * again is allowed because Java monitors are reentrant.
   */
  private Connection connectionForTransportLayer(TransportLayer transportLayer)
  {
    synchronized (this.synchronizingObject)
    {
      if (this.connections != null)
      {
        for (Map.Entry<PairingUrl, Connection> entry : this.connections.entrySet())
        {
          Connection connection = entry.getValue();
          if (connection.transportLayer == transportLayer)
          {
            return connection;
          }
        }
      }
    }
    return null;
  }

  /**
   * The checksum is computed before the simulation, so simulated corruption reaches the peer as a
   * bad checksum. UDP connections send through datagramSocket to the peer's address; TCP ones
   * write the whole buffer to the socket. A write failure terminates the connection, and a packet
   * for an unknown transport is dropped.
   */
  @Override
  public void networkLayerShouldSendPacketFromTransportLayer(Packet packet, TransportLayer transportLayer)
  {
    Packet packetToSend = null;

    packet.updateChecksum();
    packetToSend = this.networkLayerShouldSimulateOutgoingPacketProblems(packet);
    if (packetToSend != null)
    {
      synchronized (this.synchronizingObject)
      {
        Connection connection = connectionForTransportLayer(transportLayer);
        if (connection == null) return;
        if (connection.udp)
        {
          // In advertising mode this is the shared server socket, in discovery mode the socket
          // connected to the found peer.
          if (this.datagramSocket != null)
          {
            this.onNetworkLayerWillSendOutgoingPacketForConnection(packetToSend, transportLayer.sessionLayer());
            try
            {
              DatagramPacket datagramPacket = new DatagramPacket(packetToSend.buffer, 0, packetToSend.buffer.length, connection.pairingUrl.toSocketAddress());
              this.datagramSocket.send(datagramPacket);
            }
            catch (IOException e)
            {
              networkLayerShouldTerminateConnectionForTransportLayer(transportLayer, "IO Exception writing packet: " + e.getMessage());
            }
          }
        }
        else if (connection.socket != null)
        {
          this.onNetworkLayerWillSendOutgoingPacketForConnection(packetToSend, transportLayer.sessionLayer());
          try
          {
            // Written under the lock, so a concurrent terminate cannot close the socket midway
            // through the write.
            connection.socket.getOutputStream().write(packetToSend.buffer, 0, packetToSend.buffer.length);
          }
          catch (IOException e)
          {
            networkLayerShouldTerminateConnectionForTransportLayer(transportLayer, "IO Exception writing packet: " + e.getMessage());
          }
        }
      }
    }
  }

  /**
   * Removes the connection, closes it and tells the transport and listeners. A UDP connection is
   * parked in penaltybox, e.g. terminated at 20000 means datagrams from that address are ignored
   * until the tick at or after 24000; TCP connections are not parked. Does nothing when the layer
   * is stopped or the transport is unknown, so repeated calls change nothing.
   */
  @Override
  public void networkLayerShouldTerminateConnectionForTransportLayer(TransportLayer transportLayer, String reason)
  {
    synchronized (this.synchronizingObject)
    {
      if (this.connections != null)
      {
        Connection connection = connectionForTransportLayer(transportLayer);
        if (connection != null)
        {
          this.connections.remove(connection.pairingUrl);
          if (connection.socket == null)
          {
            this.penaltybox.put(connection.pairingUrl, connection);
            connection.penaltybox = this.networkLayerCurrentTimeMillis() + PENALTY_BOX_TIMEOUT;
          }
          // For a TCP connection this kills its reader thread, which is the calling thread when
          // the reader itself ended the connection.
          connection.close();

          SessionLayer sessionLayer = transportLayer.sessionLayer();
          transportLayer.networkLayerDidTerminateConnection(this);
          this.onNetworkLayerDidAbolishConnection(sessionLayer);
          DeviceStatus.Network.CURRENT.put(this, 1, null);
          if (this.devInfo != null) this.devInfo.setInUse(false);
        }
      }
    }
  }

  @Override
  public PairingUrl networkLayerPairingUrlForTransportLayer(TransportLayer transportLayer)
  {
    synchronized (this.synchronizingObject)
    {
      if (this.connections != null)
      {
        Connection connection = connectionForTransportLayer(transportLayer);
        if (connection != null)
        {
          return connection.pairingUrl;
        }
      }
    }
    return null;
  }

  @Override
  public List<TransportLayer> networkLayerGetActiveTransportLayers()
  {
    // A new list, so callers may iterate it while connections change.
    List<TransportLayer> transportLayers = new ArrayList<TransportLayer>();
    synchronized (this.synchronizingObject)
    {
      if (this.connections != null)
      {
        for (Connection connection : this.connections.values())
        {
          transportLayers.add(connection.transportLayer);
        }
      }
    }
    return transportLayers;
  }

  @Override
  public PairingUrl networkLayerPairingUrlUsedToStartConnection()
  {
    // Null until a connect or discover call, and not cleared by shutdown.
    return this.deviceConnectionPairingUrl;
  }

  @Override
  public long networkLayerCurrentTimeMillis()
  {
    return System.currentTimeMillis();
  }

  @Override
  public boolean networkLayerShouldUpdateAdvertisedDeviceInformation(DeviceInformation devInfo)
  {
    synchronized (this.synchronizingObject)
    {
      // Compares against the currently advertised devInfo through the base class overload, under
      // the lock.
      return this.networkLayerShouldUpdateAdvertisedDeviceInformation(devInfo, this.devInfo);
    }
  }

  @Override
  public NetworkLayer.PacketCharacteristics networkLayerMaxPacketCharacteristics()
  {
    // The base characteristics with length and rate replaced by the static maximums, 1460 bytes
    // and 800 packets per second unless static initialization read overrides.
    NetworkLayer.PacketCharacteristics maxPacketCharacteristics = super.networkLayerMaxPacketCharacteristics();
    maxPacketCharacteristics.setBytesPerPacket(MAXIMUM_RECOMMENDED_PACKET_LENGTH);
    maxPacketCharacteristics.setPacketsPerSecond(MAXIMUM_RECOMMENDED_PACKET_RATE);
    return maxPacketCharacteristics;
  }
}
