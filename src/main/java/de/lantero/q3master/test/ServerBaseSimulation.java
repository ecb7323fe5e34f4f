/*
 * Simulates one game server that sends heartbeats to the master on port 27950 and answers the
 * master's status queries. The constructor binds a UDP socket on the given local port and starts a
 * daemon listener. Subclasses change _currentState and _players and call heartBeat, while the
 * listener reads those fields to build each reply. Replies are sent only for packets from the
 * master's address, and none while the state is STATE_OFF.
 */
package de.lantero.q3master.test;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class ServerBaseSimulation {
	DatagramSocket _socket=null;
	private InetAddress _server;
	private int _port;
	public final static int STATE_OFF=0;
	public final static int STATE_ON=1;
	public final static int STATE_PLAYERS=2;
	/**
	 * Number of player lines put into each status reply.
	 */
	int _players=0;
	int _currentState=STATE_ON;
	public ServerBaseSimulation(int port,InetAddress server) {
		_server=server;
		_port=port;
		try {
			_socket=new DatagramSocket(port);
		} catch (SocketException e) {
			e.printStackTrace();
		}
		(new QueryResponseListener(this)).start();
	}


	private static class QueryResponseListener extends Thread
	{
		private final ServerBaseSimulation owner;

		public QueryResponseListener(ServerBaseSimulation owner)
		{
			this.owner = owner;
			setDaemon(true);
		}

		public void run() {
			while(true) {
				byte[] data=new byte[65535];
				DatagramPacket packet=new DatagramPacket(data,data.length);
				try {
					owner._socket.receive(packet);
					System.err.print("_");
					if (owner._server.equals(packet.getAddress())) {
						int len=packet.getLength();
						StringBuffer sb=new StringBuffer();
						for(int i=0;i<len;i++) {
							sb.append((char)packet.getData()[i]);
						}
						String result=owner.resultToString(sb.toString());
						// The query text only has to begin with getstatus; anything after it is
						// ignored.
						if (result.startsWith("getstatus") && (owner._currentState!=STATE_OFF)) {
							String s="statusResponse\n"+
									 "sv_maxclients\\32\\protocol\\43";
							for(int i=0;i<owner._players;i++) {
								// One line per player, so with _players at 3 this appends PLAYER0,
								// PLAYER1 and PLAYER2.
								s+="\n-1 0 PLAYER"+i;
							}
							// Four 0xff header bytes, then the text at one byte per char; the text
							// is plain ASCII, so the cast keeps every character.
							byte[] response=new byte[4+s.length()];
							response[0]=(byte)0xff;
							response[1]=(byte)0xff;
							response[2]=(byte)0xff;
							response[3]=(byte)0xff;
							for(int i=0;i<s.length();i++) {
								response[i+4]=(byte)s.charAt(i);
							}
							// The reply goes back to the master's address at the source port of
							// the query.
							DatagramPacket p=new DatagramPacket(response,response.length,owner._server,packet.getPort());
							owner._socket.send(p);
							System.err.print("+");
						}

					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	protected String resultToString(String s) {
		// strip the leading 0xff header bytes
		while ('\uffff' == s.charAt(0)) {
			s=s.substring(1);
		}
		if (s.startsWith("n")) {
			s=s.substring(1);
		}
		if (s.startsWith("\\")) {
			s=s.substring(1);
		}
		return s;
	}

	protected void heartBeat() {
		// connectionless packet: four 0xff bytes followed by the heartbeat text
		byte[] data=new byte[27];
		data[0]=(byte)0xff;
		data[1]=(byte)0xff;
		data[2]=(byte)0xff;
		data[3]=(byte)0xff;
		data[4]=104;
		data[5]=101;
		data[6]=97;
		data[7]=114;
		data[8]=116;
		data[9]=98;
		data[10]=101;
		data[11]=97;
		data[12]=116;
		data[13]=32;
		data[14]=81;
		data[15]=117;
		data[16]=97;
		data[17]=107;
		data[18]=101;
		data[19]=65;
		data[20]=114;
		data[21]=101;
		data[22]=110;
		data[23]=97;
		data[24]=45;
		data[25]=49;
		data[26]=10;

		DatagramPacket packet=new DatagramPacket(data,data.length,_server,27950);
		try {
			_socket.send(packet);
			System.err.print("#");
		} catch (IOException e) {
			e.printStackTrace();
		}

	}


}
