/*
 * Runs the simulated game server and the simulated client browser against a master started by
 * Q3Master.main. It checks that the heartbeat gets the server listed for protocol 43, and that the
 * client prints its receive time.
 */
package de.lantero.q3master.test;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;

import de.lantero.q3master.FakeGameServer;
import de.lantero.q3master.Q3Master;

import org.junit.Test;

/**
 * The simulators pointed at 127.0.0.1, talking to a master started with the shipped
 * configuration, which listens on 27950 as the simulators expect.
 */
public class SimulatorTest {

    @Test
    public void simulatedServerIsListedAndSimulatedClientGetsTheList() throws Exception {
        // main gets no arguments, so the master runs with its default configuration.
        Q3Master.main(new String[0]);
        InetAddress master = InetAddress.getByName("127.0.0.1");

        ServerPlayerSimulation server = new ServerPlayerSimulation(47970, master);
        server.heartBeat();
        // awaitListed asks for the list up to five times before it gives up.
        assertTrue(FakeGameServer.awaitListed(27950, "43", "127.0.0.1:47970", true));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            new ClientBrowserSimulation(47971, master).queryServers();
            // The loop polls up to 50 times, 100 ms apart, about 5 s in all, and stops as soon as
            // the line appears in the captured output.
            for (int i = 0; i < 50 && !out.toString().contains("receive time on port 47971 ="); i++) {
                Thread.sleep(100);
            }
        } finally {
            System.setOut(stdout);
        }
        // The whole captured output is the failure message, so a failed run shows what the client
        // printed.
        assertTrue(out.toString(), out.toString().contains("receive time on port 47971 ="));
    }
}
