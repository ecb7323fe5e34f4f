/*
 * Tests ServerStatusParser against a live fake server and a socket that never answers. It also
 * calls parseServerInfo directly on a reply string. queryServerStatus fills the ServerData it is
 * given and returns whether the query succeeded.
 */
package de.lantero.q3master;

import static de.lantero.q3master.FakeGameServer.LOOPBACK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Properties;

import org.junit.Test;

public class ServerStatusParserTest {

    /**
     * Only the address and port are set; the query fills in the remaining fields.
     */
    static ServerData at(int port) {
        ServerData sd = new ServerData();
        sd._serverAddress = LOOPBACK;
        sd._serverPort = port;
        return sd;
    }

    @Test
    public void statusAnswerGivesPlayersSlotsAndProtocol() throws Exception {
        FakeGameServer server = new FakeGameServer(68, 16, 3);
        ServerData sd = at(server.socket.getLocalPort());
        // The fake server replies with sv_maxclients 16, protocol 68 and three player lines, so
        // the player count is the number of player lines.
        assertTrue(new ServerStatusParser().queryServerStatus(sd));
        assertEquals(3, sd._players);
        assertEquals(16, sd._maxPlayers);
        assertEquals(68, sd._protocol);

        // an empty value, as servers send for an unset key, keeps the pairs after it in place
        Properties props = new ServerStatusParser().parseServerInfo("statusResponse\n\\sv_hostname\\\\sv_maxclients\\16\\protocol\\68\n");
        assertEquals("", props.get("sv_hostname"));
        assertEquals("16", props.get("sv_maxclients"));
        assertEquals("68", props.get("protocol"));
    }

    @Test
    public void silentServerFailsAfterTheConfiguredTries() throws Exception {
        // A one-unit timeout and two tries keep the failing query short; the exact unit is set by
        // Configuration.
        Configuration.getInstance().readConfigFile(FakeGameServer.writeConfig("serverquery.timeout=1\nserverquery.tries=2\n"));
        // The socket is bound but never answers, so each try of the query runs until its timeout.
        try (DatagramSocket silent = new DatagramSocket(new InetSocketAddress(LOOPBACK, 0))) {
            assertFalse(new ServerStatusParser().queryServerStatus(at(silent.getLocalPort())));
            // The requests wait in the silent socket's buffer. Two packets are there, one per
            // configured try, and a third receive times out and returns null, which shows no extra
            // try was sent.
            assertNotNull(FakeGameServer.receive(silent, 100));
            assertNotNull(FakeGameServer.receive(silent, 100));
            assertNull(FakeGameServer.receive(silent, 100));
        }
    }
}
