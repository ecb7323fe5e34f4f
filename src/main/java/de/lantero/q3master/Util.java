package de.lantero.q3master;

import de.lantero.util.UDPSocketPool;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.apache.log4j.Category;

/**
 * Parses "host:port" strings and sends raw connectionless packets.
 */
public class Util
{
    private static Category CAT = Category.getInstance(Util.class.getName());
    private static Category LOG_CAT = Category.getInstance("q3master.util");

    //
    //********************************************************
    //
    //  Extrahiert eine Serveraddresse aus String (z.B. "localhost:27960")
    //
    //  Parameter:
    //      addr Adresse des Servers (mit oder ohne Portangabe)
    //
    //  Return:
    //  Stringrepräsentation der Adresse
    //
    //********************************************************
    //
    public static String getAddressFromString(String addr)
    {
        // Wir testen aus, ob in der Zeichenkette ein Doppelpunkt auftaucht

        int pos = addr.indexOf(':');

        // Only the first colon counts, so an IPv6 literal is cut at its first colon.
        if (-1 == pos)
        {
            // Es ist pur die Adresse
            return addr;
        }

        // Der Teil bis zum Doppelpunkt ist die Adresse
        return addr.substring(0, pos);
    }

    //
    //********************************************************
    //
    //  Extrahiert eine Portangabe aus String (z.B. "localhost:28000")
    //
    //  Parameter:
    //      addr Adresse des Servers (mit oder ohne Portangabe)
    //      def Portangabe, falls nicht im String enthalten
    //
    //  Return:
    //  Port, die in addr gespeichert war. Ist dort keine Angabe, wird
    //  der Paramater def zurückgegeben
    //
    //********************************************************
    //
    public static int getPortFromString(String addr, int def)
    {
        // Wir testen aus, ob in der Zeichenkette ein Doppelpunkt auftaucht

        int pos = addr.indexOf(':');

        if (-1 == pos)
        {
            // Es ist pur die Adresse, der Standardport
            return def;
        }

        // Everything after the first colon is parsed; "host:abc" or "host:" falls back to def.
        try
        {
            // Den Rest parsen
            return Integer.parseInt(addr.substring(pos + 1));
        }
        catch(Exception dummy)
        {
            // Ungültige Angabe
            return def;
        }
    }

    //
    // Sendet einen Quake-Request
    //
    protected static void sendRequest(String address, byte[] command, DatagramSocket socket, int port)
        throws IOException
    {
        // Only a socket taken from the pool here goes back to the pool; a socket passed in by the
        // caller stays open.
        boolean ownSocket = false;

        if (null == socket)
        {
            ownSocket = true;
            socket = UDPSocketPool.getSocket();
        }

        try
        {
            // Ip des Servers holen
            InetAddress addr = InetAddress.getByName(getAddressFromString(address));

            // Aus der Serveradresse den richtigen Port extrahieren
            port = getPortFromString(address, port);

            int cmdLen = command.length;

            // Array: 4 für die Quake-Headerzeichen, 1 für das String-Trennzeichen
            byte[] ba = new byte[cmdLen + 5];

            // Befehl mit "-1"-Begrenzung sichern
            ba[0] = -1;
            ba[1] = -1;
            ba[2] = -1;
            ba[3] = -1;

            for (int i=0; i<cmdLen; i++)
            {
                // Unlike ServerStatusParser, the bytes are copied unchanged, with the 0 terminator
                // after them.
                ba[4+i] = command[i];
            }

            // Befehl versenden
            DatagramPacket dp = new DatagramPacket(ba, ba.length, addr, port);

            socket.send(dp);
        }
        finally
        {
            if (ownSocket)
            {
                UDPSocketPool.freeSocket(socket);
            }
        }
    }
}
