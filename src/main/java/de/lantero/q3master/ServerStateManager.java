/*
 * Keeps the registry of live game servers in a Hashtable keyed by "address:port". A server is
 * stored only when a status query succeeds; otherwise any existing entry for it is dropped.
 * Servers found by broadcast are also announced to the configured master servers as register
 * packets. getAllServers expires entries whose last heartbeat is older than the timeout, then
 * filters the rest by fullness, emptiness and protocol, and each filter applies only when the
 * configuration enables it.
 */
package de.lantero.q3master;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.log4j.Category;

public class ServerStateManager {
    private Category CAT = Category.getInstance(ServerStateManager.class.getName());
    private Category LOG_CAT = Category.getInstance("q3master.status");
    protected Hashtable _servers = new Hashtable();
    /**
     * The default is 11 minutes in milliseconds; the constructor replaces it with the configured
     * value.
     */
    protected long _timeout = 11 * 60 * 1000;
    protected DateFormat _format = DateFormat.getTimeInstance(DateFormat.MEDIUM);
    protected static ServerStatusParser _statusParser = new ServerStatusParser();
    protected Configuration _config = null;

    public ServerStateManager() {
        _timeout = Configuration.getInstance().getServerTimeout();
        _config = Configuration.getInstance();
    }


    /**
     * A failed status query removes the server, so one that stops answering drops out on its next
     * add. Adding the same address and port again replaces the earlier entry.
     */
    public void addServer(ServerData data) {
        boolean state = _statusParser.queryServerStatus(data);

        if (state) {
            _servers.put(data._serverAddress.getHostAddress() + ":" + Integer.toString(data._serverPort), data);
            LOG_CAT.info(" - adding server with: " + data._serverAddress.getHostAddress() + ":" + Integer.toString(data._serverPort) +
                         "/protocol=" + data._protocol
                        );
        } else {
            _servers.remove(data._serverAddress.getHostAddress() + ":" + Integer.toString(data._serverPort));
            LOG_CAT.info(" - removing server with: " + data._serverAddress.getHostAddress() + ":" + Integer.toString(data._serverPort));
        }

        CAT.info("server count=" + _servers.size());
    }


    public void removeServer(ServerData data) {
        _servers.remove(data._serverAddress.getHostAddress() + ":" + Integer.toString(data._serverPort));
        LOG_CAT.info(" - removing server with: " + data._serverAddress.getHostAddress() + ":" + Integer.toString(data._serverPort));
        CAT.info("server count=" + _servers.size());
    }


    public void addServerByBroadcast(ServerData data) {
        addServer(data);

        if (null != Configuration.getInstance().getBroadcastMaster()) {
            String[] addrs = Configuration.getInstance().getBroadcastMaster();

            for (int i = 0; i < addrs.length; i++) {
                CAT.debug("sending registration to " + addrs[i]);

                // The layout is "register", the first four bytes of the address, then the port
                // with the high byte first, which is what RequestHandler.handleRegistration
                // decodes.
                byte[] command = new byte[14];
                command[0] = 'r';
                command[1] = 'e';
                command[2] = 'g';
                command[3] = 'i';
                command[4] = 's';
                command[5] = 't';
                command[6] = 'e';
                command[7] = 'r';
                command[8] = data._serverAddress.getAddress()[0];
                command[9] = data._serverAddress.getAddress()[1];
                command[10] = data._serverAddress.getAddress()[2];
                command[11] = data._serverAddress.getAddress()[3];
                // Example: port 27960 = 0x6D38 gives the bytes 0x6D and 0x38.
                command[12] = (byte) (data._serverPort >> 8);
                command[13] = (byte) (data._serverPort & 0xff);

                try {
                    // An IOException for one master is logged, and the loop goes on to the next
                    // master.
                    Util.sendRequest(addrs[i], command, null, 27950);
                } catch (IOException ex) {
                    CAT.error(ex);
                }
            }
        }
    }


    public void addServerByRegistration(ServerData data) {
        addServer(data);
    }


    public ServerData[] getAllServers() {
        // A protocol of -1 means any protocol.
        return getAllServers(-1, true, true);
    }


    public ServerData[] getAllServers(int protocol) {
        return getAllServers(protocol, true, true);
    }


    public ServerData[] getAllServers(boolean full, boolean empty) {
        return getAllServers( -1, full, empty);
    }


    /**
     * Expired entries are removed during the scan itself; Hashtable key enumerations do not throw
     * when the table changes.
     */
    public ServerData[] getAllServers(int protocol, boolean full, boolean empty) {
        long time = System.currentTimeMillis();
        Enumeration keys = _servers.keys();
        ArrayList v = new ArrayList();

        while (keys.hasMoreElements()) {
            Object o = keys.nextElement();
            ServerData sd = (ServerData) _servers.get(o);

            // Skips a key whose entry was removed between keys() and get().
            if ((null == sd) || (null == o)) {
                continue;
            }

            if ((time - sd._lastHeartBeat) > _timeout) {
                LOG_CAT.info("removing server with key " + o + " because of timeout since last heartbeat");
                _servers.remove(o);

                continue;
            }

            CAT.debug("server=" + sd._serverAddress + ":" + sd._serverPort);

            _config = Configuration.getInstance();

            // A server counts as full when players equals maxPlayers, so one with both still at -1
            // is treated as full.
            if (!full && (sd._players == sd._maxPlayers) && _config.filterFull()) {
                CAT.debug("filtered because full");

                continue;
            }

            if (!empty && (0 == sd._players) && _config.filterEmpty()) {
                CAT.debug("filtered because empty");

                continue;
            }

            // A protocol of -1 turns off protocol filtering.
            if (-1 != protocol) {
                if ((protocol != sd._protocol) && _config.filterProtocol()) {
                    CAT.debug("filtered because wrong protocol");

                    continue;
                }
            }

            CAT.debug("added server <" + sd._serverAddress + ":" + sd._serverPort + "> to result");
            v.add(sd);
        }

        // Returns null rather than an empty array when nothing matches, so callers must check for
        // null.
        if (0 == v.size()) {
            return null;
        } else {
            // toArray reuses this one-element array only when exactly one server matched;
            // otherwise it returns a new array of the right size.
            ServerData[] sda = new ServerData[1];
            sda = (ServerData[])v.toArray( sda );
            return sda;
        }
    }
}
