/*
 * Listens for incoming TCP connections on a background thread and keeps every connected Peer in a
 * shared vector. Every method that reads or changes that vector synchronizes on it. The
 * constructor starts the thread at once, and run first notifies the caller's lock, so a caller
 * waiting on that lock knows the listener is up. Packets go out through send and dispatch.
 * checkConnections, reconnect and reconnected handle lost peers, and a one-second timer later
 * drops the peers queued in prune.
 */
package se.kth.netzack;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.Timer;

public class ServerThread extends Thread implements ActionListener {
	ServerSocket socket;

	Server server;

	Vector peers;

	Vector prune;

	Object lock;

	private final Timer timer;

	ServerThread(Server server, Object lock) {
		super("ServerThread");
		peers = new Vector(10, 5);
		prune = new Vector(5, 2);
		this.lock = lock;
		try {
			// Port 0 lets the operating system pick a free port, which getPort reports.
			socket = new ServerSocket(0);
		} catch (IOException e) {
			Netzack.debug(e);
		}
		// Fires actionPerformed on the Swing event thread; it is only started by restart in
		// checkConnections.
		timer = new Timer(1000, this);
		this.server = server;
		start();
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	/*
	 * Listen for connections
	 */
	public void run() {
		synchronized (lock) {
			lock.notify();
		}

		try {
			while (true) {
				// Blocks until a peer connects; closing the socket through close makes accept
				// throw, which ends the loop and the thread.
				Socket incoming = socket.accept();

				synchronized (peers) {
					peers.add(new Peer(incoming, server));
				}
			}
		} catch (IOException _e) {
			return;
		}
	}

	public void close() {
		try {
			socket.close();
		} catch (IOException _e) {
		}
	}

	/*
	 * Send all packets except those received from
	 */
	public void dispatch(Packet p) {
		synchronized (peers) {
			if (!peers.isEmpty()) {
				Enumeration peer_enum = peers.elements();
				while (peer_enum.hasMoreElements()) {
					Peer peer = (Peer) peer_enum.nextElement();
					// Skips the peer the packet arrived from, so relayed packets are not echoed
					// back to their sender.
					if (!p.isFrom(peer))
						peer.send(p);
				}
			}
		}
	}

	/*
	 * Check for disconnected peers
	 */
	public void checkConnections() {
		synchronized (peers) {
			Enumeration peer_enum = peers.elements();
			while (peer_enum.hasMoreElements()) {
				Peer peer = (Peer) peer_enum.nextElement();
				// A dead peer is retried at most three times. Its first failure queues it for
				// pruning and restarts the timer, so about one second after the latest first
				// failure every queued peer is removed.
				if (!peer.isConnected() && peer.tries < 3) {
					if (peer.tries == 0) {
						prune.add(peer);
						timer.restart();
					}
					peer.tries++;
					server.reestablish(peer.id);
				}
			}
		}
	}

	/*
	 * Send a packet to all peers
	 */
	public void send(Packet p) {
		synchronized (peers) {
			Enumeration peer_enum = peers.elements();
			while (peer_enum.hasMoreElements()) {
				Peer peer = (Peer) peer_enum.nextElement();
				peer.send(p);
			}
		}
	}

	/*
	 * Connect to new client
	 */
	public Peer connect(InetAddress host, int port) {
		try {
			Socket s = new Socket(host, port);
			Peer p = new Peer(s, server);
			synchronized (peers) {
				peers.add(p);
			}
			Netzack.debug("Connecting to " + host.toString() + ":" + port);
			return p;
		} catch (IOException e) {
			Netzack.debug(e);
			Netzack.debug(host.toString());
			return null;
		}
	}

	/*
	 * After a peer disconnects, establish a new connection to that peer
	 */
	public void reconnect(int _id, InetAddress host, int port) {
		synchronized (peers) {
			Enumeration peer_enum = peers.elements();
			while (peer_enum.hasMoreElements()) {
				Peer disconnected = (Peer) peer_enum.nextElement();
				// Opens a replacement connection, tells the new peer which old id it replaces,
				// then drops the old entry. The break is needed because removing an element
				// invalidates the enumeration, and connect has also appended to peers; the lock is
				// reentrant.
				if (disconnected.id == _id) {
					Peer new_peer = connect(host, port);
					if (new_peer != null)
						new_peer.send(Packet.reconnectPacket(server.id, _id));
					peers.remove(disconnected);
					break;
				}
			}
		}
	}

	/**
	 * Timer tick: removes every queued peer under the peers lock, then empties the queue and stops
	 * the timer until the next first failure.
	 */
	public void actionPerformed(ActionEvent e) {
		synchronized (peers) {
			Enumeration peer_enum = prune.elements();
			while (peer_enum.hasMoreElements()) {
				Peer peer = (Peer) peer_enum.nextElement();
				Netzack.debug("Pruning dead peer #" + peer.id);
				peers.remove(peer);
			}
			prune.clear();
			timer.stop();
		}
	}

	/**
	 * Drops the first peer with the given id; the break avoids enumerating after the removal.
	 */
	public void reconnected(int _id) {
		synchronized (peers) {
			Enumeration peer_enum = peers.elements();
			while (peer_enum.hasMoreElements()) {
				Peer peer = (Peer) peer_enum.nextElement();
				if (peer.id == _id) {
					peers.remove(peer);
					break;
				}
			}
		}
	}
}
