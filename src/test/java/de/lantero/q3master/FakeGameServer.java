package de.lantero.q3master;

import java.io.File;
import java.io.FileWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays a game server on 127.0.0.1: answers "getstatus" with its protocol, slots and players.
 * Also holds the packet helpers the tests share.
 */
public class FakeGameServer extends Thread {

    public static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    public final DatagramSocket socket;
    private final int _protocol;
    private final int _maxClients;
    private final int _players;

    public FakeGameServer(int protocol, int maxClients, int players) throws Exception {
        // Port 0 lets the system pick a free port, so fake servers never clash; entry() reads the
        // chosen port back.
        socket = new DatagramSocket(new InetSocketAddress(LOOPBACK, 0));
        _protocol = protocol;
        _maxClients = maxClients;
        _players = players;
        // A daemon thread, so a server left running does not keep the test JVM alive.
        setDaemon(true);
        start();
    }

    /** "127.0.0.1:port", as the list entries are written by entries(). */
    public String entry() {
        return "127.0.0.1:" + socket.getLocalPort();
    }

    public void run() {
        try {
            while (true) {
                DatagramPacket p = new DatagramPacket(new byte[1400], 1400);
                socket.receive(p);
                // Skips the four 0xff header bytes. A packet under four bytes gives a negative
                // length and throws, which ends the thread like a closed socket.
                String text = new String(p.getData(), 4, p.getLength() - 4, StandardCharsets.ISO_8859_1);
                if (text.startsWith("getstatus")) {
                    StringBuilder sb = new StringBuilder("statusResponse\n\\sv_maxclients\\" + _maxClients
                                                         + "\\protocol\\" + _protocol + "\n");
                    for (int i = 0; i < _players; i++) {
                        sb.append("0 50 \"player").append(i).append("\"\n");
                    }
                    send(socket, p.getAddress(), p.getPort(), sb.toString());
                }
            }
        } catch (Exception ex) {
            // socket closed
        }
    }

    /** Sends "heartbeat TYPE\n" from this server's socket to a master on 127.0.0.1. */
    public void heartbeat(String type, int masterPort) throws Exception {
        send(socket, LOOPBACK, masterPort, "heartbeat " + type + "\n");
    }

    /** A connectionless packet: four 0xff bytes, then the text. */
    public static byte[] packet(String text) {
        return ("\u00ff\u00ff\u00ff\u00ff" + text).getBytes(StandardCharsets.ISO_8859_1);
    }

    public static void send(DatagramSocket s, InetAddress to, int port, String text) throws Exception {
        byte[] data = packet(text);
        s.send(new DatagramPacket(data, data.length, to, port));
    }

    /** The next packet's bytes, or null when none comes within the time. */
    public static byte[] receive(DatagramSocket s, int timeoutMs) throws Exception {
        s.setSoTimeout(timeoutMs);
        // 65535 bytes hold any UDP payload, so a long answer is never cut.
        DatagramPacket p = new DatagramPacket(new byte[65535], 65535);
        try {
            s.receive(p);
        } catch (SocketTimeoutException ex) {
            return null;
        }
        // The buffer is larger than the packet, so only the received length is copied.
        byte[] data = new byte[p.getLength()];
        System.arraycopy(p.getData(), 0, data, 0, data.length);
        return data;
    }

    /** The "a.b.c.d:port" entries of one getserversResponse packet. */
    public static List<String> entries(byte[] response) {
        // Byte 4 on, after the 0xff header, the 18 letters of "getserversResponse"; checked only
        // when assertions are on.
        assert new String(response, 4, 18, StandardCharsets.ISO_8859_1).equals("getserversResponse");
        List<String> result = new ArrayList<>();
        for (int pos = 22; pos + 7 <= response.length; pos += 7) {
            result.add((response[pos + 1] & 255) + "." + (response[pos + 2] & 255) + "." + (response[pos + 3] & 255)
                       + "." + (response[pos + 4] & 255) + ":" + ((response[pos + 5] & 255) * 256 + (response[pos + 6] & 255)));
        }
        return result;
    }

    /** Asks a master on 127.0.0.1 "getservers ARGS" and returns the entries of all answer packets. */
    public static List<String> getservers(int masterPort, String args) throws Exception {
        try (DatagramSocket client = new DatagramSocket(new InetSocketAddress(LOOPBACK, 0))) {
            send(client, LOOPBACK, masterPort, "getservers " + args);
            List<String> result = new ArrayList<>();
            // Reads until one second passes with no packet, so a list split over several packets
            // is gathered whole; each call lasts at least that second.
            for (byte[] p = receive(client, 1000); null != p; p = receive(client, 1000)) {
                result.addAll(entries(p));
            }
            return result;
        }
    }

    /** Asks getservers until the entry is listed (or not), for up to five seconds. */
    public static boolean awaitListed(int masterPort, String args, String entry, boolean listed) throws Exception {
        // Each try ends with a silent second, so five tries take five seconds or more.
        for (int i = 0; i < 5; i++) {
            if (getservers(masterPort, args).contains(entry) == listed) {
                return true;
            }
        }
        return false;
    }

    /** Writes a config file with the given lines and returns its path. */
    public static String writeConfig(String text) throws Exception {
        File cfg = File.createTempFile("q3master", ".cfg");
        cfg.deleteOnExit();
        try (FileWriter w = new FileWriter(cfg)) {
            w.write(text);
        }
        return cfg.getPath();
    }
}
