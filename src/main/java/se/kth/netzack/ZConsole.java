/*
 * A four-line message console drawn into an off-screen image. Each printed line becomes a Msg at
 * the head of a linked list and is drawn at the bottom. Each Msg waits MSG_TIMEOUT, then darkens
 * every 100 ms until its red falls below 60 and it is marked prune. update redraws and cuts the
 * list at the first pruned or fifth message. init needs getGraphics and createVolatileImage, so it
 * must run once the canvas is displayable; until then update and paint do nothing.
 */
package se.kth.netzack;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.VolatileImage;

import javax.swing.Timer;

public class ZConsole extends Canvas {

	private VolatileImage img;

	private Graphics g;

	int Y = 0, border = 0, line = 0;

	Font font = null;

	// inner class Msg

	private class Msg { // The status (error) messages shown in the console,

		public Msg next = null;

		public Color color = Config.CONSOLE_COLOR;

		public boolean prune = false;

		private ZConsole console;

		/**
		 * After the initial delay, swaps in a 100 ms timer that runs fade.
		 */
		ActionListener wait = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				timer.stop();
				timer = new Timer(100, fade);
				timer.start();
			}
		};

		ActionListener fade = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				color = color.darker();
				if (color.getRed() < 60) {
					timer.stop();
					prune = true;
				}
				console.update();
			}
		};

		Timer timer = new Timer(Config.MSG_TIMEOUT, wait);

		Msg() {
		}

		Msg(ZConsole _c, Msg _next, String _value) {
			console = _c;
			value = _value;

			next = _next;

			timer.start();
		}

		/**
		 * Stops the timers of this message and every older one and unlinks them, so the cut-off
		 * tail can be released.
		 */
		void reset() {
			if (next != null)
				next.reset();
			next = null;
			timer.stop();

		}

		public String value;
	}

	// end inner class

	private Msg latest;

	ZConsole() {
		// The list ends in a Msg with a null value and an unstarted timer; update never draws it.
		latest = new Msg();
		setVisible(true);
	}

	private static int CAPACITY = 4;

	void init() {
		font = new Font(Config.FONT, Font.PLAIN, Config.FONT_SIZE);
		line = getGraphics().getFontMetrics(font).getHeight();
		// The console is four lines high, with a border of 30% of a line.
		Y = CAPACITY * line;
		border = (int) Math.round(.3 * line);
		setSize(getWidth(), Y);

		img = createVolatileImage(getWidth(), Y);
		if (img == null)
			return;
		g = img.getGraphics();

		update();
	}

	void print(String value) {

		// Each non-empty line becomes its own message; the last line becomes latest and so is
		// drawn lowest.
		String[] s = value.split("\n");
		for (int i = 0; i < s.length; i++)
			if (s[i].length() != 0)
				latest = new Msg(this, latest, s[i]);
		update();
	}

	void update() {
		/*
		 * Büffra om det finns meddelanden att visa
		 */

		if (img == null)
			return;

		synchronized (img) {
			g.setColor(Color.black);
			g.fillRect(0, 0, getWidth(), Y);

			Msg msg = latest;

			g.setFont(font);
			int i = 1;
			while (msg != null) {
				// Everything from the fifth entry, or from the first pruned one, is reset and
				// dropped, including the null-valued end marker.
				if (i > CAPACITY || msg.prune) {
					msg.reset();
					msg = null;
					break;
				}
				if (msg.value != null) {
					g.setColor(msg.color);
					// Message i=1 sits at the bottom, and each older message is FONT_SIZE pixels
					// higher.
					g.drawString(msg.value, border, Y - border - (i - 1)
							* Config.FONT_SIZE);
				}
				msg = msg.next;
				++i;
			}

		}
		repaint();
	}

	public void update(Graphics g) {
		paint(g);
	}

	public void paint(Graphics g) {
		if (img == null)
			return;
		synchronized (img) {
			g.drawImage(img, 0, 0, this);
		}
	}
}
