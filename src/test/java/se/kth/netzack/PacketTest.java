/*
 * Sends packets over a loopback TCP pair and reads them back with Packet.receive. It checks the
 * order of fields, reassembly of a packet sent one byte at a time, rejection of a length above
 * Config.packetLimit, and what an echo payload reads back as. The last test checks that twenty new
 * packets each keep their own id after one packet is both released and finalized.
 */
package se.kth.netzack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Date;

import org.junit.Test;

public class PacketTest {
	@Test
	public void packetsComeBackOverASocketWithTheirFieldsInOrder() throws IOException {
		// Port 0 lets the system choose a free port; a backlog of 1 suffices for the one client
		// accepted below.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				Socket out = new Socket(server.getInetAddress(), server.getLocalPort());
				Socket in = server.accept()) {
			// Four packets go out on one connection, and each receive must return exactly one of
			// them, in the order sent, with fields read in the order written.
			Packet.posPacket(3, 120, 80, 1.5, 0xff00ff00, 4, "alice").send(out);
			Packet.dirPacket(3, Direction.left, 10.5, 20.25, 0.75).send(out);
			Packet.roundPacket(3, true).send(out);
			Packet.idPacket(4, 1).send(out);

			Packet p = new Packet();
			p.receive(null, in);
			assertSame(Message.POS, p.getMsg());
			assertEquals(3, p.readInt());
			assertEquals(120, p.readInt());
			assertEquals(80, p.readInt());
			assertEquals(1.5, p.readDouble(), 0);
			assertEquals(0xff00ff00, p.readInt());
			assertEquals(4, p.readInt());
			assertEquals("alice", p.readString());

			p.receive(null, in);
			assertSame(Message.DIR, p.getMsg());
			assertEquals(3, p.readInt());
			// Direction.left is read back as the int -1.
			assertEquals(-1, p.readInt());
			assertEquals(10.5, p.readDouble(), 0);
			assertEquals(20.25, p.readDouble(), 0);
			assertEquals(0.75, p.readDouble(), 0);

			p.receive(null, in);
			assertSame(Message.ROUND, p.getMsg());
			assertEquals(3, p.readInt());
			assertEquals(true, p.readBoolean());

			p.receive(null, in);
			assertSame(Message.ID, p.getMsg());
			assertEquals(4, p.readInt());
			assertEquals(1, p.readInt());
		}
		// An unknown char maps to NONE, not to null.
		assertSame(Message.NONE, Message.generate('?'));
	}

	@Test
	public void aPacketIsReadWholeHoweverTcpSplitsItAndAnOversizedOneEndsTheLink() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				Socket out = new Socket(server.getInetAddress(), server.getLocalPort());
				Socket in = server.accept()) {
			out.setTcpNoDelay(true);
			// Builds an ID packet by hand: a length of 10 covers the 2-byte message char and two
			// 4-byte ints, so with the 4-byte length it is 14 bytes in all.
			byte[] id = ByteBuffer.allocate(14).putInt(10).putChar(Message.ID.get()).putInt(70000).putInt(3).array();
			Thread writer = new Thread(() -> {
				try {
					// With no TCP delay and 30 ms between bytes, the reader gets the packet in
					// pieces and must keep reading until all 14 bytes are in.
					out.getOutputStream().write(id[0]);
					for (int i = 1; i < id.length; i++) {
						Thread.sleep(30);
						out.getOutputStream().write(id[i]);
					}
					Packet.roundPacket(3, false).send(out);
					// A length one above the limit must make receive return false.
					out.getOutputStream().write(ByteBuffer.allocate(4).putInt(Config.packetLimit + 1).array());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			writer.start();
			Packet p = new Packet();
			assertTrue(p.receive(null, in));
			assertSame(Message.ID, p.getMsg());
			assertEquals(70000, p.readInt());
			assertEquals(3, p.readInt());
			assertTrue(p.receive(null, in));
			assertSame(Message.ROUND, p.getMsg());
			assertFalse(p.receive(null, in));
			writer.join();
		}
	}

	@Test
	public void onlyByteArraysAreReadBackAsObjects() {
		// An echo built from a byte array reads back as the same bytes, while a Date payload reads
		// back as null.
		Packet echo = Packet.echoPacket(5, new byte[] { 10, 77, 0, 2 });
		assertSame(Message.ECHO, echo.readMessage());
		assertEquals(5, echo.readInt());
		assertArrayEquals(new byte[] { 10, 77, 0, 2 }, (byte[]) echo.readObject());
		Packet other = new Packet(null, Message.ECHO, new Object[] { new Date(0) });
		other.readMessage();
		assertNull(other.readObject());
	}

	@Test
	public void aReleasedBufferGoesToOnePacketOnly() {
		// As a Peer's packet: Server.dispatch releases it, then the collector finalizes it.
		Packet done = Packet.helloPacket(0);
		// The same packet is released and then finalized, so its buffer is given up twice before
		// any new packet is made.
		done.release();
		done.finalize();
		Packet[] live = new Packet[20];
		for (int i = 0; i < live.length; i++)
			live[i] = Packet.idPacket(i, i);
		// All twenty are built before any is read, so two packets sharing one buffer would show a
		// wrong id here.
		for (int i = 0; i < live.length; i++) {
			assertSame(Message.ID, live[i].readMessage());
			assertEquals(i, live[i].readInt());
		}
	}
}
