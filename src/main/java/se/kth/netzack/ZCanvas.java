package se.kth.netzack;

import java.awt.BasicStroke;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.image.BufferedImage;

/**
 * The play field, Config.X by Config.Y and black. Worms are drawn on an offscreen image, and the
 * collision matrix holds for each pixel the number of the frame that marked it (0 = empty).
 */
public class ZCanvas extends Canvas {
	static final Stroke stroke = new BasicStroke(Config.wormWidth, BasicStroke.CAP_ROUND,
			BasicStroke.JOIN_ROUND);

	private BufferedImage img = new BufferedImage(Config.X, Config.Y, BufferedImage.TYPE_INT_RGB);

	Graphics2D g = img.createGraphics();

	short[][] matrix;

	/* Frame number: 1 after each clear, one more for every frame. */
	short pid;

	ZCanvas() {
		setBackground(Color.black);
		setSize(Config.X, Config.Y);
		clear();
		setVisible(true);
	}

	synchronized void clear() {
		matrix = new short[Config.X][Config.Y];
		pid = 1;
		g.setColor(Color.black);
		g.fillRect(0, 0, Config.X, Config.Y);
		repaint();
	}

	public void update(Graphics z) {
		paint(z);
	}

	public void paint(Graphics z) {
		z.drawImage(img, 0, 0, this);
	}
}
