/*
 * Browser-like client: on each turn, with even odds, it sends 1 to 10 requests with a 500 ms wait
 * after each, and then idles 2 to 61 seconds.
 */
package de.lantero.q3master.test;

import java.net.InetAddress;
import java.util.Random;

public class ClientBrowserSimulation extends ClientBaseSimulation implements ClientSimulation {

	/**
	 * These are static, so every browser instance draws from the same two generators.
	 */
	static Random _random=new Random();
	static Random _checkRandom=new Random();

	public void doSomething() {
		if (_checkRandom.nextBoolean()) {
			int num=_checkRandom.nextInt(10)+1;
			for(int i=0;i<num;i++) {
				queryServers();
				synchronized (this) {
					try {
						wait(500);
					} catch (InterruptedException ex) {
					}
				}
			}
		}
	}

	public long getSleepTime() {
		return (_random.nextInt(60)+2)*1000;
	}

	public ClientBrowserSimulation(int port, InetAddress serverAddress) {
		super(port, serverAddress);
	}
}
