/*
 * Owns a unicast datagram socket on a system-chosen port and listens on it in its own thread. Once
 * the socket is bound, the thread notifies the given lock so that PublicChannel's constructor can
 * go on. Every ECHO reply raises server.echos, which play() and peers() read after waiting one
 * second, and the first one also makes the Server connect to the replier's TCP address.
 */
package se.kth.netzack;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;

public class PrivateChannel extends Thread {
	DatagramSocket socket;
	boolean initialConnection;
	Server server;
	Object lock;
	PrivateChannel(Server s, Object lock) {
		super("PrivateChannel");
		initialConnection = false;
		this.lock = lock;
		try {
			socket = new DatagramSocket();
		} catch (IOException e) {
			Netzack.error(e);
		}
		server = s;
		start();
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
	public void run() {
		if(!socket.isBound())
		{
			Netzack.debug("Premature exit: PrivateChannel thread");
			return;
		}
		synchronized(lock)
		{
			// The creator holds this lock while it waits, so this notify cannot arrive before the
			// wait has begun.
			lock.notify();
		}
		Packet p;
		try {
			for(;;)
			{
				p = new Packet();
				p.receive(socket);
				if(p.getMsg().equals(Message.ECHO))
				{
					server.echos++;
					if(!initialConnection)
					{
						// only the first ECHO triggers a connect()
						initialConnection = true;
						int port = p.readInt();
						// The address is read last because readObject leaves the buffer position
						// where it is.
						InetAddress addr = InetAddress.getByAddress((byte[])p.readObject());
						if(addr != null)
						{
							server.connect(addr, port);
						}
					}
				}
				// Each loop iteration takes a fresh pooled buffer, so it must hand the old one
				// back.
				p.release();
			}
		} catch (IOException e) {
			Netzack.debug(e);
		}
	}
	public void send(Packet p) {
		try {
			p.send(socket);
		} catch (IOException e) {
			Netzack.debug(e);
		}
	}
	public void send(Packet p, SocketAddress address) {
		try {
			p.send(socket, address);
		} catch (IOException e) {
			Netzack.debug(e);
		}
	}
}
