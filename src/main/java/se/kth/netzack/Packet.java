/*
 * Wraps one pooled byte buffer as a network message: a two-byte message code followed by fields in
 * argument order, with no tags or lengths. The constructor encodes outgoing fields, and the read
 * methods decode them in the order the sender wrote them, each moving the shared buffer position
 * forward. Streams carry a packet as a four-byte big-endian length followed by the body, while
 * datagrams carry the body alone, either to the multicast group or to one address. The buffer is
 * taken from Server's pool when the packet is created and returned through release(), which
 * finalize() also calls.
 */
package se.kth.netzack;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;

public class Packet
{

	// STATE
	private Peer		from;
	private Message		msg;
	/**
	 * Taken from Server's pool at construction with its reference count already raised, so every
	 * packet holds one, including the empty ones created only to receive into.
	 */
	private PacketBuffer	pbuf	= Server.getPacketBuffer();
	private boolean		released;
	// INIT.
	Packet()
	{}

	/**
	 * An Integer or Direction takes 4 bytes, a Double 8, a Boolean 1, and a String 2 bytes per
	 * char with no length, so a string can be read back only as the last field; any other
	 * Serializable is written in Java serialized form. Example: posPacket with name "Ann" gives 2
	 * + 4+4+4 + 8 + 4+4 + 6 = 36 bytes.
	 */
	Packet(Peer peer, Message m, Object mobj[])
	{
		this();
		from = peer;
		msg = m;
		pbuf.buffer.putChar(msg.get());
		for (int n = 0; n < mobj.length; n++)
		{
			Object o = mobj[n];
			if (o instanceof Integer)
			{
				pbuf.buffer.putInt(((Integer) o).intValue());
			}
			else if (o instanceof Double)
			{
				pbuf.buffer.putDouble(((Double) o).doubleValue());
			}
			else if (o instanceof String)
			{
				char chars[] = ((String) o).toCharArray();
				for (int c = 0; c < chars.length; c++)
				{
					pbuf.buffer.putChar(chars[c]);
				}
			}
			else if (o instanceof Direction)
			{
				pbuf.buffer.putInt(((Direction) o).get());
			}
			else if (o instanceof Boolean)
			{
				if (((Boolean) o).booleanValue())
				{
					pbuf.buffer.put((byte) 0x01);
				}
				else
				{
					pbuf.buffer.put((byte) 0x00);
				}
			}
			else if (o instanceof Serializable)
			{
				try
				{
					ByteArrayOutputStream bo = new ByteArrayOutputStream();
					ObjectOutputStream out = new ObjectOutputStream(bo);
					out.writeObject(o);
					out.flush();
					pbuf.buffer.put(bo.toByteArray());
				}
				catch (IOException e1)
				{
					Netzack.debug(e1);
				}
			}
			else
			{
				Netzack.debug("Trying to send unsupported data: " + o.toString());
			}
		}
		// The limit records the encoded length and the position goes back to 0, so the packet can
		// be sent as it is or read from its message code.
		pbuf.buffer.limit(pbuf.buffer.position());
		pbuf.buffer.rewind();
	}

	public Message readMessage()
	{
		return Message.generate(pbuf.buffer.getChar());
	}

	public int readInt()
	{
		return pbuf.buffer.getInt();
	}

	public boolean readBoolean()
	{
		if (pbuf.buffer.get() == 0x01)
			return true;
		else
			return false;
	}

	public double readDouble()
	{
		return pbuf.buffer.getDouble();
	}

	public String readString()
	{
		// Returns every char from the position to the limit, and the buffer's own position does
		// not move.
		return pbuf.buffer.asCharBuffer().toString();
	}

	public Object readObject()
	{
		// Reads the backing array from the current position without moving the buffer position, so
		// an object must be the last field; null comes back when nothing remains or decoding
		// fails.
		if (pbuf.buffer.remaining() > 0)
		{
			try
			{
				ByteArrayInputStream b = new ByteArrayInputStream(pbuf.buffer.array(), pbuf.buffer.position(), pbuf.buffer.remaining());
				ObjectInputStream in = new ObjectInputStream(b)
				{
					// Packets carry no other object than the byte[] addresses of ECHO and RECONNECT.
					protected Class<?> resolveClass(ObjectStreamClass c) throws IOException, ClassNotFoundException
					{
						if (!c.getName().equals("[B"))
							throw new InvalidClassException(c.getName(), "not a byte array");
						return super.resolveClass(c);
					}
				};
				return in.readObject();
			}
			catch (IOException e)
			{
				Netzack.debug(e);
			}
			catch (ClassNotFoundException e)
			{
				Netzack.debug(e);
			}
		}
		return null;
	}

	public DatagramPacket receive(DatagramSocket s) throws IOException
	{
		// The current limit is the maximum length, which is the full capacity for a fresh packet;
		// the received length and the sender's address are available only from the returned
		// DatagramPacket.
		DatagramPacket dp = new DatagramPacket(pbuf.buffer.array(), pbuf.buffer.limit());
		s.receive(dp);
		pbuf.buffer.rewind(); // don't change the limit!
		msg = readMessage();
		return dp;
	}

