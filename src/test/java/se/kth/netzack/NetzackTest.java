/*
 * Runs the program in a child JVM with the test's own class path to check exit statuses and
 * printed text, and drives the start dialog with dispatched key and mouse events. run keeps the
 * child's standard output and error in out and err for the assertions that follow.
 */
package se.kth.netzack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class NetzackTest {
	String out, err;

	/** Runs the program as its own process and returns its exit status. */
	int run(String... args) throws IOException, InterruptedException {
		// Four slots go before the arguments: the java binary, -cp, the class path and the main
		// class.
		String[] command = new String[args.length + 4];
		command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		command[3] = Netzack.class.getName();
		System.arraycopy(args, 0, command, 4, args.length);
		ProcessBuilder pb = new ProcessBuilder(command);
		pb.environment().put("ZATACKA_VERBOSE", "");
		Process p = pb.start();
		// Both streams are drained before waitFor, so the status is returned only after all output
		// is read.
		out = read(p.getInputStream());
		err = read(p.getErrorStream());
		return p.waitFor();
	}

	/**
	 * Copies the stream in chunks of up to 1000 bytes until end of stream, then decodes it with
	 * the platform charset.
	 */
	static String read(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[1000];
		for (int n; (n = in.read(buf)) != -1;)
			b.write(buf, 0, n);
		return b.toString();
	}

	@Test
	public void commandLine() throws Exception {
		assertEquals(0, run("--version"));
		assertTrue(out, out.startsWith("Netzack version 1.0, Copyright"));
		assertTrue(out, out.contains("Netzack comes with ABSOLUTELY NO WARRANTY"));
		assertTrue(err, err.contains("Loaded se/kth/netzack/defaults.xml"));
		assertEquals(2, run("-p"));
		assertEquals(2, run("-c", "zz"));
	}

	@Test
	public void startDialog() throws Exception {
		final Object o = new Object();
		// The thread below waits on o until the dialog's default button is clicked.
		final ZInitDialog dialog = new ZInitDialog(o, "", Config.COLOR);
		// Typed on the event thread, where the caret follows the text.
		SwingUtilities.invokeAndWait(() -> {
			// Twenty-five letters, a to y, are typed, but the nickname is expected to hold only
			// the first twenty, a to t.
			for (int i = 0; i < 25; i++)
				dialog.text.dispatchEvent(new KeyEvent(dialog.text, KeyEvent.KEY_TYPED,
						System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, (char) ('a' + i)));
		});
		assertEquals("abcdefghijklmnopqrst", dialog.getNickname());

		// x lands 2 pixels into the sixth swatch, index 5: padding before the first swatch, then
		// five steps of side plus padding; y is 2 pixels into the first row.
		int x = Swatch.padding + 5 * (Swatch.side + Swatch.padding) + 2;
		dialog.sw.dispatchEvent(new MouseEvent(dialog.sw, MouseEvent.MOUSE_CLICKED,
				System.currentTimeMillis(), 0, x, Swatch.padding + 2, 1, false));
		Color chosen = (Color) dialog.sw.colors.get(5);
		assertEquals(chosen, dialog.getColor());

		final Object[] result = new Object[2];
		// Blocks on o as a caller of the dialog would, then reads the dialog's nickname and colour
		// into result.
		Thread main = new Thread() {
			public void run() {
				synchronized (o) {
					try {
						o.wait();
						result[0] = dialog.getNickname();
						result[1] = dialog.getColor();
					} catch (InterruptedException e) {
					}
				}
			}
		};
		main.start();
		// The click waits until the thread is WAITING on o, so the wake-up is not sent before
		// anyone waits.
		while (main.getState() != Thread.State.WAITING)
			Thread.sleep(10);
		dialog.getRootPane().getDefaultButton().doClick();
		// The join is bounded to 5000 ms; if the thread was never woken, result stays null and the
		// assertions fail.
		main.join(5000);
		assertEquals("abcdefghijklmnopqrst", result[0]);
		assertEquals(chosen, result[1]);
	}
}
