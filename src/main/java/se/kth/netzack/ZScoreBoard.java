/*
 * A vertical score list. The local player comes first, then the others in map order, each shown as
 * a centered name above a large score. init must run once the canvas is displayable: it measures
 * both fonts, sizes the width to NICKNAME_LENGTH letter Os plus a border on each side, and creates
 * the off-screen image. Until then paint just fills the area with the current color.
 */
package se.kth.netzack;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.VolatileImage;
import java.util.Iterator;

public class ZScoreBoard extends Canvas {
	private VolatileImage img;

	private Graphics g;

	private Game game;

	private int X = 200;

	private Font smallFont;

	private int smallLine;

	private FontMetrics smallMetrics;

	private Font bigFont;

	private int bigLine;

	private FontMetrics bigMetrics;

	private int border;

	ZScoreBoard(Game game) {

		this.game = game;

		setBackground(Color.black);
		setSize(X, 0);

		setVisible(true);
	}

	void init() {
		smallFont = new Font(Config.FONT, Font.PLAIN, Config.FONT_SIZE);
		bigFont = new Font(Config.FONT, Font.BOLD | Font.ITALIC, Config.FONT_SIZE + 20);
		Graphics graphics = getGraphics();
		smallMetrics = graphics.getFontMetrics(smallFont);
		bigMetrics = graphics.getFontMetrics(bigFont);
		border = smallLine = smallMetrics.getHeight();
		bigLine = bigMetrics.getHeight();
		{
			String test = "";
			for (int i = 0; i < Config.NICKNAME_LENGTH; i++)
				test = test.concat("O");
			X = smallMetrics.stringWidth(test) + 2 * border;
			setSize(X, getHeight());
		}

		// The image takes the canvas height at init time.
		img = createVolatileImage(getWidth(), getHeight());
		if (img == null)
			return;
		g = img.getGraphics();
		g.setColor(Color.black);
		g.fillRect(0, 0, getWidth(), getHeight());
	}

	public void update(Graphics z) {
		if (img != null) synchronized (img) {
			g.setColor(Color.black);
			g.fillRect(0, 0, X, getHeight());
			int Y = border;

			// Holds the players map lock, so entries can't change during the iteration.
			synchronized (game.players) {
				Iterator<Player> it = game.players.values().iterator();
				Player player = null;
				// The first pass fetches the local player, and later passes take players from the
				// iterator, skipping the local id via continue, which jumps to the hasNext test.
				// If the local player is missing, the loop stops and only a blank board is drawn.
				do {
					if (player == null)
						player = game.players.get(new Integer(game.me));
					else {
						player = it.next();
						if (player.id == game.me)
							continue;
					}
					if (player == null)
						break;

					g.setColor(player.color);

					g.setFont(smallFont);
					String s = player.name;
					if (player.name.length() > Config.NICKNAME_LENGTH)
						s = player.name.substring(0, Config.NICKNAME_LENGTH);
					g.drawString(s, (X - smallMetrics.stringWidth(s)) / 2, Y);
					// Each entry advances Y by one big line from the name baseline to the score,
					// then two small lines before the next name.
					Y += bigLine;

					s = String.valueOf(player.score);
					g.setFont(bigFont);
					g.drawString(s, (X - bigMetrics.stringWidth(s)) / 2, Y);
					Y += 2 * smallLine;
				} while (it.hasNext());
			}
		}
		paint(z);
	}

	public void paint(Graphics z) {
		if (img != null)
			synchronized (img) {
				z.drawImage(img, 0, 0, this);
			}
		else
			z.fillRect(0, 0, getWidth(), getHeight());

	}

}
