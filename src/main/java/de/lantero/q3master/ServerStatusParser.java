package de.lantero.q3master;

import de.lantero.util.UDPSocketPool;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Category;

/**
 * Queries a game server with "getstatus" over UDP and turns the backslash-separated reply into
 * properties and counts.
 */
public class ServerStatusParser
{
    private Category CAT = Category.getInstance(ServerStatusParser.class.getName());
    private Category LOG_CAT = Category.getInstance("q3master.status");

    protected int _timeOut = 2000;

    protected int _tries = 3;

    // Default Konstruktor
    public ServerStatusParser()
    {
        _timeOut = Configuration.getInstance().getServerQueryTimeout();
        _tries = Configuration.getInstance().getServerQueryTries();
    }
	
    //
    //********************************************************
	//
    //  Sendet 'getstatus' an Server und füllt die Ergebnisse in ServerData
	//
    //********************************************************
    //
    public boolean queryServerStatus(ServerData sd)
    {
        // Stays null if every try failed; the loop stops at the first non-null reply.
        String s = null;

        // Mehrere Versuche, Serverstatus zu bekommen
        for (int i=0; i<_tries; i++)
        {
            CAT.info("sending status request to server");

            s = sendARequest("getstatus", sd._serverAddress, sd._serverPort);

            // Wenn s ok ist, brechen wir ab.
            if (null != s) break;
        }

        if (null == s)
        {
            // Wenn s nicht gefüllt ist, ist Fehler passiert.
            return false;
        }

        CAT.info("got status response");

        // PLAYERNUM is not sent by the server; parseServerInfo adds it by counting the lines
        // after the first one.
        Properties serverProps = parseServerInfo(s);

        s = (String) serverProps.get("PLAYERNUM");

        if (null != s)
        {
            try
            {
                // A value that fails to parse is ignored, so the field keeps whatever it held
                // before.
                sd._players = Integer.parseInt(s);
            }
            catch(Exception dummy)
            {
            }
        }

        s = (String) serverProps.get("sv_maxclients");

        if (null != s)
        {
            try
            {
                sd._maxPlayers = Integer.parseInt(s);
            }
            catch(Exception dummy)
            {
            }        
        }

        s = (String) serverProps.get("protocol");

        if (null != s)
        {
            try
            {
                sd._protocol = Integer.parseInt(s);
            }
            catch(Exception dummy)
            {
            }        
        }

        // True once any reply arrived, even if none of the three fields could be read.
        return true;
    }

    //
    //********************************************************
    //
    //  Liest Servereigenschaften ein und versucht diese unterzubringen
    //
    //********************************************************
    //
    public Properties parseServerInfo(String s)
    {
        // The header "statusResponse\n" is 15 characters long, hence substring(15).
        if (s.startsWith("statusResponse\n"))
        {
                 // Header abschneiden
                 s = s.substring(15);
        }

        // Rage "Spielerzeile" ab
        int pos = s.indexOf('\n');

        String pl = null;

        // pl keeps its leading newline; the tokenizer below skips it, so it adds no empty player.
        if (-1 != pos)
        {
                // Ab dem EOL kommt die Spielerliste
                pl = s.substring(pos);

                // Und det' Rest sind die Statistiken
                s = s.substring(0, pos);
        }


        // Wo fängt es an?
        if (s.startsWith("\\"))
        {
        // Without this, the first token would be an empty name and every key and value would swap
        // places.
        s = s.substring(1);
        }

        // Nach Backslash trennen; an empty value stays a token of its own
        Enumeration st = Collections.enumeration(Arrays.asList(s.split("\\\\", -1)));

        Properties props = new Properties();

        // Und ab
        try
        {
                // Gehe alle Token durch
                while (st.hasMoreElements())
                {
                    // An odd number of tokens makes the second nextElement throw; the pairs read
                    // so far are kept and the last name is dropped.
                    String name = ((String) st.nextElement()).trim();
                    String value = ((String) st.nextElement()).trim();

                    props.put(name, value);
                }
        }
        catch(java.lang.Exception ex)
        {
           // Unprakmatisch, aber trotzdem funktional
        }

        int players = 0;

        if (null != pl)
        {
                // Each non-blank line counts as one player, e.g. "\n\"a\"\n\n\"b\"" gives 2.
                st = new StringTokenizer(pl, "\n");

                while (st.hasMoreElements())
                {
                    String line = (String) st.nextElement();

                    line = line.trim();

                    // Wenn die geparste zeile Länge 0 hat, können wir sofort weiter
                    if (0 == line.length()) continue;

                    players++;
                }

                // Only set when a newline was present; with no player section, PLAYERNUM is absent
                // rather than 0.
                props.put("PLAYERNUM", Integer.toString(players));
        }

        return props;
    }

