package de.lantero.q3master;

import static de.lantero.q3master.FakeGameServer.LOOPBACK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The getservers rules, with a RequestHandler made and run as RequestListener does, on a
 * ServerStateManager whose list the test fills.
 */
public class GetServersTest {

    DatagramSocket masterSocket;
    DatagramSocket client;

    @Before
    public void open() throws Exception {
        masterSocket = new DatagramSocket(new InetSocketAddress(LOOPBACK, 0));
        client = new DatagramSocket(new InetSocketAddress(LOOPBACK, 0));
    }

    @After
    public void close() {
        masterSocket.close();
        client.close();
    }

    static String add(ServerStateManager st, int n, int protocol, int players, int maxPlayers) throws Exception {
        ServerData sd = new ServerData();
        sd._serverAddress = InetAddress.getByAddress(new byte[] {10, 0, (byte) (n >> 8), (byte) n});
        sd._serverPort = 27960;
        sd._protocol = protocol;
        sd._players = players;
        sd._maxPlayers = maxPlayers;
        sd._lastHeartBeat = System.currentTimeMillis();
        st._servers.put(sd._serverAddress.getHostAddress() + ":27960", sd);
        return sd._serverAddress.getHostAddress() + ":27960";
    }

    /** Runs the request to its end and returns the packets the client got. */
    List<byte[]> request(ServerStateManager st, String text) throws Exception {
        new RequestHandler(FakeGameServer.packet(text), LOOPBACK, client.getLocalPort(), masterSocket, st).run();
        List<byte[]> packets = new ArrayList<>();
        for (byte[] p = FakeGameServer.receive(client, 200); null != p; p = FakeGameServer.receive(client, 200)) {
            packets.add(p);
        }
        return packets;
    }

    Set<String> listed(ServerStateManager st, String text) throws Exception {
        Set<String> result = new HashSet<>();
        for (byte[] p : request(st, text)) {
            result.addAll(FakeGameServer.entries(p));
        }
        return result;
    }

    @Test
    public void protocolFullAndEmptyFilters() throws Exception {
        ServerStateManager st = new ServerStateManager();
        String some = add(st, 1, 68, 3, 16);
        String full = add(st, 2, 68, 16, 16);
        String empty = add(st, 3, 68, 0, 16);
        add(st, 4, 43, 3, 16);

        assertEquals(new HashSet<>(Arrays.asList(some)), listed(st, "getservers 68"));
        assertEquals(new HashSet<>(Arrays.asList(some, full)), listed(st, "getservers 68 full"));
        assertEquals(new HashSet<>(Arrays.asList(some, empty)), listed(st, "getservers 68 empty"));
        assertEquals(new HashSet<>(Arrays.asList(some, full, empty)), listed(st, "getservers 68 empty full"));
        // no server of the protocol, or no handler for it: no answer at all
        assertEquals(new HashSet<>(), listed(st, "getservers 60"));
        add(st, 5, 61, 3, 16);
        assertEquals(new HashSet<>(), listed(st, "getservers 61"));
    }

    @Test
    public void headerAndFooterFollowTheProtocol() throws Exception {
        ServerStateManager st = new ServerStateManager();
        add(st, 1, 43, 3, 16);
        add(st, 2, 48, 3, 16);
        byte[] p43 = request(st, "getservers 43").get(0);
        byte[] p48 = request(st, "getservers 48").get(0);
        assertEquals("\u00ff\u00ff\u00ff\u00ffgetserversResponse\\\n\0\0\u0001\u006d\u0038\\\u0000",
                     new String(p43, StandardCharsets.ISO_8859_1));
        assertEquals("\u00ff\u00ff\u00ff\u00ffgetserversResponse\\\n\0\0\u0002\u006d\u0038\\EOT",
                     new String(p48, StandardCharsets.ISO_8859_1));
    }

    @Test
    public void longListsAreSplitIntoPacketsOfAHundred() throws Exception {
        ServerStateManager st = new ServerStateManager();
        for (int n = 1; n <= 200; n++) {
            add(st, n, 68, 3, 16);
        }
        List<Integer> sizes = new ArrayList<>();
        for (byte[] p : request(st, "getservers 68")) {
            sizes.add(FakeGameServer.entries(p).size());
        }
        assertEquals(Arrays.asList(100, 100), sizes);

        for (int n = 201; n <= 250; n++) {
            add(st, n, 68, 3, 16);
        }
        Set<String> all = new HashSet<>();
        sizes.clear();
        for (byte[] p : request(st, "getservers 68")) {
            List<String> entries = FakeGameServer.entries(p);
            sizes.add(entries.size());
            all.addAll(entries);
        }
        assertEquals(Arrays.asList(100, 100, 50), sizes);
        assertEquals(250, all.size());
    }

    @Test
    public void serverTimeoutFromTheConfigurationDropsSilentServers() throws Exception {
        ServerStateManager defaults = new ServerStateManager();
        String server = add(defaults, 1, 68, 3, 16);

        Configuration.getInstance().readConfigFile(FakeGameServer.writeConfig("server.timeout=0\n"));
        ServerStateManager noTimeout = new ServerStateManager();
        Configuration.getInstance().readConfigFile(FakeGameServer.writeConfig("server.timeout=11\n"));
        add(noTimeout, 1, 68, 3, 16);
        Thread.sleep(20);

        assertEquals(new HashSet<>(Arrays.asList(server)), listed(defaults, "getservers 68"));
        assertEquals(new HashSet<>(), listed(noTimeout, "getservers 68"));
        assertNull(noTimeout.getAllServers());
    }
}