	public boolean receive(Peer f, Socket s) throws IOException 
	{
		
		InputStream in = s.getInputStream();

		int pos;
		int n;
		pos = 0;
		// 4-byte length prefix, read until all four bytes have arrived, as the body is below
		ByteBuffer size = ByteBuffer.allocate(4);
		while (pos < 4)
		{
			n = in.read(size.array(), pos, 4-pos);
			if(n == -1)
				return false;
			pos += n;
		}
		pos = size.getInt();
		// End of stream, or a length of zero, below zero or above the buffer capacity, returns
		// false. Example: the prefix 00 00 00 24 makes the loop below read a 36-byte body.
		if(pos <= 0 || pos > pbuf.buffer.capacity())
			return false;
		int received = 0;
		while (received < pos)
		{
			n = in.read(pbuf.buffer.array(), received, pos-received);
			if(n == -1)
				return false;
			received += n;
		}
		pbuf.buffer.rewind();
		pbuf.buffer.limit(pos);
		// Reading the code leaves the position at the first field for the caller.
		msg = readMessage();		
		from = f;
		return true;
	}

	public void dispatch(Server s)
	{
		// Goes back to the message code, because Server.dispatch reads the header again before
		// listeners get the packet.
		pbuf.buffer.rewind();
		s.dispatch(this);
	}

	public void send(Socket s) throws IOException
	{
		OutputStream out = s.getOutputStream();
		byte[] buffer = pbuf.buffer.array();
		ByteBuffer size = ByteBuffer.allocate(4);
		// The limit is the length prefix that receive(Peer, Socket) expects, so a 36-byte packet
		// puts 40 bytes on the wire.
		size.putInt(pbuf.buffer.limit());
		out.write(size.array());	
		out.write(buffer, 0, pbuf.buffer.limit());
		out.flush();
	}

	public void send(DatagramSocket s) throws IOException
	{
		// Multicasts to the group and port that the Server constructor set, where PublicChannel
		// listens.
		s.send(new DatagramPacket(pbuf.buffer.array(), pbuf.buffer.limit(), Server.GROUP, Server.PUBLIC_PORT));
	}

	public void send(DatagramSocket s, SocketAddress address) throws IOException
	{
		s.send(new DatagramPacket(pbuf.buffer.array(), pbuf.buffer.limit(), address));
	}

	public void release()
	{
		// Only once, so that the buffer is never handed to two packets at once.
		if (!released)
		{
			released = true;
			pbuf.release();
		}
	}

	public boolean isFrom(Peer other)
	{
		// Compares references, not ids.
		return (from == other);
	}

	public void from(Peer peer)
	{
		from = peer;
	}

	public void message(Message m)
	{
		msg = m;
	}

	/**
	 * Returns the buffer if the packet was never released; Server.getPacketBuffer runs the
	 * collector before growing the pool so that such buffers can be reused.
	 */
	protected void finalize()
	{
		release();
	}

	

	public Peer getFrom()
	{
		return from;
	}

	public Message getMsg()
	{
		return msg;
	}

	/**
	 * Layout: id, direction as an int, then x, y and angle as doubles, which is 34 bytes including
	 * the code.
	 */
	static Packet dirPacket(int id, Direction dir, double x, double y, double angle)
	{
		return new Packet(null, Message.DIR, new Object[] {
			new Integer(id), dir, new Double(x), new Double(y), new Double(angle) }
		);
	}

	static Packet posPacket(int id, int x, int y, double angle, int rgb,
			int score, String name)
	{
		return new Packet(null, Message.POS, new Object[] {
				new Integer(id), new Integer(x), new Integer(y),
				new Double(angle), new Integer(rgb), new Integer(score), name }
		);
	}

	/**
	 * Header only; PublicChannel replies with this when no address was asked for.
	 */
	static Packet echoPacket()
	{
		return new Packet(null, Message.ECHO, new Object[] {});
	}

	/**
	 * The sender id comes first so that receivers can skip their own packets, followed by the flag
	 * that asks for an address.
	 */
	static Packet echoPacket(int id, boolean needIp)
	{
		return new Packet(null, Message.ECHO, new Object[] { new Integer(id), new Boolean(needIp) });
	}
	
	/**
	 * TCP port, then the address bytes as a serialized byte[], which PrivateChannel reads with
	 * readInt and then readObject.
	 */
	static Packet echoPacket(int port, byte[] ip)
	{
		return new Packet(null, Message.ECHO, new Object[] { new Integer(port), ip });
	}

	static Packet helloPacket(int id)
	{
		return new Packet(null, Message.HELLO, new Object[] { new Integer(id) });
	}

	/**
	 * Multicast form: sender id, lost peer id, TCP port and address bytes, read back in that order
	 * by PublicChannel.
	 */
	static Packet reconnectPacket(int myid, int lostId, int port, byte[] inetAddress)
	{
		return new Packet(null, Message.RECONNECT, new Object[] { new Integer(myid), new Integer(lostId), new Integer(port), inetAddress });
	}

	/**
	 * Stream form sent over a peer connection; a lostId of 0 marks the answer, which the receiving
	 * Peer does not answer again.
	 */
	static Packet reconnectPacket(int myid, int lostId)
	{
		return new Packet(null, Message.RECONNECT, new Object[] { new Integer(myid), new Integer(lostId) });
	}
	
	/**
	 * The first int is the id granted to the receiver and the second is the sender's own id.
	 */
	static Packet idPacket(int newId, int myid)
	{
		return new Packet(null, Message.ID, new Object[] { new Integer(newId), new Integer(myid) });
	}
	
	static Packet roundPacket(int id, boolean start)
	{
		return new Packet(null, Message.ROUND, new Object[] { new Integer(id), new Boolean(start) });
	}
	
	/**
	 * No payload; the receiving Peer closes its connection without replying.
	 */
	static Packet loopPacket()
	{
		return new Packet(null, Message.LOOP, new Object[] {});
	}
	
}