    //
    //********************************************************
    //
    //  Sendet einen Request an den Server. Normalerweise wird "getstatus" verlangt.
    //
    //********************************************************
    //
    public String sendARequest(String command, InetAddress address, int port)
    {
        // Any exception from the send, receive or parse ends as null, which queryServerStatus
        // treats as a failed try.
        String result = null;

        try
        {
            // Request senden
            byte[] p = sendPacket(command, address, port);

            int len = p.length;

            StringBuffer sb = new StringBuffer();

            for (int i=0; i<len; i++)
            {
                // Casting each byte to char sign-extends, so 0xFF becomes 65535; resultToString
                // relies on this to strip the header.
                sb.append((char) p[i]);
            }

            result = resultToString(sb.toString());
        }
        catch(java.lang.Exception ex)
        {
        }

        return result;
    }

    //
    //********************************************************
    //
    //  Die Request-Methode
    //
    //********************************************************
    //
    protected byte[] sendPacket(String command, InetAddress IP, int Port) throws java.lang.Exception
    {
        // Socket
        // The socket goes back to the pool in the finally block on every path, including timeouts.
        DatagramSocket ds = UDPSocketPool.getSocket();

        try
        {
            // setzt Empfangstimeout
            ds.setSoTimeout(_timeOut);

            // The check comes after setSoTimeout, so a null socket throws there instead of
            // returning null.
            if (null == ds)
            {
                // Irgendwas hat schief geliefen...
                return null;
            }

            int cmdLen = command.length();

            // Array: 4 für die Quake-Headerzeichen, 1 für das String-Trennzeichen
            byte[] ba = new byte[cmdLen + 5];

            // Befehl mit "-1"-Begrenzung sichern
            // The four 0xFF bytes are the connectionless packet prefix; the last byte of ba stays
            // 0 as the string terminator.
            ba[0] = -1;
            ba[1] = -1;
            ba[2] = -1;
            ba[3] = -1;

            for (int i=0; i<cmdLen; i++)
            {
                // Each char is cut to its low byte, so the command must be single-byte text.
                ba[4+i] = (byte) command.charAt(i);
            }

            // Befehl versenden
            DatagramPacket dp = new DatagramPacket(ba, ba.length, IP, Port);

            ds.send(dp);

            // Nachricht empfangen.
            byte[] buffer = new byte[65507];

            DatagramPacket pr = new DatagramPacket(buffer, buffer.length);

            // Blocks for at most _timeOut milliseconds; a timeout throws and is caught in
            // sendARequest.
            ds.receive(pr);

            // A datagram from any other address or port is dropped as a failed try, not waited
            // past.
            if (!IP.equals(pr.getAddress()) || (Port != pr.getPort()))
            {
                // Hmm... falscher Server hat geantwortet?
                return null;
            }

            byte[] br = new byte[pr.getLength()];

            // Empfangene Daten in passende Struktur kopieren
            System.arraycopy(pr.getData(), 0, br, 0, pr.getLength());

            return br;
        }
        finally
        {
        UDPSocketPool.freeSocket(ds);
        }
    }

    //
    //********************************************************
    //
    //  Interpretiert das Ergebnis
    //
    //********************************************************
    //
    protected String resultToString(String s)
    {
        // Die Kopfbytes löschen
        while (true)
        {
                // Setzen solange das Zeichen Nr. 65535 das erste Zeichen ist.
                char c = s.charAt(0);

                // Nur stoppen, wenn das Zeichen anders ist...
                if (65535 != c) break;

                // Und die ganze Zeichenkette um eins verringern.
                s = s.substring(1);
        }

        // Drops one leading "n" and then one backslash left after the 0xFF prefix.
        if (s.startsWith("n"))
        {
        	s = s.substring(1);
        }

        if (s.startsWith("\\"))
        {
            s = s.substring(1);
        }

        return s;
    }
}
