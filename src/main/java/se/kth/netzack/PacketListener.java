package se.kth.netzack;

/**
 * 
 * @see MUST _NOT_ call getPacketBuffer(), dispatch(), send() or anything else
 *      which may allocate or destroy a PacketBuffer, neither should it return
 *      such.
 */
interface PacketListener
{

	public void gotPacket(Server s, Packet p);
}
