/*
 * Checks that Q3Query, run with a config file listing broadcast addresses, prints one "server
 * found at" line for each address where a game server answers. Two fake servers answer
 * "getstatus", while a third address has nothing behind it and must add no line.
 */
package de.lantero.q3master;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class Q3QueryTest {

    @Test
    public void singleQueryPrintsEachServerThatAnswers() throws Exception {
        // The two servers differ in protocol, slots and players, so the result cannot depend on
        // particular values.
        FakeGameServer first = new FakeGameServer(68, 16, 0);
        FakeGameServer second = new FakeGameServer(43, 8, 8);
        // the last address has no server behind it
        String cfg = FakeGameServer.writeConfig("server.broadcast.addresses=" + first.entry() + ", " + second.entry()
                                                + "; 127.0.0.1:47969\n");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Standard output is swapped for a buffer so the printed lines can be checked; the finally
        // block puts the real stream back even when main throws.
        System.setOut(new PrintStream(out, true));
        try {
            Q3Query.main(new String[] {cfg});
        } finally {
            System.setOut(stdout);
        }
        List<String> found = new ArrayList<>();
        for (String line : out.toString().split("\n")) {
            if (line.startsWith("server found at ")) {
                found.add(line.trim());
            }
        }
        // Both lists are sorted, so the order in which the servers answer does not matter.
        Collections.sort(found);
        List<String> expected = Arrays.asList("server found at /" + first.entry(), "server found at /" + second.entry());
        Collections.sort(expected);
        assertEquals(expected, found);
    }
}
