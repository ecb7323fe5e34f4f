/*
 * Handles one UDP request on its own thread. run checks for the four 0xff prefix bytes, then
 * dispatches on the command text that follows to heartbeat, getservers or register handling.
 * Heartbeats go to a HeartbeatHandler looked up by type in a class-wide map; the static block
 * fills it with defaults and configure may add to or override them. getservers asks the shared
 * ServerStateManager for matching servers, has a ProtocolVersionHandler encode them, and sends the
 * blocks back in one or more datagrams on the listener's socket. A registration decodes a packed
 * address and port into a ServerData and adds it to the manager.
 */
package de.lantero.q3master;

import de.lantero.q3master.handler.heartbeat.FlatlineHeartbeat;
import de.lantero.q3master.handler.heartbeat.QuakeArenaHeartbeat;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.apache.log4j.Category;

public class RequestHandler extends Thread {
    /**
     * Raw datagram payload, already cut to the received length by the listener.
     */
    protected byte[] _request = null;
    protected InetAddress _address = null;
    protected int _port = -1;
    protected DatagramSocket _socket = null;
    /**
     * Shared server registry, passed on to heartbeat handlers and used for lookups and
     * registrations.
     */
    protected ServerStateManager _handler = null;
    private static Category CAT = Category.getInstance(RequestHandler.class.getName());
    private static Category LOG_CAT = Category.getInstance("q3master.request");
    /**
     * The trailing space is part of the match, so the heartbeat type starts right after it.
     */
    protected static final String REQ_STR_HEARTBEAT = "heartbeat ";
    protected static final String REQ_STR_GETSERVERS = "getservers";
    protected static final String REQ_STR_REGISTRATION = "register";
    /**
     * Maps a heartbeat type string, the text after "heartbeat ", to a handler instance; the map is
     * shared by all handler threads.
     */
    protected static Map _heartbeatHandlers = new HashMap();


    public RequestHandler(byte[] requestData, InetAddress address, int port, DatagramSocket socket, ServerStateManager handler) {
        super("RequestHandler_" + address + ":" + port);
        _handler = handler;
        _request = requestData;
        _address = address;
        _port = port;
        _socket = socket;
    }


    static {
        _heartbeatHandlers.put("QuakeArena-1", new QuakeArenaHeartbeat());//QuakeIII (QuakeArena-1) heartbeat messages
        _heartbeatHandlers.put("Wolfenstein-1", new QuakeArenaHeartbeat());
        _heartbeatHandlers.put("WolfFlatline-1", new FlatlineHeartbeat());
        _heartbeatHandlers.put("EnemyTerritory-1", new QuakeArenaHeartbeat());
        _heartbeatHandlers.put("ETFlatline-1", new FlatlineHeartbeat());
    }


    /**
     * Loads each configured class by name, which needs a public no-argument constructor. An entry
     * replaces a built-in handler with the same type. A class that fails to load, instantiate or
     * cast is logged and skipped, and any earlier entry for that type stays in place.
     */
    public static void configure(Configuration config) {
        Map handlers = config.getHeartbeatHandlers();
        Iterator it = handlers.keySet().iterator();

        while (it.hasNext()) {
            String type = (String) it.next();
            String className = (String) handlers.get(type);

            try {
                Class cl = Class.forName(className);
                HeartbeatHandler hbh = (HeartbeatHandler) cl.newInstance();
                _heartbeatHandlers.put(type, hbh);
            } catch (Exception e) {
                CAT.warn("cannot instantiate heartbeat handler class '" + className + "' for type " + type);
            }
        }
    }


