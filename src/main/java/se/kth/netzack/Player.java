/*
 * Holds one player's score, colour and worm. Start coordinates and angle are staged in nextX,
 * nextY and nextA, and startPlaying copies them into the worm only after isReady is set. youDied
 * stops play and notifies death listeners in the order they were added.
 */
package se.kth.netzack;

import java.awt.Color;
import java.util.Iterator;
import java.util.Vector;

public class Player {
	public int id;
	public String name;
	public Color color;
	public int score = 0;
	public Worm worm = new Worm();
	public int nextX, nextY;
	public double nextA;
	public boolean isPlaying = false;
	public boolean isReady = false;
	private Vector deathListeners = new Vector();
	Player(int id, String name, Color color) {
		this.id = id;
		this.name = name;
		this.color = color;
		worm.color = this.color;
	}
	public void turn(Direction d) 
	{
		worm.turn(d);
	}
	public void addDeathListener(DeathListener pl) 
	{
		deathListeners.add(pl);
	}
	public boolean startPlaying()
	{
		// Clears isReady, so each staged position starts play once; returns false when nothing is
		// staged.
		if(isReady)
		{
			worm.x = nextX;
			worm.y = nextY;
			worm.a = nextA;
			isPlaying = true;
			isReady = false;
			return true;
		}
		return false;
	}
	public void youDied() {
		isPlaying = false;
		for(Iterator i = deathListeners.iterator(); i.hasNext(); )
		{
			final DeathListener pl = (DeathListener) i.next();
			pl.death(this);
		}
	}

}
