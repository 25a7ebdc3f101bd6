/*
 * Callbacks that Server runs with a peer's id when that peer connects or quits.
 */
package se.kth.netzack;

interface PeerListener {
	public void peerConnected(int id);
	public void peerQuit(int id);
}
