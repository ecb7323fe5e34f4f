package de.lantero.q3master;

import static de.lantero.q3master.FakeGameServer.LOOPBACK;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One master, started as Q3Master.main starts it, on 127.0.0.1:47950. Each test uses its own
 * protocol number, so the servers of one test are not listed in another's.
 */
public class Q3MasterTest {

    static final int MASTER_PORT = 47950;
    static FakeGameServer broadcastServer;
    static DatagramSocket otherMaster;

    @BeforeClass
    public static void startMaster() throws Exception {
        broadcastServer = new FakeGameServer(60, 16, 2);
        otherMaster = new DatagramSocket(new InetSocketAddress(LOOPBACK, 0));
        String cfg = FakeGameServer.writeConfig("listen.port=" + MASTER_PORT + "\n"
                + "server.broadcast.addresses=" + broadcastServer.entry() + "\n"
                + "server.broadcast.interval=600\n"
                + "register.master=127.0.0.1:" + otherMaster.getLocalPort() + "\n"
                + "handler.protocol.99=de.lantero.q3master.handler.serverquery.Protocol48Handler\n"
                + "handler.heartbeat.TestGame-1=de.lantero.q3master.handler.heartbeat.QuakeArenaHeartbeat\n");
        new Q3Master(cfg).run();
    }

    @Test
    public void heartbeatMakesTheMasterQueryAndListTheServer() throws Exception {
        FakeGameServer server = new FakeGameServer(68, 16, 2);
        server.heartbeat("QuakeArena-1", MASTER_PORT);
        assertTrue(FakeGameServer.awaitListed(MASTER_PORT, "68", server.entry(), true));
    }

    @Test
    public void registerAddsAndFlatlineRemovesAServer() throws Exception {
        FakeGameServer gone = new FakeGameServer(45, 16, 2);
        FakeGameServer stays = new FakeGameServer(45, 16, 2);
        try (DatagramSocket client = new DatagramSocket(new InetSocketAddress(LOOPBACK, 0))) {
            for (FakeGameServer s : Arrays.asList(gone, stays)) {
                int port = s.socket.getLocalPort();
                FakeGameServer.send(client, LOOPBACK, MASTER_PORT,
                                    "register\u007f\u0000\u0000\u0001" + (char) (port >> 8) + (char) (port & 255));
            }
        }
        assertTrue(FakeGameServer.awaitListed(MASTER_PORT, "45", gone.entry(), true));
        assertTrue(FakeGameServer.awaitListed(MASTER_PORT, "45", stays.entry(), true));

        gone.heartbeat("WolfFlatline-1", MASTER_PORT);
        assertTrue(FakeGameServer.awaitListed(MASTER_PORT, "45", gone.entry(), false));
        assertEquals(Arrays.asList(stays.entry()), FakeGameServer.getservers(MASTER_PORT, "45"));
    }

    @Test
    public void broadcastAddsAnsweringServersAndRegistersThemWithOtherMasters() throws Exception {
        byte[] register = FakeGameServer.receive(otherMaster, 10000);
        assertNotNull("no register packet", register);
        int port = broadcastServer.socket.getLocalPort();
        assertArrayEquals(new byte[] {-1, -1, -1, -1, 'r', 'e', 'g', 'i', 's', 't', 'e', 'r', 127, 0, 0, 1,
                                      (byte) (port >> 8), (byte) port, 0}, register);
        assertTrue(FakeGameServer.awaitListed(MASTER_PORT, "60", broadcastServer.entry(), true));
    }

    @Test
    public void configuredProtocolAndHeartbeatHandlersAreUsed() throws Exception {
        FakeGameServer server = new FakeGameServer(99, 16, 2);
        server.heartbeat("TestGame-1", MASTER_PORT);
        assertTrue(FakeGameServer.awaitListed(MASTER_PORT, "99", server.entry(), true));

        try (DatagramSocket client = new DatagramSocket(new InetSocketAddress(LOOPBACK, 0))) {
            FakeGameServer.send(client, LOOPBACK, MASTER_PORT, "getservers 99");
            byte[] response = FakeGameServer.receive(client, 2000);
            String footer = new String(response, response.length - 4, 4, "ISO-8859-1");
            assertEquals("\\EOT", footer);
        }
    }
}
