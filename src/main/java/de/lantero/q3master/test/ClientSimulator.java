/*
 * Launches 1000 simulated clients against the master. There are 500 browser clients on local ports
 * 10000 to 10499 and 500 playing clients on ports 20000 to 20499, each wrapped in a ClientThread.
 * The threads start one by one, with a random pause of 5 to 54 ms between starts. Each thread then
 * repeats its simulation's doSomething and getSleepTime wait until it is stopped.
 */
package de.lantero.q3master.test;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

public class ClientSimulator
{

	private static ArrayList _threads=new ArrayList();

	public static void main(String[] args)
	{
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
		for(int i=0;i<500;i++) {
			ClientSimulation sim=new ClientBrowserSimulation(10000+i,server);
			ClientThread thread=new ClientThread(sim);
			_threads.add(thread);
		}

		for(int i=0;i<500;i++) {
			ClientSimulation sim=new ClientPlayingSimulation(20000+i,server);
			ClientThread thread=new ClientThread(sim);
			_threads.add(thread);
		}
		System.out.println("");
		Random rand=new Random();
		System.err.println("created simulators");
		int count=0;
		for(Iterator i=_threads.iterator();i.hasNext();) {
			count++;
			// Prints a running count so start-up progress is visible.
			System.out.println(count);
			Thread simulation=(Thread)i.next();
			simulation.start();
			int time=rand.nextInt(50)+5;
			synchronized (rand) {
				try {
					// The local Random is used only as a monitor to pause main; nothing notifies
					// it, so the full time passes unless the thread is interrupted.
					rand.wait(time);
				} catch (InterruptedException ex) {
				}
			}
		}
		System.err.println("started simulators");
	}

	private static class ClientThread extends Thread
	{

		private ClientSimulation _simulator;
		public void stopSimulation() {
			 // A wait in progress still runs to its timeout first.
			 _running=false;
		}

		/**
		 * Volatile, so a flag cleared from another thread is seen by the run loop.
		 */
		private volatile boolean _running=true;

		public ClientThread(ClientSimulation simulator)
		{
			_simulator=simulator;
		}

		public void run() {
			while(_running) {
				_simulator.doSomething();
				long sleepTime= _simulator.getSleepTime();
				synchronized (this) {
					try {
						// An interrupt is swallowed and the loop carries on, so only clearing
						// _running ends the thread.
						wait(sleepTime);
					} catch (InterruptedException ex) {
					}
				}
			}
			System.out.println("finished simulator");
		}
	}
}
