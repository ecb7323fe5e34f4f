/*
 * Contract for handling a heartbeat received from an address and port.
 */
package de.lantero.q3master;

import java.net.InetAddress;

public interface HeartbeatHandler {

  void handleHeartbeat(InetAddress from,
                       int fromPort,
                       ServerStateManager manager);

}
