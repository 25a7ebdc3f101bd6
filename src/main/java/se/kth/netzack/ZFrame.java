package se.kth.netzack;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JFrame;

/**
 * The game window: the field, the scoreboard beside it and the console below it.
 */
public class ZFrame extends JFrame {
	ZCanvas canvas = new ZCanvas();

	private ZScoreBoard score;

	private ZConsole console = new ZConsole();

	private Game game;

	ZFrame(Game game) {
		super(Config.PRODUCT + " " + Config.VERSION);
		this.game = game;
		score = new ZScoreBoard(game);

		// Closing the window ends the program, as Escape does.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setLayout(new BorderLayout(Config.BORDER, Config.BORDER));
		getContentPane().setBackground(Color.black);
		add(canvas, BorderLayout.CENTER);
		add(score, BorderLayout.EAST);
		add(console, BorderLayout.SOUTH);
		setResizable(false);
		pack();
		setVisible(true);

		// Both measure their fonts on a displayed component, and change their size.
		score.init();
		console.init();
		pack();
		console(Config.COPYRIGHT);
		console(Config.NOTICE);
		canvas.requestFocus();
	}

	void console(String s) {
		console.print(s);
	}

	void clear() {
		canvas.clear();
	}

	void updateScore() {
		score.repaint();
	}

	/**
	 * Moves and draws every playing worm by ms, all with this frame's number; a worm that dies makes
	 * its player die. Returns how many players are still playing.
	 */
	int paintWorld(long ms) {
		int count = 0;
		synchronized (game.players) {
			synchronized (canvas) {
				for (Player p : game.players.values()) {
					if (p.isPlaying) {
						try {
							p.worm.paint(canvas.g, canvas.matrix, ms, canvas.pid);
							count++;
						} catch (DeadException e) {
							p.youDied();
						}
					}
				}
				canvas.pid++;
			}
		}
		canvas.repaint();
		return count;
	}

	void viewLicense() {
		new ViewLicense();
	}
}
