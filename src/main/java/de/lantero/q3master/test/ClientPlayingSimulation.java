/*
 * Playing-client behaviour: on each turn it sends one request with a 25 in 100 chance
 * (nextInt(100) below 25), then idles a whole number of minutes from 1 to 5.
 */
package de.lantero.q3master.test;

import java.net.InetAddress;
import java.util.Random;

public class ClientPlayingSimulation extends ClientBaseSimulation implements ClientSimulation {

	Random _random=new Random();
	Random _checkRandom=new Random();

	public void doSomething() {
		int doChange=_checkRandom.nextInt(100);
		if (doChange < 25) {
			queryServers();
		}
	}

	public long getSleepTime() {
		return (_random.nextInt(5)+1)*60000;
	}

	public ClientPlayingSimulation(int port, InetAddress serverAddress) {
		super(port, serverAddress);
	}
}
