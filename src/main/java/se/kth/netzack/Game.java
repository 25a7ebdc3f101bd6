package se.kth.netzack;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Timer;

/**
 * Keeps players by id, relays local turns and round changes through Server, and decides round wins
 * from the per-frame count.
 */
class Game extends Thread
	implements PacketListener, KeyListener, DeathListener, ActionListener, PeerListener
{
	/* Players in the game. */
	public Map<Integer,Player> players;
	
	/* My id. */
	public int me;
	
	int highestIdSeen;
	
	/* Set to true if the game is running */
	boolean running;
	
	/* Refresh rate. */
	int FPS;
	
	/* Our name. */
	String name;
	
	/* Our colour. */
	Color color;
	
	/* Timer for keys. */
	private final Timer timer;
	
	/* Is the arrow key currently released? */
	private boolean released;
	
	/* The last released key event. */
	private KeyEvent releaseEvent;
	
	/* No one connected. */
	public boolean alone;
	
	/* Waiting for next round. */
	public boolean waiting;
	
	/* Game window. */
	ZFrame frame;
	
	/* Server connection. */
	Server server;
	
	private void initFields() {
		// The map is synchronized per call only, so every iteration or check-then-act elsewhere
		// locks players explicitly.
		players = Collections.synchronizedMap(new HashMap<Integer,Player>());
		me = 0;
		highestIdSeen = 1;
		running = true;
		FPS = Config.FPS;
		released = false;
		alone = true;
		waiting = false;
		taskPerformer = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				server.send(Packet.roundPacket(me, true));
				startRound();
				waiting = false;
			}
		};
		// After a round ends, 1500 ms pass before the start packet is sent; the constructor makes
		// it fire once.
		roundTimer = new Timer(1500, taskPerformer);
		prev = 0;
		check = false;
	}
	
	ActionListener taskPerformer;
	Timer roundTimer;
	
	/**
	 * The Game controller.
	 */
	Game(int FPS, String GROUP, int PORT, String nickname, Color color) {
		initFields();
		this.FPS = FPS;
		// A 1 ms timer that defers key releases; see keyReleased and actionPerformed.
		timer = new Timer(1, this);
		frame = new ZFrame(this);
		server = new Server(this, GROUP, PORT);
		server.addPeerListener(this);
		server.addPacketListener(this);
		frame.canvas.addKeyListener(this);
		frame.addKeyListener(this);
		roundTimer.setRepeats(false);
		
		if (nickname.length() == 0) {
			try {
				InetAddress localHost = InetAddress.getLocalHost();
				this.name = System.getProperty("user.name") + "@" + localHost.getHostName();
			}
			catch (UnknownHostException e) {
				this.name = "Captain-O Fancy-Pants";
			}
		}
		else {
			this.name = nickname;
		}
		
		this.color = color;
		server.play();
	}
	
	/** Change our nickname. */
	public void setNickname(String name) {
		if (name.length() != 0) {
			this.name = name;
		}
	}
	
	/** Change our color. */
	public void setColor(Color c) {
		synchronized (players) {
			Player p = players.get(new Integer(me));
			if (p != null) {
				p.worm.color = c;
			}
		}
		this.color = c;
	}
	
	/** Generate an unused id for a new local peer. */
	public int generateId() {		
		// Always returns one more than the highest id seen, e.g. 5 seen gives 6.
		return ++highestIdSeen;
	}
	
	/** Call this to tell the controller that an id has been seen. */
	public void seeId(int id) {
		if (id > highestIdSeen) highestIdSeen = id;
	}
	
	/** Call this when you find out who you are. */
	public void thisIsMe(int id) {
		me = id;
		seeId(me);
		Netzack.verbose("I'm #" + me + ".");
		synchronized (players) {
			Player p;
			players.put(new Integer(me), p = new Player(me, name, color));
			p.worm.color = color;
			p.addDeathListener(this);
		}
	}
	
	public void death(Player p) {
		if (p.id == me) {
			frame.console("You died...");
		}
	}
	
	public void peerConnected(int id) {
		if (alone) {
			synchronized (players) {
				Player p = players.get(new Integer(me));
				// Dereferences our own player without a check, so thisIsMe must have run first.
				p.isPlaying = false;
			}
			newRound();
		}
	}
	
	public void peerQuit(int id) {
		synchronized (players) {
			Player p = players.get(new Integer(id));
			if (p != null) {
				frame.console(p.name + " left the game. Bastard.");
				players.remove(new Integer(id));
			}
		}
		// With only our own player left, run() may restart rounds on its own.
		if (players.size() == 1) {
			alone = true;
		}
	}
	
	public void iWon() {
		frame.console("You won...");
		synchronized (players) {
			Player p = players.get(new Integer(me));
			p.score++;
			p.isPlaying = false;
		}
		newRound();
	}
	
	public void newRound() {
		server.send(Packet.roundPacket(me, false));
		nextPosition();
		roundTimer.start();
		waiting = true;
	}
	
	private boolean startRound() {
		// Returns false while any player is still playing; only when all have stopped are all
		// restarted together.
		if (players.isEmpty()) {
			return false;
		}
		else {
			synchronized (players) {
				for (Player p : players.values()) {
					if (p.isPlaying) return false;
				}
				for (Player p : players.values()) {
					p.startPlaying();
				}
			}
			frame.clear();
			frame.updateScore();
			return true;
		}
	}
	
	private void nextPosition() {
		Player p = null;
		frame.updateScore();
		synchronized (players) {
			p = players.get(new Integer(me));
			if (p != null) {
				// Keeps the spawn 50 px from each edge: with X = 600, x falls in 50..550.
				p.nextX = (int)Math.round(Math.random() * (Config.X - 100)) + 50;
				p.nextY = (int)Math.round(Math.random() * (Config.Y - 100)) + 50;
				p.nextA = Math.random() * 2 * Math.PI;
				p.isReady = true;
			}
		}
		if (p != null) {
			server.send(Packet.posPacket(me, p.nextX, p.nextY, p.nextA, this.color.getRGB(), p.score, name));
		}
	}
	
	public void gotPacket(Server s, Packet p) {
		Message m = p.getMsg();
		int id;
		// Fields must be read in the order posPacket writes them: id, x, y, angle, RGB, score,
		// name.
		if (m.equals(Message.POS)) {
			int x, y, r;
			double a;
			Color c;
			id = p.readInt();
			x = p.readInt();
			y = p.readInt();
			a = p.readDouble();
			c = new Color(p.readInt());
			r = p.readInt();
			String pName = p.readString();
			
			seeId(id);
			synchronized (players) {
				Player pp = players.get(new Integer(id));
				if (pp == null) {
					frame.console(pName + " has joined.");
					alone = false;
					// The first POS from an unknown id adds that player and clears alone.
					players.put(new Integer(id), pp = new Player(id, pName, c));
				}
				pp.nextX = x;
				pp.nextY = y;
				pp.nextA = a;
				pp.score = r;
				pp.isReady = true;
			}
		}
		else if (m.equals(Message.DIR)) {
			id = p.readInt();
			// Our own DIR packets are ignored, since the turn was already applied locally in
			// keyPressed.
			if (id != me) {
				int dir = p.readInt();
				double x, y, a;
				x = p.readDouble();
				y = p.readDouble();
				a = p.readDouble();
				turn(id, Direction.generate(dir), x, y, a);
			}
		}
		else if (m.equals(Message.ROUND)) {
			id = p.readInt();
			boolean start = p.readBoolean();
			if (start) {
				startRound();
			}
			else {
				// A stop message makes us publish our next position and marks every player as not
				// playing; the round is over, so no count of 0 after it is taken for a draw.
				nextPosition();
				synchronized (players) {
					for (Player pp : players.values()) pp.isPlaying = false;
					check = false;
				}
			}
		}
	}
	
	public void turn(int id, Direction d, double x, double y, double a) {
		synchronized (players) {
			Player p = players.get(new Integer(id));
			if (p != null) {
				p.worm.x = x;
				p.worm.y = y;
				p.worm.a = a;
				p.turn(d);
			}
		}
	}
	
	public void keyPressed(KeyEvent e) {
		released = false;
		timer.stop();
		synchronized (players) {
			Player p = players.get(new Integer(me));
			// Starts a turn only when not already turning, so auto-repeated presses send no extra
			// packets.
			if (p != null && p.worm.da == Direction.none) {
				int k = e.getKeyCode();
				if (k == KeyEvent.VK_LEFT && k != KeyEvent.VK_RIGHT) {
					p.worm.turn(Direction.left);
					server.send(Packet.dirPacket(me, Direction.left, p.worm.x, p.worm.y, p.worm.a));
				}
				else if (k != KeyEvent.VK_LEFT && k == KeyEvent.VK_RIGHT) {
					p.worm.turn(Direction.right);
					server.send(Packet.dirPacket(me, Direction.right, p.worm.x, p.worm.y, p.worm.a));
				}
			}
		}
		/* Do not allow the event to be handled by anyone else. */
		e.consume();
	}

	public void keyReleased(KeyEvent e) {
		// Escape and L are also handled only on this deferred path, after the timer fires.
		if (!released) {
			/* Delay the release so key auto-repeat does not stop the turn. */
			this.releaseEvent = e;
			timer.restart();
		}
		else {
			synchronized (players) {
				Player p = players.get(new Integer(me));
				if (p != null) {
					int k = e.getKeyCode();
					if (k == KeyEvent.VK_LEFT) {
						p.worm.turn(Direction.none);
						server.send(Packet.dirPacket(me, Direction.none, p.worm.x, p.worm.y, p.worm.a));
					}
					if (k == KeyEvent.VK_RIGHT) {
						p.worm.turn(Direction.none);
						server.send(Packet.dirPacket(me, Direction.none, p.worm.x, p.worm.y, p.worm.a));
					}
					if (k == KeyEvent.VK_ESCAPE) {
						frame.dispose();
						System.exit(0);
					}
					else if (k == KeyEvent.VK_L) {
						frame.viewLicense();
					}
				}
			}
		}
		/* Do not allow the event to be handled by anyone else. */
		e.consume();
	}

	public void keyTyped(KeyEvent e) {
	}
	
	public void actionPerformed(ActionEvent e) {
		// No press arrived before the timer fired, so the stored event is replayed as a real
		// release.
		released = true;
		timer.stop();
		keyReleased(releaseEvent);
	}
	
	long prev;
	boolean check;

	/**
	 * Starts the game by starting the frame timer.
	 */
	public void run() {
		class listener implements ActionListener {
			public void actionPerformed(ActionEvent e) {
				long now = e.getWhen();
				int count = Game.this.frame.paintWorld(now - Game.this.prev);
				Game.this.prev = now;
				if (Game.this.waiting) return;
				// A round is won when count falls from above 1 to exactly 1 while our player is
				// still playing. When it falls to 0, the last worms died together: no one wins and
				// a new round starts.
				if (!Game.this.check && count > 1) {
					Game.this.check = true;
				}
				else if (Game.this.check && count <= 1) {
					synchronized (players) {
						if (count == 0) {
							newRound();
						}
						else if (players.get(new Integer(me)).isPlaying) {
							iWon();
						}
						Game.this.check = false;
					}
				}
				else if (Game.this.alone && count == 0 && players.size() == 1) {
					synchronized (players) {
						Player p = players.get(new Integer(me));
						if (p != null && !p.isPlaying) {
							newRound();
						}
					}
				}
			}
		};
		// Integer period: 16 FPS gives 62 ms; an FPS of 0 throws ArithmeticException.
		Timer t = new Timer(1000 / FPS, new listener());
		t.start();
	}
}
