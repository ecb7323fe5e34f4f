/*
 * Contract a client loop drives: act once, then wait getSleepTime milliseconds.
 */
package de.lantero.q3master.test;

public interface ClientSimulation {

	public void doSomething();
	public long getSleepTime();
}