    public void run() {
        if (_request.length < 16) {
            LOG_CAT.error("request too short (" + _request.length + " bytes)");
            return;
        }

        for (int i = 0; i < 4; i++) {
            // Java bytes are signed, so 0xff compares as -1.
            if (-1 != _request[i]) {
                LOG_CAT.error("byte #" + i + " should be 0xff, but it is " + _request[i]);
                return;
            }
        }


        // The comparison is strictly greater, so at least one byte of type text must follow the
        // prefix and "heartbeat ".
        if (_request.length > 4 + REQ_STR_HEARTBEAT.length()) {
            boolean found = true;

            for (int i = 4; i < 4 + REQ_STR_HEARTBEAT.length(); i++) {
                byte b = _request[i];
                char c = REQ_STR_HEARTBEAT.charAt(i - 4);

                // The byte is widened and compared with the char code, so only ASCII bytes can
                // match.
                if (b != c) {
                    found = false;

                    break;
                }
            }

            if (found) {
                LOG_CAT.info("got a heartbeat from " + _address.getHostAddress() + ":" + _port);
                // The type is everything after the prefix and "heartbeat ", and trim strips
                // surrounding whitespace; for example, a request ending in "heartbeat
                // QuakeArena-1\n" gives "QuakeArena-1".
                String heartbeatType = new String(_request, REQ_STR_HEARTBEAT.length() + 4, _request.length - (REQ_STR_HEARTBEAT.length() + 4));
                heartbeatType = heartbeatType.trim();
                CAT.info("heartbeat type from " + _address.getHostAddress() + " is " + heartbeatType);
                handleHeartBeat(heartbeatType);

                return;
            }
        }

        if (_request.length > 4 + REQ_STR_GETSERVERS.length()) {
            boolean found = true;

            for (int i = 4; i < 4 + REQ_STR_GETSERVERS.length(); i++) {
                byte b = _request[i];
                char c = REQ_STR_GETSERVERS.charAt(i - 4);

                if (b != c) {
                    found = false;

                    break;
                }
            }

            if (found) {
                handleGetServer();

                return;
            }
        }

        // Needs the 4 prefix bytes, the 8 bytes of "register", 4 address bytes and 2 port bytes:
        // 4+8+6 = 18 bytes.
        if (_request.length >= 4 + REQ_STR_REGISTRATION.length() + 6) {
            boolean found = true;

            for (int i = 4; i < 4 + REQ_STR_REGISTRATION.length(); i++) {
                byte b = _request[i];
                char c = REQ_STR_REGISTRATION.charAt(i - 4);

                if (b != c) {
                    found = false;

                    break;
                }
            }

            if (found) {
                handleRegistration();

                return;
            }
        }

        LOG_CAT.error("error: unkown request!");
    }


    /**
     * Matches the exact type string; an unknown type is only logged, and the sender gets no reply.
     */
    public void handleHeartBeat(String heartbeatType) {
        HeartbeatHandler handler = (HeartbeatHandler) _heartbeatHandlers.get(heartbeatType);

        if (null != handler) {
            handler.handleHeartbeat(_address, _port, _handler);
        } else {
            CAT.warn("no known handler for heartbeat type " + heartbeatType);
        }
    }


    /**
     * Parses "getservers <protocol> [empty|full] [empty|full]". If the protocol token is missing
     * or not a number, protocol stays -1 and parsing stops.
     */
    public void handleGetServer() {
        int protocol = -1;
        boolean full = false;
        boolean empty = false;
        // Offset 15 = 4 prefix bytes + 10 for "getservers" + 1 separator byte, which is skipped
        // without being checked.
        String s = new String(_request, REQ_STR_GETSERVERS.length() + 5, _request.length - (REQ_STR_GETSERVERS.length() + 5));
        LOG_CAT.info("got a getServers request: <" + s + "> from " + _address.getHostAddress() + ":" + _port);

        StringTokenizer st = new StringTokenizer(s, " ");

        // A missing token ends parsing quietly and keeps any flags already set; words other than
        // "empty" and "full" are ignored.
        try {
            String prot = (String) st.nextElement();
            protocol = Integer.parseInt(prot);

            String first = (String) st.nextElement();

            if (first.equals("empty")) {
                empty = true;
            }

            if (first.equals("full")) {
                full = true;
            }

            first = (String) st.nextElement();

            if (first.equals("empty")) {
                empty = true;
            }

            if (first.equals("full")) {
                full = true;
            }
        } catch (NoSuchElementException ex) {
        } catch (NumberFormatException ex) {
        }

        CAT.debug("protocol=" + protocol);

        if (full) {
            CAT.debug("include full servers");
        }

        if (empty) {
            CAT.debug("include empty servers");
        }

        // A null result means no server matched, and then no reply is sent at all.
        ServerData[] sda = _handler.getAllServers(protocol, full, empty);

        if (null == sda) {
            CAT.debug("got no servers from handler");

            return;
        } else {
            CAT.info("got " + sda.length + " servers from handler");
        }

        // The encoder is chosen by the requested protocol, or by -1 when none was parsed.
        ProtocolVersionHandler pvh = ProtocolVersionHandlerFactory.getProtocolVersionHandler(protocol);

        if (null == pvh) {
            LOG_CAT.error("error: can't create ProtocolHandler for protocol version " + protocol);

            return;
        }

        byte[][] responses = pvh.createResponse(sda);

        if (null == responses) {
            LOG_CAT.error("error: ProtocolHandler doesn't create response :(");

            return;
        }

        sendResponses(responses, pvh);
    }


