/*
 * Mutable record for one game server, where -1 marks a field that is not set.
 */
package de.lantero.q3master;

import java.net.InetAddress;

public class ServerData {
    public InetAddress _serverAddress = null;
    public int _serverPort = -1;
    public int _players = -1;
    public int _maxPlayers = -1;
    public long _lastHeartBeat = -1;
    public int _protocol = -1;
}
