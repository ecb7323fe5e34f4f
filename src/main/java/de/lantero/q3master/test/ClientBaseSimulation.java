/*
 * Simulates one client that sends a fixed request to the master on UDP port 27950 from its own
 * local port, and logs how long each reply took to arrive. The constructor binds the socket and
 * starts a daemon listener thread. queryServers sends the request and stores the send time in
 * _lastSendTime, and the listener subtracts that from each reply's arrival time. Subclasses decide
 * when queryServers is called.
 */
package de.lantero.q3master.test;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class ClientBaseSimulation {

	DatagramSocket _socket=null;
	private InetAddress _server;
	/**
	 * The listener thread reads this, and it holds only the latest send, so each reply is timed
	 * from the most recent request rather than the one it answers.
	 */
	long _lastSendTime=System.currentTimeMillis();
	private int _port;
	public ClientBaseSimulation(int port, InetAddress serverAddress) {
		super();
		System.err.print(".");
		try {
			_socket=new DatagramSocket(port);
			_server=serverAddress;
			_port=port;
		} catch (SocketException e) {
			e.printStackTrace();
		}
		(new QueryResponseListener(this)).start();
	}

	private static class QueryResponseListener extends Thread
	{
		private final ClientBaseSimulation owner;

		public QueryResponseListener(ClientBaseSimulation owner)
		{
			this.owner = owner;
			setDaemon(true);
		}

		public void run() {
			while(true) {
				// A fresh 65535-byte buffer on each receive covers any UDP payload; only the
				// arrival time of the reply is used.
				byte[] data=new byte[65535];
				DatagramPacket packet=new DatagramPacket(data,data.length);
				try {
					owner._socket.receive(packet);
					long receiveTime=System.currentTimeMillis();
					long time=receiveTime-owner._lastSendTime;
					System.out.println("receive time on port "+owner._port+" ="+time);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	protected void queryServers() {
		// connectionless packet: four 0xff bytes followed by the request text
		byte[] data=new byte[28];
		data[0]=(byte)0xff;
		data[1]=(byte)0xff;
		data[2]=(byte)0xff;
		data[3]=(byte)0xff;
		data[4]=103;
		data[5]=101;
		data[6]=116;
		data[7]=115;
		data[8]=101;
		data[9]=114;
		data[10]=118;
		data[11]=101;
		data[12]=114;
		data[13]=115;
		data[14]=32;
		data[15]=52;
		data[16]=51;
		data[17]=32;
		data[18]=102;
		data[19]=117;
		data[20]=108;
		data[21]=108;
		data[22]=32;
		data[23]=101;
		data[24]=109;
		data[25]=112;
		data[26]=116;
		data[27]=121;
		
		DatagramPacket packet=new DatagramPacket(data,data.length,_server,27950);
		try {
			_socket.send(packet);
			_lastSendTime=System.currentTimeMillis();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
