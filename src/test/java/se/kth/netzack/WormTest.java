package se.kth.netzack;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class WormTest {
	Graphics2D g = new BufferedImage(Config.X, Config.Y, BufferedImage.TYPE_INT_RGB).createGraphics();

	/** One frame of ms for w, painted as frame number pid; true if it died. */
	boolean dies(Worm w, short[][] matrix, int ms, int pid) {
		try {
			w.paint(g, matrix, ms, (short) pid);
			return false;
		} catch (DeadException e) {
			return true;
		}
	}

	@Test
	public void leavingTheFieldKills() {
		assertTrue(dies(new Worm(Config.X - 1, Config.Y / 2, 0, null), new short[Config.X][Config.Y], 100, 1));
	}

	@Test
	public void aTurningWormDiesOnItsOwnTrailAfterOneCircle() {
		int ms = 62;
		int circle = (int) (2 * Math.PI / Config.turnSpeed * 1000 / ms);
		Worm w = new Worm(Config.X / 2, Config.Y / 2, 0, null);
		w.turn(Direction.left);
		short[][] matrix = new short[Config.X][Config.Y];
		for (int pid = 1; pid < 2 * circle; pid++) {
			if (dies(w, matrix, ms, pid)) {
				assertTrue("died after " + pid + " of " + circle + " frames", pid > 0.9 * circle);
				return;
			}
		}
		fail("still alive after two circles");
	}

	@Test
	public void onlyTrailsOlderThanThreeFramesKill() {
		// A worm at (100, 100) heading right crosses (103, 100) in a frame of 100 ms. Now and then a
		// worm leaves a gap and checks nothing, so each case has a few tries.
		boolean recent = false, older = false;
		for (int i = 0; i < 5; i++) {
			short[][] matrix = new short[Config.X][Config.Y];
			matrix[103][100] = 7;
			recent |= dies(new Worm(100, 100, 0, null), matrix, 100, 10);
			matrix[103][100] = 6;
			older |= dies(new Worm(100, 100, 0, null), matrix, 100, 10);
		}
		assertFalse(recent);
		assertTrue(older);
	}
}
