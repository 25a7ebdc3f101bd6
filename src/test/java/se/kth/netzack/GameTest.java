/*
 * Starts real Game instances that find each other over the network, then checks joining, steering,
 * scoring, round restarts and a peer leaving. The test thread acts on the games directly and polls
 * their shared state with waitFor until each change shows up. pair is the usual first step: it
 * waits until both games list both players before any test goes on.
 */
package se.kth.netzack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * Games as Netzack.main starts them, each test on a port of its own. Run inside the private network
 * namespace (.ci/run), under a display.
 */
public class GameTest {
	/**
	 * Only the port and the name vary; frame rate, group and colour come from Config, and the game
	 * is started before it is returned.
	 */
	static Game start(int port, String name) {
		Game g = new Game(Config.FPS, Config.GROUP, port, name, Config.COLOR);
		g.start();
		return g;
	}

	/**
	 * Looks a player up by numeric id in the game's player map, so it is null while that id is not
	 * in the map yet.
	 */
	static Player player(Game g, int id) {
		return g.players.get(id);
	}

	/**
	 * Polls c up to 1000 times, 20 ms apart, so a condition gets about 20 s before the test fails
	 * with the given description.
	 */
	static void waitFor(String what, BooleanSupplier c) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			if (c.getAsBoolean()) return;
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	/** Two games that have found each other, bob joining alice. */
	static Game[] pair(int port) throws InterruptedException {
		Game a = start(port, "alice"), b = start(port, "bob");
		waitFor("both players on both sides", () -> a.players.size() == 2 && b.players.size() == 2);
		return new Game[] { a, b };
	}

	/**
	 * True only when ids 1 and 2 both exist and are playing in every given game; a missing player
	 * counts as not playing.
	 */
	static boolean allPlaying(Game... games) {
		for (Game g : games)
			for (int id = 1; id <= 2; id++)
				if (player(g, id) == null || !player(g, id).isPlaying) return false;
		return true;
	}

	@Test
	public void alonePlaysAsPlayerOne() throws InterruptedException {
		Game a = start(37101, "");
		assertEquals(1, a.me);
		assertTrue("an empty name becomes user@host", a.name.contains("@"));
		waitFor("the round to start", () -> player(a, 1).isPlaying);
		// After the round starts, one frame of 1 ms must leave exactly one worm playing.
		assertEquals(1, a.frame.paintWorld(1));
	}

	@Test
	public void joinGetsTheNextIdAndBothNames() throws InterruptedException {
		Game[] g = pair(37102);
		// The game started first gets id 1 and the joiner id 2, and each side must know the
		// other's name.
		assertEquals(1, g[0].me);
		assertEquals(2, g[1].me);
		assertEquals("bob", player(g[0], 2).name);
		assertEquals("alice", player(g[1], 1).name);
	}

	@Test
	public void steeringTurnsTheWormInBothGames() throws InterruptedException {
		Game[] g = pair(37103);
		Worm here = player(g[0], 1).worm, there = player(g[1], 1).worm;
		// A left-arrow press on alice's canvas must set her worm's turn at once in her own game,
		// and reach bob's copy of worm 1 over the network.
		g[0].frame.canvas.dispatchEvent(new KeyEvent(g[0].frame.canvas, KeyEvent.KEY_PRESSED,
				System.currentTimeMillis(), 0, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED));
		assertEquals(Direction.left, here.da);
		// The remote side is compared by the value of get(), so any Direction object with that
		// value passes.
		waitFor("the turn in the other game", () -> there.da.get() == Direction.left.get());
		g[0].frame.canvas.dispatchEvent(new KeyEvent(g[0].frame.canvas, KeyEvent.KEY_RELEASED,
				System.currentTimeMillis(), 0, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED));
		// Releasing the key means straight on: Direction.none locally and a get() of 0 in bob's
		// game.
		waitFor("straight on in both games", () -> here.da == Direction.none && there.da.get() == 0);
	}

	@Test
	public void lastWormLeftWinsAndANewRoundStarts() throws InterruptedException {
		Game[] g = pair(37104);
		waitFor("a round with both worms", () -> allPlaying(g) && g[0].check);
		// bob's worm is put at the right edge heading out, in both games, as a DIR packet would.
		for (Game each : g)
			each.turn(2, Direction.none, Config.X - 1, Config.Y / 2, 0);
		// Alice outlives bob, so only she scores, and both scoreboards must show it.
		waitFor("alice's point on both scoreboards",
				() -> player(g[0], 1).score == 1 && player(g[1], 1).score == 1);
		assertEquals(0, player(g[0], 2).score);
		waitFor("the next round in both games", () -> allPlaying(g));
	}

	@Test
	public void whenTheLastWormsDieTogetherANewRoundStarts() throws InterruptedException {
		Game[] g = pair(37106);
		waitFor("a round with both worms", () -> allPlaying(g) && g[0].check && g[1].check);
		// Both worms at the right edge heading out, so that they die in the same frame.
		for (Game each : g)
			synchronized (each.players) {
				// Both moves are made under the players lock, which paintWorld also takes, so no
				// frame runs between them and both worms leave the field in the same frame.
				each.turn(1, Direction.none, Config.X - 1, Config.Y / 3, 0);
				each.turn(2, Direction.none, Config.X - 1, 2 * Config.Y / 3, 0);
			}
		// An x left of the right edge shows both worms were placed anew, not still at the edge
		// where they died.
		waitFor("the next round at new places", () -> allPlaying(g) && player(g[0], 1).worm.x < Config.X - 1
				&& player(g[0], 2).worm.x < Config.X - 1);
		// With no last survivor, the round gives no points to anyone.
		assertEquals(0, player(g[0], 1).score + player(g[0], 2).score);
	}

	@Test
	public void consoleAndScoreboardPaintBeforeTheirInit() {
		// Paints into a 10 by 10 image; the test passes if neither component throws when painted
		// before init, the scoreboard even with a null game.
		Graphics g = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).getGraphics();
		new ZConsole().paint(g);
		new ZScoreBoard(null).update(g);
	}

	@Test
	public void whenAPlayerLeavesTheOtherPlaysOnAlone() throws InterruptedException {
		Game[] g = pair(37105);
		// Every peer of bob's server is closed under the list's lock, so the list cannot change
		// during the loop and bob is cut off from alice.
		synchronized (g[1].server.server.peers) {
			for (Object p : g[1].server.server.peers)
				((Peer) p).close();
		}
		// Alice must drop bob and see she is alone, then her round must end and a new one start
		// with her only.
		waitFor("bob to be dropped", () -> g[0].alone && g[0].players.size() == 1);
		Player alice = player(g[0], 1);
		waitFor("the round to end", () -> !alice.isPlaying);
		waitFor("a new round alone", () -> alice.isPlaying);
	}
}
