/*
 * Launches 200 simulated game servers against the master. There are 100 on/off servers on local
 * ports 30000 to 30099 and 100 player-count servers on ports 40000 to 40099, each run by its own
 * ServerThread. Threads start one at a time, with a random pause of 10 to 109 ms between starts.
 * Each thread repeats doSomething and then waits getSleepTime milliseconds until stopSimulation
 * clears its flag.
 */
package de.lantero.q3master.test;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

public class ServerSimulator {

	private static ArrayList _threads=new ArrayList();

	public static void main(String[] args) {
		InetAddress server=null;
		// The first argument, if given, replaces the built-in master address.
		String address="192.168.0.4";
		if (0 != args.length) {
			address=args[0];
		}
		try {
			server=InetAddress.getByName(address);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		for(int i=0;i<100;i++) {
			ServerSimulation sim=new ServerOnOffSimulation(30000+i,server);
			ServerThread thread=new ServerThread(sim);
			_threads.add(thread);
		}

		for(int i=0;i<100;i++) {
			ServerSimulation sim=new ServerPlayerSimulation(40000+i,server);
			ServerThread thread=new ServerThread(sim);
			_threads.add(thread);
		}
		System.out.println("created threads");
		// Printed to both streams so progress shows even when one stream is redirected.
		System.err.println("created threads");
		Random rand=new Random();
		for(Iterator i=_threads.iterator();i.hasNext();) {
			Thread simulation=(Thread)i.next();
			simulation.start();
			int time=rand.nextInt(100)+10;
			synchronized (rand) {
				try {
					// The local Random serves only as a monitor; nothing notifies it, so main
					// pauses for the full time unless interrupted.
					rand.wait(time);
				} catch (InterruptedException ex) {
				}
			}
		}
		System.out.println("started threads");
		System.err.println("started threads");
	}
	private static class ServerThread extends Thread
	{
		private ServerSimulation _simulator;
		public void stopSimulation() {
			 // A running wait is not interrupted, so the stop takes effect after the current sleep.
			 _running=false;
		}
		/**
		 * Volatile, so a flag cleared from another thread is seen by the run loop.
		 */
		private volatile boolean _running=true;
		public ServerThread(ServerSimulation simulator)
		{
			super();
			_simulator=simulator;
		}
		public void run() {
			while(_running) {
				_simulator.doSomething();
				long sleepTime=_simulator.getSleepTime();
				synchronized (this) {
					try {
						// Waiting on this thread object lets a notify end the pause early; an
						// interrupt is swallowed and the loop continues.
						wait(sleepTime);
					} catch (InterruptedException ex) {
					}
				}
			}
		}

	}
}
