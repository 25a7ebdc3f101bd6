/*
 * Callback interface taking the Player that died; Game implements it.
 */
package se.kth.netzack;

interface DeathListener
{
	void death(Player p);
}
