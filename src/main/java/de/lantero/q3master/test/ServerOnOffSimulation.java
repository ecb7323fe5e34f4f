/*
 * A server that moves from off to on to playing. On each turn, with even odds, it advances one
 * step and sends a heartbeat. From playing it either goes off or draws a new count of 1 to 10
 * players, with even odds. Turns are 1 to 5 minutes apart.
 */
package de.lantero.q3master.test;

import java.net.InetAddress;
import java.util.Random;

public class ServerOnOffSimulation extends ServerBaseSimulation implements ServerSimulation
{
	Random _random=new Random();
	Random _playerRandom=new Random();
	Random _checkRandom=new Random();

	public void doSomething() {
		boolean change=_checkRandom.nextBoolean();
		if(change) {
			if (_currentState==STATE_OFF) {
				_currentState=STATE_ON;
				_players=0;
			} else if (_currentState==STATE_ON) {
				_currentState=STATE_PLAYERS;
				_players=_playerRandom.nextInt(10)+1;
			} else { // playing with players
				change=_checkRandom.nextBoolean();
				if (change) {
					_currentState=STATE_OFF;
					// Going off sends a heartbeat here and another one below.
					heartBeat();
				} else {
					_players=_playerRandom.nextInt(10)+1;
				}
			}
			heartBeat();
		}
	}

	public long getSleepTime() {
		return (_random.nextInt(5)+1)*60000;
	}

	public ServerOnOffSimulation(int port, InetAddress server)
	{
		super(port, server);
	}

}
