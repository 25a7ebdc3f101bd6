/*
 * Reads a properties file and then an XML file into Config's static fields, checking that each
 * later file overrides X, that an unparsable FPS keeps the value it had before, and that the bad
 * value is reported on standard error.
 */
package se.kth.netzack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ConfigTest {
	@Test
	public void laterFilesWinAndABadNumberKeepsTheEarlierValue() {
		int fps = Config.FPS;
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Standard error is captured so the warning can be checked, then restored in finally so a
		// failed read does not leave later output swallowed.
		System.setErr(new PrintStream(log, true));
		try {
			Config.readProperties("se/kth/netzack/settings.properties");
		} finally {
			System.setErr(err);
		}
		assertEquals(400, Config.X);
		assertEquals(fps, Config.FPS);
		assertTrue(log.toString().contains("Invalid FPS value."));

		Config.readProperties("se/kth/netzack/settings.xml");
		assertEquals(500, Config.X);
		assertEquals(Color.green, Config.COLOR);
	}
}