    /**
     * After "register" come four address bytes, then the port as two bytes with the high-order
     * byte first, the same layout ServerStateManager.addServerByBroadcast sends.
     */
    public void handleRegistration() {
        CAT.debug("got registration request");

        int[] addr = new int[4];
        int[] port = new int[2];
        int offset = 4 + REQ_STR_REGISTRATION.length();

        for (int i = 0; i < 4; i++) {
            byte b = _request[i + offset];

            // Maps signed bytes back to 0..255; for example, byte -64 becomes 192.
            if (b < 0) {
                addr[i] = 256 + b;
            } else {
                addr[i] = b;
            }
        }

        port[0] = _request[offset + 4];
        port[1] = _request[offset + 5];

        if (0 > port[0]) {
            port[0] = 256 + port[0];
        }

        if (0 > port[1]) {
            port[1] = 256 + port[1];
        }

        // Example: bytes 0x6D and 0x1E give 109*256+30 = 27950.
        int serverPort = port[0] * 256 + port[1];

        String address = "" + addr[0] + "." + addr[1] + "." + addr[2] + "." + addr[3];
        ServerData sd = new ServerData();

        try {
            // If this lookup fails, the error is logged and _serverAddress stays null.
            sd._serverAddress = InetAddress.getByName(address);
        } catch (UnknownHostException ex) {
            CAT.error(ex);
        }

        sd._serverPort = serverPort;
        // The registration counts as a fresh heartbeat, so the server timeout is measured from
        // now.
        sd._lastHeartBeat = System.currentTimeMillis();
        CAT.debug("registering server");

        _handler.addServerByRegistration(sd);
    }


    /**
     * Splits the encoded blocks into datagrams of at most getMaxBlocksPerResponse blocks each,
     * wrapping each datagram in a newly created header and footer. Every block array must hold at
     * least getBytesPerBlock bytes.
     */
    protected void sendResponses(byte[][] responses, ProtocolVersionHandler pvh) {
        int numPerPacket = pvh.getMaxBlocksPerResponse();
        int bytesPerBlock = pvh.getBytesPerBlock();
        int blockCount = responses.length;
        int blockOffset = 0;

        while (true) {
            // Example with 250 blocks and 112 per packet: packets of 112, 112 and 26 blocks, and
            // the short third packet ends the loop; with zero blocks a single header-plus-footer
            // packet is sent.
            int blocks = Math.min(blockCount, numPerPacket);
            byte[] hdr = pvh.createResponseHeader();
            byte[] ftr = pvh.createResponseFooter();
            byte[] packetData = new byte[hdr.length + ftr.length + blocks * bytesPerBlock];
            System.arraycopy(hdr, 0, packetData, 0, hdr.length);

            for (int i = 0; i < blocks; i++) {
                System.arraycopy(responses[i + blockOffset], 0, packetData, hdr.length + i * bytesPerBlock, bytesPerBlock);
            }

            System.arraycopy(ftr, 0, packetData, hdr.length + blocks * bytesPerBlock, ftr.length);

            try {
                DatagramPacket packet = new DatagramPacket(packetData, packetData.length, _address, _port);
                CAT.debug("sending reponse (" + packetData.length + " bytes) to " + packet.getAddress().getHostAddress() + ":" + packet.getPort());

                _socket.send(packet);

                synchronized (this) {
                    // Waits on its own monitor with nothing to notify it, so this pauses about 500
                    // ms after each datagram.
                    wait(500);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // A packet with fewer than the maximum blocks is the last one.
            if (blocks < numPerPacket) {
                break;
            }

            // When the remaining count exactly fills one packet, that packet was the last; for
            // example, 224 blocks at 112 per packet give two packets and no empty third.
            if (blockCount == numPerPacket) {
                break;
            }

            blockOffset += numPerPacket;
            blockCount -= numPerPacket;
        }
    }
}
