/*
 * Moves one worm and records its trail. Each paint call turns the worm and advances it by the
 * elapsed time, marks the path in a shared matrix of player ids and draws the segment. It throws
 * DeadException when the worm leaves the field, meets another id's cell, or indexes outside the
 * matrix.
 */
package se.kth.netzack;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;

public class Worm {
	public double x, y;

	private double x1, y1;

	private double sin, cos;

	public double a;

	public Direction da = Direction.none;

	public Color color;

	private int skip = 0;

	int[] rgb = new int[400];

	Worm() {
		x = 50;
		y = 50;
		a = Math.PI / 4;
		color = Color.red;
	}

	Worm(int x, int y, double a, Color color) {
		this.x = x;
		this.y = y;
		this.a = a;
		this.color = color;
	}

	public void paint(Graphics2D g, short[][] matrix, double time, short pid)
			throws DeadException {
		int xx;
		int yy;
		try {
			/*
			 * Move worm and paint onto g map
			 */
			g.setStroke(ZCanvas.stroke);
			// The turn rate and speed are per second, and time is in milliseconds, so both scale
			// with the frame length.
			a += da.get() * Config.turnSpeed * time / 1000.0;
			cos = Math.cos(a);
			sin = Math.sin(a);
			double dist = Config.speed * time / 1000.0;
			x1 = x + dist * cos;
			y1 = y + dist * sin;

			if (x1 < 0 || x1 > Config.X || y1 < 0 || y1 > Config.Y)
				throw new DeadException();

			/*
			 * Decide when to leave holes.
			 */
			if (skip == 0 && 0.2 > 10 * Math.random())
				skip = 1; // begin dashed line
			else if (skip > 0)
				if ((skip > (6 / dist) && 3.0 > 10 * Math
						.random()) || skip > (10 / dist))
					skip = 0; // stop dashed line
				else
					skip++;

			/*
			 * Kolla om masken begravs i en annan mask. leta först och kasta
			 * sedan
			 */

			if (skip == 0) {
				// Checks every sample point before writing any, so a fatal hit leaves no partial
				// trail. A nonzero cell is fatal only if it differs from pid by more than 3.
				int x0 = 0, y0 = 0;
				// Samples round(dist+0.5) points, one unit apart, along the heading from the old
				// position.
				for (int j = 0; j < Math.round(dist + 0.5); j++) {
					xx = (int) Math.round(x + j * cos);
					yy = (int) Math.round(y + j * sin);

					if (matrix[xx][yy] > 0
							&& Math.abs(pid - matrix[xx][yy]) > 3)
						throw new DeadException();

				}

				for (int j = 0; j < Math.round(dist + 0.5); j++) {
					xx = (int) Math.round(x + j * cos);
					yy = (int) Math.round(y + j * sin);

					// Marks the 3x3 block around each point, so the trail is three cells wide in
					// the matrix.
					matrix[xx + 1][yy] = pid;
					matrix[xx][yy] = pid;
					matrix[xx - 1][yy] = pid;
					matrix[xx - 1][yy + 1] = pid;
					matrix[xx][yy + 1] = pid;
					matrix[xx + 1][yy + 1] = pid;
					matrix[xx - 1][yy - 1] = pid;
					matrix[xx][yy - 1] = pid;
					matrix[xx + 1][yy - 1] = pid;

				}
				g.setColor(color);
				g.draw(new Line2D.Double(Math.round(x),
						Math.round(y), Math.round(x1), Math
								.round(y1)));
			}

			x = x1;
			y = y1;
		} catch (IndexOutOfBoundsException _e) {
			throw new DeadException();
		}

	}

	public void turn(Direction d) {
		da = d;
	}
}
