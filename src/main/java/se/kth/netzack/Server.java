/*
 * Connects a Game to the network and keeps the static pool of packet buffers. The constructor
 * picks a local address, then starts PublicChannel and ServerThread one after the other, waiting
 * for each to signal that its socket is up. play() and peers() multicast an ECHO and count replies
 * for one second. Incoming packets pass through dispatch to ServerThread and then to each packet
 * listener, and peer connection and quit events go to the peer listeners.
 */
package se.kth.netzack;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class Server {
	Game game;
	public static InetAddress GROUP;
	public static int PUBLIC_PORT;
	public static InetAddress localAddress;
	public int id;
	public int echos;
	PublicChannel pub;
	ServerThread server;
	private Vector packetListeners;
	private Vector peerListeners;
	private void initFields()
	{
		id = 0;
		echos = 0;
		packetListeners = new Vector(5);
		peerListeners = new Vector(5);
	}
	Server(Game g, String group, int servicePort)
	{
		initFields();
		PUBLIC_PORT = servicePort;
		try {
			GROUP = InetAddress.getByName(group);
			Enumeration ifaces = NetworkInterface.getNetworkInterfaces();
			while(ifaces.hasMoreElements())
			{
				Enumeration addrs = ((NetworkInterface)ifaces.nextElement()).getInetAddresses();
				while(addrs.hasMoreElements())
				{
					InetAddress addr = (InetAddress)addrs.nextElement();
					// break leaves only the inner loop, so a later interface can replace the
					// address and the result is the first usable address of the last interface
					// that has one.
					if(!(addr.isLinkLocalAddress() || addr.isAnyLocalAddress() || addr.isLoopbackAddress()))
					{
						localAddress = addr;
						break;
					}
				}
			}
		} catch (SocketException e) {
			Netzack.debug(e);
		} catch (UnknownHostException e) {
			Netzack.debug(e);
		}
		
		game = g;
		if(localAddress == null)
			Netzack.error("Couldn't find local address");
		Object lock = new Object();
		// The lock is held while each thread is created, so its notify can only land during the
		// matching wait.
		synchronized(lock)
		{
			pub = new PublicChannel(this, lock);
			try {
				lock.wait();
			} catch (InterruptedException ignore) { }
			server = new ServerThread(this, lock);
			try {
				lock.wait();
			} catch (InterruptedException ignore) { }
		}
	}
	public void peerConnected(int id)
	{
		dispatchPeerConnected(id);
	}
	public void peerQuit(int id, boolean planned)
	{
		// A planned quit rechecks connections and tells the listeners; a loop close instead lets
		// ServerThread restore links for that id.
		if(planned)
		{
			server.checkConnections();
			dispatchPeerQuit(id);
		}
		else
		{
			server.reconnected(id);
		}
	}
	public void reconnect(int orig, InetAddress addr, int port)
	{
		server.reconnect(orig, addr, port);
	}
	public void reconnected(int id)
	{
		server.reconnected(id);
	}
	public void reestablish(int id)
	{
		Netzack.debug("Trying reestablish connection to #"+id+"'s peers.");
		pub.send(Packet.reconnectPacket(this.id, id, getPort(), localAddress.getAddress()));
	}
	
	/**
	 * Replies counted by PrivateChannel decide the role: with none, this node becomes id 1 and
	 * starts a round. Otherwise it keeps id 0 until connect() sends HELLO and an ID packet assigns
	 * one.
	 */
	public void play()
	{
		echos = 0;
		pub.send(Packet.echoPacket(id, true));
		try
		{
			Thread.sleep(1000); // let peers reply
		} 
		catch (InterruptedException ignore) 
		{}
		if (echos == 0)
		{
			Netzack.verbose("Starting game...");
			id = 1;
			game.thisIsMe(id);
			game.newRound();
		}
		else
		{
			Netzack.verbose("Joining game...");
			game.alone = false;
		}
	}
	public void addPacketListener(final PacketListener al) 
	{
		packetListeners.add(al);
	}
	public void dispatch(Packet p)
	{
		if (p.getMsg() == Message.NONE)
		{
			return;
		}
		server.dispatch(p);
		p.readMessage(); // skip past the message header
		// All listeners share one buffer position, so each one reads on from where the previous
		// one stopped; the packet is released only after the last listener.
		for(Iterator i = packetListeners.iterator(); i.hasNext();)
		{
			final PacketListener al = (PacketListener) i.next();
			al.gotPacket(this, p);
		}
		p.release();
	}
	public void addPeerListener(PeerListener pl) 
	{
		peerListeners.add(pl);
	}
	public void dispatchPeerQuit(int id) 
	{
		for(Iterator i = peerListeners.iterator(); i.hasNext();)
		{
			final PeerListener pl = (PeerListener) i.next();
			pl.peerQuit(id);
		}
	}
	public void dispatchPeerConnected(int id) 
	{
		for(Iterator i = peerListeners.iterator(); i.hasNext();)
		{
			final PeerListener pl = (PeerListener) i.next();
			pl.peerConnected(id);
		}
	}
	public int getPort()
	{
		return server.getPort();
	}
	public void connect(InetAddress addr, int port) {
		server.connect(addr, port);
		// Only a node without an id asks for one; the other side answers with an ID packet.
		if(id == 0)
			send(Packet.helloPacket(id));
	}
	public static final List packetBuffers = Collections
	.synchronizedList(new ArrayList(10));
public static PacketBuffer getPacketBuffer()
{
	return getPacketBuffer(false);
}
/**
 * Reuses the first buffer with no references, after clearing it and taking a reference. If none is
 * free, it runs the collector once so that finalizers of unreleased packets can free buffers,
 * retries, and only then adds a buffer and recurses to take it. Example: when all ten buffers are
 * busy after the collector runs, an eleventh is added; an empty pool also goes through the
 * collector on its first call.
 */
public static PacketBuffer getPacketBuffer(boolean afterGc)
{
	synchronized (packetBuffers)
	{
		for (Iterator i = packetBuffers.iterator(); i.hasNext();)
		{
			PacketBuffer pb = (PacketBuffer) i.next();
			if (pb.ref <= 0)
			{
				pb.buffer.clear();
				pb.addRef();
				return pb;
			}
		}
		if (!afterGc)
		{
			Runtime.getRuntime().gc();
			return getPacketBuffer(true);
		}
		packetBuffers.add(new PacketBuffer());
	}
	return getPacketBuffer(true);
}
	public int generateId() {
		return game.generateId();
	}
	/**
	 * Like play(), but the ECHO does not ask for an address, so replies are only counted.
	 */
	public int peers() {
		echos = 0;
		pub.send(Packet.echoPacket(id, false));
		try
		{
			Thread.sleep(1000); // let peers reply
		} 
		catch (InterruptedException e) 
		{}
		return echos;
	}
	public void send(Packet packet) {
		server.send(packet);
		// The packet is released after sending, so callers must not use it again.
		packet.release();
	}
	public void send(Message msg, Object args[]) {
		Packet p = new Packet(null, msg, args);
		server.send(p);
		p.release();
	}
}
