package de.lantero.q3master;

import de.lantero.util.UDPSocketPool;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

import org.apache.log4j.Category;

/**
 * Polling thread for broadcasting requests on the LAN.
 * This thread is started by Q3Master.run() when broadcast
 * addresses are configured.
 */
public class BroadcastQuery extends Thread {

	private static Category CAT = Category.getInstance(BroadcastQuery.class.getName());
	private static Category LOG_CAT = Category.getInstance("q3master.broadcast");

	/**
	 * List of addresses to query.
	 * Includes "nessecary" the Broadcast Address
	 */
	protected String[] _addresses = null;

	/**
	 * Time to sleep between two broadcasts
	 */
	protected int _sleepTime = 0;
	/**
	 * Status handler, used to add UP'ts servers to master
	 */
	protected ServerStateManager _handler = null;

	/**
	 * Socket use for broadcast
	 */

	protected DatagramSocket _socket = null;

	/**
	 * Create new broadcast query.
	 * @param addresses list of addresses to query. include "nessecary" the broadcast
	 *     address
	 * @param sleepTime time (in ms) to sleep between two broadcasts
	 * @param handler status handler, used to add UP'ts servers
	 */
	public BroadcastQuery(String[] addresses, int sleepTime, ServerStateManager handler) {
		super("BroadcastQuery");
		_addresses = addresses;
		_sleepTime = sleepTime;
		_handler = handler;

	}
	/**
	 * Sends "getstatus" to every configured address, then waits _sleepTime ms, forever. The
	 * listener shares _socket, so replies to all rounds arrive on that one socket.
	 */
	public void run() {
		// get socket from pool
		_socket = UDPSocketPool.getSocket();
		// start reponse reader thread in async modus
		new BroadcastListener(this, false).start();

		// A failed send is only logged, so one unreachable address never stops the others or the
		// next round.
		while (true) {
			for (int i = 0; i < _addresses.length; i++) {
				CAT.debug("sending broadcast packet to " + _addresses[i]);
				try {
					Util.sendRequest(_addresses[i], "getstatus".getBytes(), _socket, 27960);
				} catch (IOException ex) {
					CAT.error(ex);
				}
			}

			// Waiting on a fresh local object is just a timed pause. Nobody else holds it to
			// notify, and a zero _sleepTime waits with no timeout.
			Object sleepObj = new Object();
			synchronized (sleepObj) {
				try {
					sleepObj.wait(_sleepTime);
				} catch (InterruptedException ex) {
				}
			}

		}
	}

	
	/**
	 * Reads the incoming packets.
	 * 
	 */
	protected static class BroadcastListener extends Thread {
		/**
		 * When true, found servers are only printed and not handed to the ServerStateManager.
		 */
		boolean _reportOnly;
		public volatile boolean fini;
		private final BroadcastQuery query;
		public BroadcastListener(BroadcastQuery broadcastQuery, boolean reportOnly) {
			super("BroadCastListener");
			query = broadcastQuery;
			_reportOnly = reportOnly;
		}
		public void run() {
			//terminate when asked
			while(!fini) {
				try {

					// 65507 bytes is the largest UDP payload over IPv4, so no reply is cut short.
					byte[] buffer = new byte[65507];
					DatagramPacket pr = new DatagramPacket(buffer, buffer.length);

					// Blocks until a packet comes in. Only with a socket timeout set does this
					// return periodically, so a change to fini is seen.
					query._socket.receive(pr);

					// get ip and port of the answering server
					InetAddress from = pr.getAddress();
					int fromPort = pr.getPort();

					LOG_CAT.info("received broadcast answer from " + from + ":" + fromPort);

					// Only sender address, port and receive time are recorded. The reply body is
					// never parsed.
					ServerData sd = new ServerData();
					sd._serverAddress = from;
					sd._serverPort = fromPort;
					sd._lastHeartBeat = System.currentTimeMillis();
					if (_reportOnly) {
						System.out.println("server found at " + from + ":" + fromPort);
					} else {
						query._handler.addServerByBroadcast(sd);
					}

				} catch (InterruptedIOException ex) {
					// receive timed out, check fini and try again
				} catch(Exception ex) {
					CAT.error(ex);
				}
			}
		}
	}

	/**
	 * One-shot scan: broadcasts once, prints replies for 10 seconds, then stops the listener.
	 */
	public void startSingleQuery() {
		// get socket from pool
		_socket = UDPSocketPool.getSocket();
		try {
			// The 1 s timeout lets the listener wake and see fini. Without it the listener would
			// keep blocking after the scan ends.
			_socket.setSoTimeout(1000);
		} catch (SocketException e) {
			CAT.error(e);
		}

		// start reponse reader thread in single query mode
		BroadcastListener bcl = new BroadcastListener(this, true);
		bcl.start();

		for (int i = 0; i < _addresses.length; i++) {
			CAT.debug("sending broadcast packet to " + _addresses[i]);
			try {
				Util.sendRequest(_addresses[i], "getstatus".getBytes(), _socket, 27960);
			} catch (IOException ex) {
				CAT.error(ex);
			}
		}
		// we let the handling of the reponses
		// to the running thread receiver
		// so as sort of safety-timeout, lets wait here
		// 10 sec
		Object sleepObj = new Object();
		// The 10 s wait gives replies time to arrive. Setting fini afterwards stops the listener
		// within about one second, at its next receive timeout.
		synchronized (sleepObj) {
			try {
				sleepObj.wait(10000);
			} catch (InterruptedException ex) {
			}
		}
		
		// finish running listener thread
		bcl.fini = true;
		
	}
}
