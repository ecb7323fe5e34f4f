package de.lantero.q3master.handler.heartbeat;

import de.lantero.q3master.HeartbeatHandler;
import de.lantero.q3master.ServerData;
import de.lantero.q3master.ServerStateManager;

import java.net.InetAddress;

import org.apache.log4j.Category;

//
// Der Standard-Heartbeathandler
//
public class QuakeArenaHeartbeat implements HeartbeatHandler
{
    private Category CAT = Category.getInstance(QuakeArenaHeartbeat.class.getName());
    private Category LOG_CAT = Category.getInstance("q3master.heartbeat");

    // Default-Konstruktor
    public QuakeArenaHeartbeat()
    {
    }

    //
    //********************************************************
    //
    //  Fügt Server hinzu
    //
    //********************************************************
    //
    public void handleHeartbeat(InetAddress serverAddress, int port, ServerStateManager handler)
    {
        // Einen neuen Server
        ServerData sd = new ServerData();

        sd._serverAddress = serverAddress;
        sd._serverPort = port;
        sd._lastHeartBeat = System.currentTimeMillis();

        // Loopback bei Serveradresse verhindern
        if (serverAddress.getAddress()[0] == 127)
        {
            // Wir versuchen eine Serveradresse direkt über IP-Adressen aufzulösen, um loopback zu umgehen

            try
            {
                // A loopback heartbeat comes from this host, and clients cannot use 127.x, so a
                // reachable address is looked for.
                InetAddress localHost = InetAddress.getLocalHost();
                CAT.debug("loopback found - trying alternate addresses for " + localHost.getHostName());
                // Ist die lokale Adresse selbst loopback, werden alternative Adressen gesucht
                if (localHost.getAddress()[0] == 127)
                {
                    // When the host's own name first resolves to loopback, the first non-127
                    // address of that name is used; if none exists, the loopback address stays.
                    InetAddress[] iaa = InetAddress.getAllByName(localHost.getHostName());

                    CAT.info("found " + iaa.length + " addresses");

                    for (int i = 0; i < iaa.length; i++)
                    {
                        CAT.info("alternate address: " + iaa[i].getHostAddress());
                        if (iaa[i].getAddress()[0] != 127)
                        {
                            CAT.debug("setting alternate address");
                            // Ha... loopback ist raus

                            serverAddress = iaa[i];
                            sd._serverAddress = serverAddress;

                            break;
                        }
                    }
                }
                else
                {
                    CAT.debug("using local address directly - it's not loopback");
                    serverAddress = localHost;

                    sd._serverAddress = serverAddress;
                }
            }
            catch(Exception e)
            {
            }
        }

        handler.addServer(sd);
    }
}
