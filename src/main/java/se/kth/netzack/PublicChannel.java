/*
 * Joins the multicast group on the public port and answers other nodes from its own thread. The
 * constructor first starts a PrivateChannel and waits for it to be bound, then starts itself;
 * run() then notifies the Server's lock. Received ECHO requests are answered through the private
 * channel to the sender, and RECONNECT requests are passed to Server.reconnect. Outgoing
 * multicasts also leave through the private channel, so replies reach its socket.
 */
package se.kth.netzack;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;

public class PublicChannel extends Thread {
	MulticastSocket socket;
	Server server;
	PrivateChannel priv;
	Object lock;
	PublicChannel(Server s, Object lock) {
		super("PublicChannel");
		this.lock = lock;
		try {
			socket = new MulticastSocket(Server.PUBLIC_PORT);
			socket.setTimeToLive(Config.TTL);
			socket.joinGroup(Server.GROUP);
		} catch (IOException e) {
			Netzack.error(e);
		}
		server = s;
		Object privLock = new Object();
		// Holding privLock before the thread exists makes sure its notify comes after this wait.
		synchronized(privLock)
		{
			priv = new PrivateChannel(server, privLock);
			try {
				privLock.wait();
			} catch (InterruptedException ignore) { }
		}
		start();
	}
	protected void finalize() throws Throwable
	{
		try 
		{
			socket.leaveGroup(Server.GROUP);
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
			Netzack.debug("Premature exit: PublicChannel thread");
			return;
		}
		synchronized(lock)
		{
			lock.notify();
		}
		Packet p;
		p = new Packet();
		try {
			for(;;)
			{
				// One packet is reused for every datagram; receive rewinds it and reads the
				// message code.
				DatagramPacket dp = p.receive(socket);
				// skip our own packets
				if(p.readInt() == server.id)
					continue;
				Message m = p.getMsg();
				if (m.equals(Message.ECHO))
				{
					SocketAddress sender = null;
					// sender is set only if the packet
					// has asked for an IP address
					boolean needIp = p.readBoolean();
					if (needIp)
					{
						sender = dp.getSocketAddress();
					}
					Packet reply = null;
					if(sender != null)
					{
						// reply with port and IP address
						reply = Packet.echoPacket(server.getPort(),Server.localAddress.getAddress());
					}
					else
					{ 
						// reply without IP
						reply = Packet.echoPacket();
					}
					if(reply != null)
					{
						// Sent to the sender's source address, which is the asker's private
						// socket, so its PrivateChannel counts the reply.
						priv.send(reply, dp.getSocketAddress());
						reply.release();
					}
				}
				else if (m.equals(Message.RECONNECT))
				{
					// The own-packet check already consumed the sender id, so this reads the lost
					// peer's id, then the port and address in the order that
					// Packet.reconnectPacket wrote them.
					int id = p.readInt();
					int port = p.readInt();
					InetAddress inet = InetAddress.getByAddress((byte[])p.readObject());
					server.reconnect(id, inet, port);
				}
			}
		} catch (IOException e) {
			Netzack.debug(e);
		}
		p.release();
	}
	public void send(Packet p) {
		priv.send(p);
		// The packet is released here, so callers must not use it afterwards.
		p.release();
	}
}
