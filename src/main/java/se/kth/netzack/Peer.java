/*
 * Runs one thread for each TCP connection to another node, started by the constructor. Each framed
 * packet is either handled here (the HELLO/ID handshake, RECONNECT, LOOP, or a packet whose first
 * int equals this node's id, which ends the link) or passed to Server.dispatch. When the loop
 * ends, the socket is closed and Server.peerQuit is told whether the close was planned.
 */
package se.kth.netzack;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;

public class Peer extends Thread {
	Socket socket;
	Server server;
	int id;
	int tries;
	Peer(Socket p, Server s) {
		super();
		server = s;
		socket = p;
		this.id = 0;
		this.tries = 0;
		start();
	}
	public void run()
	{
		Packet p = new Packet();
		// Stays true on end of stream or an I/O error; both loop closes set it false, so
		// Server.peerQuit asks for a reconnection instead of reporting a quit.
		boolean planned = true;
		for (;;)
		{
			try {
				if(!p.receive(this, socket))
				{
					break;
				}
				Message m = p.getMsg();
				if(m.equals(Message.HELLO))
				{
					id = server.generateId();
					// The asking node has no id yet, so it gets a fresh one together with this
					// node's id.
					send(Packet.idPacket(id, server.id));
					server.peerConnected(id);
				}
				else if(m.equals(Message.ID))
				{
					int newId = p.readInt();
					id = p.readInt();
					server.id = newId;
					server.game.thisIsMe(newId);
				}
				else if(m.equals(Message.RECONNECT))
				{
					this.id = p.readInt();
					int lostId = p.readInt();
					// A nonzero lost id is a request, which is answered once with lost id 0, and
					// that answer ends the exchange.
					if(lostId != 0)
					{
						server.reconnected(lostId);
						send(Packet.reconnectPacket(server.id, 0));
					}
				}
				else if(m.equals(Message.LOOP)) 
				{
					Netzack.debug("Peer #"+id+" closed connection to prevent loop.");
					planned = false;
					break;
				}
				else if(p.readInt() == server.id)
				{
					Netzack.debug("Closing peer #"+id+" to prevent loop.");
					send(Packet.loopPacket());
					planned = false;
					break;
				}
				else
				{
					// dispatch releases p, so the next packet needs a buffer of its own.
					p.dispatch(server);
					p = new Packet();
				}
			} catch (IOException e) {
				Netzack.debug(e);
				break;
			}
		}
		p.release();
		close();
		Netzack.debug("Peer #" + id + " quit.");
		server.peerQuit(id, planned);
	}
	protected void finalize() throws Throwable
	{
		try
		{
			socket.close();
		}
		finally
		{
			super.finalize();
		}
	}
	public void close() {
		try {
			socket.close();
		} catch (IOException e1) {
			Netzack.debug(e1);
		}
	}
	public boolean isConnected() {
		return socket.isConnected();
	}
	public boolean send(Packet p) {
		if(socket.isConnected())
		{
			try {
				p.send(socket);
				return true;
			} catch (SocketException e) {
			} catch (IOException e) {
				Netzack.debug(e);
			}
		}
		return false;
	}
}
