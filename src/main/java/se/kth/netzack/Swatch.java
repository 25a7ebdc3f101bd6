/*
 * A clickable row of color squares that step around the hue wheel, with a bar below it showing the
 * selected color. A click on a square makes that color the selection and repaints.
 */
package se.kth.netzack;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.JPanel;

class Swatch extends JPanel implements MouseListener {
	Vector colors;

	Color selected;

	// data

	static final int side = 13, padding = 3;

	// functions

	Swatch() {
		colors = new Vector(30);
		selected = Color.red;
		// delta is 85. The six loops add 4, 3, 3, 3, 3 and 2 colors, 18 in all: red to yellow, to
		// green, to cyan, to blue, to magenta, and back toward red.
		int delta = 256 / 3;

		for (int i = 0; i < 256; i += delta)
			colors.add(new Color(255, i, 0));
		for (int i = 256 - delta; i >= 0; i -= delta)
			colors.add(new Color(i, 255, 0));
		for (int i = delta; i < 256; i += delta)
			colors.add(new Color(0, 255, i));
		for (int i = 256 - delta; i >= 0; i -= delta)
			colors.add(new Color(0, i, 255));
		for (int i = delta; i < 256; i += delta)
			colors.add(new Color(i, 0, 255));
		for (int i = 256 - delta; i > delta; i -= delta)
			colors.add(new Color(255, 0, i));

		// With 18 colors the panel is 18*16+3 = 291 wide and 2*16+3 = 35 high: one row of squares
		// plus the selection bar.
		setPreferredSize(new Dimension(colors.size() * (side + padding)
				+ padding, 2 * (side + padding) + padding));

		addMouseListener(this);
	}

	public void update(Graphics g) {
		paint(g);
	}

	public void paint(Graphics g) {
		super.paint(g);

		int x = padding, y = padding;

		for (int i = 0; i < colors.size(); i++) {
			g.setColor((Color) colors.get(i));
			g.fill3DRect(x, y, side, side, true);
			x += side + padding;
		}

		g.setColor(selected);
		g.fill3DRect(padding, y + side + padding, x - 2 * padding, side, true);
	}

	public void mouseClicked(MouseEvent e) {
		int x = e.getX();
		int y = e.getY();
		// Only clicks in the square row count, with y from 3 to 16.
		if (y > side + padding || y < padding)
			return;
		if (x >= (side + padding) * colors.size() || x < padding)
			return;
		// This is x/16 rounded down. For example, x=40 gives index 2; clicks in a gap select the
		// square to their right.
		selected = (Color) colors.get((x - (x % (side + padding)))
				/ (side + padding));
		repaint();
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	public Color getSelected() {
		return selected;
	}

	public void setSelected(Color selected) {
		this.selected = selected;
	}
}
