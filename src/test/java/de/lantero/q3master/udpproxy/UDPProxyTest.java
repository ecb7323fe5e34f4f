/*
 * Tests UDPProxy in three ways. One test relays real packets over loopback in both directions.
 * Another calls the private readPortsParameter method through reflection, with a handler that
 * throws instead of exiting. The last starts the proxy as a separate Java process to check that
 * exactly one of -port and -ports is given.
 */
package de.lantero.q3master.udpproxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jcmdline.CmdLineHandler;

import org.junit.Test;

public class UDPProxyTest {

    @Test
    public void relaysPacketsBetweenALocalProgramAndTheTarget() throws Exception {
        int port = 47961;
        InetAddress local = InetAddress.getByName("127.0.0.1");
        InetAddress target = InetAddress.getByName("127.0.0.2");
        try (DatagramSocket targetSocket = new DatagramSocket(new InetSocketAddress(target, port));
             DatagramSocket program = new DatagramSocket(new InetSocketAddress(local, 0))) {
            // The proxy gets the target address, the local address and the port list.
            final UDPProxy proxy = new UDPProxy("127.0.0.2", "127.0.0.1", new int[] {port});
            // The proxy runs on a daemon thread, so the run() loop cannot keep the JVM alive after
            // the test.
            Thread t = new Thread(() -> proxy.run());
            t.setDaemon(true);
            t.start();
            // The five-second timeouts make a packet that is never relayed fail the test instead
            // of hanging it.
            targetSocket.setSoTimeout(5000);
            program.setSoTimeout(5000);

            program.send(new DatagramPacket("ping".getBytes(), 4, local, port));
            DatagramPacket atTarget = new DatagramPacket(new byte[100], 100);
            targetSocket.receive(atTarget);
            assertEquals("ping", new String(atTarget.getData(), 0, atTarget.getLength()));
            // The target sees the packet come from the local address and the proxied port, not
            // from the program's own port.
            assertEquals(new InetSocketAddress(local, port), atTarget.getSocketAddress());

            targetSocket.send(new DatagramPacket("pong".getBytes(), 4, atTarget.getSocketAddress()));
            DatagramPacket atProgram = new DatagramPacket(new byte[100], 100);
            program.receive(atProgram);
            assertEquals("pong", new String(atProgram.getData(), 0, atProgram.getLength()));
            // The reply reaches the program from the local address and the same proxied port.
            assertEquals(new InetSocketAddress(local, port), atProgram.getSocketAddress());
        }
    }

    /** Stands for the command-line handler, turning a usage error into an exception. */
    static final CmdLineHandler REFUSING = new CmdLineHandler() {
        // parse does nothing because readPortsParameter only calls exitUsageError.
        public void parse(String[] args) {
        }

        public void exitUsageError(String message) {
            throw new IllegalArgumentException(message);
        }
    };

    static int[] ports(String value) throws Exception {
        // The method is private and static, so setAccessible is needed, and invoke gets null as
        // its target.
        Method m = UDPProxy.class.getDeclaredMethod("readPortsParameter", String.class, CmdLineHandler.class);
        m.setAccessible(true);
        try {
            return (int[]) m.invoke(null, value, REFUSING);
        } catch (InvocationTargetException ex) {
            // The cause is rethrown so callers see the IllegalArgumentException from REFUSING, not
            // the reflection wrapper.
            throw (Exception) ex.getCause();
        }
    }

    @Test
    public void portsFormsAndColonSeparatedLists() throws Exception {
        assertArrayEquals(new int[] {27960}, ports("27960"));
        // A range with no start begins at 1, so "-3" gives 1, 2 and 3. A range with no end stops
        // at 65535, so "65534-" gives two ports.
        assertArrayEquals(new int[] {1, 2, 3}, ports("-3"));
        assertArrayEquals(new int[] {65534, 65535}, ports("65534-"));
        assertArrayEquals(new int[] {27965, 27966, 27967}, ports("27965-27967"));
        // Items are split at ":" and expanded in the order given, with no sorting, so 1 and 2 come
        // after 27966.
        assertArrayEquals(new int[] {27960, 27965, 27966, 1, 2, 65535}, ports("27960:27965-27966:-2:65535-"));
    }

    @Test
    public void badPortsAreUsageErrors() throws Exception {
        // These are rejected: port 0, any range that includes 0, a range with equal ends such as
        // "5-5", ports above 65535, text that is not a number, and the empty item in "1::2".
        for (String bad : new String[] {"0", "-0", "0-", "0-5", "5-5", "-65536", "27960-65536", "x", "1::2"}) {
            try {
                ports(bad);
                fail(bad + " was accepted");
            } catch (IllegalArgumentException ex) {
                // expected
            }
        }
    }

    @Test
    public void exactlyOneOfPortAndPortsMustBeGiven() throws Exception {
        File dir = Files.createTempDirectory("udpproxy").toFile();
        // There are two cases: neither option, and both options at once.
        for (String[] ports : new String[][] {{}, {"-port", "47962", "-ports", "47963"}}) {
            List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
                UDPProxy.class.getName(), "-targetIP", "127.0.0.2"));
            command.addAll(Arrays.asList(ports));
            // Standard error is merged into standard output, so the usage message printed to
            // stderr appears in the output.
            Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
            // All output is read before waitFor, so the child cannot block on a full pipe while
            // the test waits for it to exit.
            String output = new String(p.getInputStream().readAllBytes());
            assertEquals(output, 1, p.waitFor());
            assertTrue(output, output.contains("exactly one of the options '-port' and '-ports' must be given"));
        }
    }
}
