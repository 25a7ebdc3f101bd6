/*
 * Pairs a buffer of Config.packetLimit bytes with a reference count; Server's pool reuses any
 * buffer whose count is zero or below.
 */
package se.kth.netzack;

import java.nio.ByteBuffer;

public class PacketBuffer
{

	// STATE
	public ByteBuffer	buffer;
	public int			ref;	// Mediocre GC
	// INIT.
	{
		buffer = ByteBuffer.allocate(Config.packetLimit);
		ref = 0;
	}

	public PacketBuffer()
	{}

	public void addRef()
	{
		ref++;
	}

	public void release()
	{
		ref--;
	}

}
