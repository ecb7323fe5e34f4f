/*
 * Handles a heartbeat from a server that is closing down. It builds a ServerData holding only that
 * server's address, port and receipt time, and passes it to the state manager's removeServer.
 */
package de.lantero.q3master.handler.heartbeat;

import de.lantero.q3master.HeartbeatHandler;
import de.lantero.q3master.ServerData;
import de.lantero.q3master.ServerStateManager;

import java.net.InetAddress;

import org.apache.log4j.Category;

//
// Special-Handler. Zum Entfernen von geschlossenen Servern
//
/**
 * Removes a server that signals it is shutting down.
 */
public class FlatlineHeartbeat implements HeartbeatHandler
{
    private Category CAT = Category.getInstance(FlatlineHeartbeat.class.getName());
    private Category LOG_CAT = Category.getInstance("q3master.heartbeat");

    // Default-Konstruktor
    public FlatlineHeartbeat()
    {
    }

    //
    //********************************************************
    //
    //  Entfernt Server
    //
    //********************************************************
    //
    public void handleHeartbeat(InetAddress serverAddress, int port, ServerStateManager handler)
    {
        // Einen neuen Server
        ServerData sd = new ServerData();

        // Only these three fields are set, so every other ServerData field keeps its default
        // value.
        sd._serverAddress = serverAddress;
        sd._serverPort = port;
        sd._lastHeartBeat = System.currentTimeMillis();

        handler.removeServer(sd);
    }
}
