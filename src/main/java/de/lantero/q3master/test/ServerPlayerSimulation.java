/*
 * A faster-changing server. On each turn, with even odds, it steps from off to on with no players,
 * or from on to playing with 0 to 19 players. While playing, it goes off with a 10 in 100 chance
 * or else draws a new player count. Every change sends a heartbeat, and turns are 1 to 30 seconds
 * apart.
 */
package de.lantero.q3master.test;

import java.net.InetAddress;
import java.util.Random;

public class ServerPlayerSimulation extends ServerBaseSimulation implements ServerSimulation {
	Random _random=new Random();
	Random _playerRandom=new Random();
	Random _checkRandom=new Random();
	public void doSomething() {
		boolean change=_checkRandom.nextBoolean();
		if (change) {
			if (_currentState == STATE_OFF) {
				_currentState = STATE_ON;
				_players = 0;
			} else if (_currentState == STATE_ON) {
				_currentState = STATE_PLAYERS;
				_players = _playerRandom.nextInt(20);
			} else { // playing with players
				int dochange = _checkRandom.nextInt(100);
				if (dochange < 10) {
					_currentState = STATE_OFF;
					heartBeat();
				} else {
					_players = _playerRandom.nextInt(20);
				}
			}
			heartBeat();
		}
	}


	public long getSleepTime() {
		return (_random.nextInt(30)+1)*1000;
	}

	public ServerPlayerSimulation(int port, InetAddress server)
	{
		super(port, server);
	}


}
