/*
 * Program entry point plus shared logging helpers. main reads command-line options over the Config
 * defaults, shows a dialog for nickname and color, and blocks until that dialog's lock object is
 * notified. It then starts a Game thread with the chosen values. verbose and debug print to
 * standard error only when their environment variable is set; error always prints.
 */
package se.kth.netzack;

import java.awt.Color;

public class Netzack {
	public static void verbose(String s) {
		// Any value counts, even an empty one; only the variable's absence silences the output.
		if (System.getenv("ZATACKA_VERBOSE") != null) {
			System.err.println(s);
		}
	}

	public static void debug(String s) {
		if (System.getenv("ZATACKA_DEBUG") != null) {
			System.err.println(s);
		}
	}

	public static void error(String s) {
		System.err.println(s);
	}

	public static void error(Exception e) {
		e.printStackTrace();
	}

	public static void debug(Exception e) {
		if (System.getenv("ZATACKA_DEBUG") != null) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {
		/*
		 * Parse command line options.
		 */
		String color, nickname;
		nickname = "";
		int FPS, PORT;
		String GROUP;
		color = null;
		FPS = Config.FPS;
		PORT = Config.PORT;
		GROUP = Config.GROUP;
		// Options match case-insensitively and unknown arguments are ignored. Each option needing
		// a value exits with status 2 when it is the last argument or its number does not parse,
		// as do -h and --help.
		for (int i = 0; i < args.length; i++) {
			if (args[i].equalsIgnoreCase("-version")
					|| args[i].equalsIgnoreCase("--version")) {
				System.out.println(Config.COPYRIGHT);
				System.out.println(Config.NOTICE);
				System.exit(0);
			} else if (args[i].equalsIgnoreCase("-n")) {
				if (i < args.length - 1) {
					nickname = args[++i];
				} else {
					/* XXX: Show usage. */
					System.exit(2);
				}
			} else if (args[i].equalsIgnoreCase("-c")) {
				if (i < args.length - 1) {
					try {
						// Read as hexadecimal but kept as a decimal string: -c ff00 gives 65280,
						// stored as "65280", later parsed back in base 10 into new Color(65280).
						int rgb = Integer.parseInt(args[++i], 16);
						color = String.valueOf(rgb);
					} catch (NumberFormatException e) {
						/* XXX: Show usage. */
						System.exit(2);
					}
				} else {
					/* XXX: Show usage. */
					System.exit(2);
				}
			} else if (args[i].equalsIgnoreCase("-f")) {
				if (i < args.length - 1) {
					try {
						FPS = Integer.parseInt(args[++i]);
					} catch (NumberFormatException e) {
						/* XXX: Show usage. */
						System.exit(2);
					}
				} else {
					/* XXX: Show usage. */
					System.exit(2);
				}
			} else if (args[i].equalsIgnoreCase("-g")) {
				if (i < args.length - 1) {
					GROUP = args[++i];
				} else {
					/* XXX: Show usage. */
					System.exit(2);
				}
			} else if (args[i].equalsIgnoreCase("-p")) {
				if (i < args.length - 1) {
					try {
						PORT = Integer.parseInt(args[++i]);
					} catch (NumberFormatException e) {
						/* XXX: Show usage. */
						System.exit(2);
					}
				} else {
					/* XXX: Show usage. */
					System.exit(2);
				}
			} else if (args[i].equalsIgnoreCase("-h")
					|| args[i].equalsIgnoreCase("--help")) {
				/* XXX: Show usage. */
				System.exit(2);
			}
		}
		Object o = new Object();
		/* Get nickname and color. */
		ZInitDialog dialog = new ZInitDialog(o, nickname,
				(color != null ? new Color(Integer.parseInt(color))
						: Config.COLOR));
		synchronized (o) {
			try {
				/* Wait for the dialog to close. */
				o.wait();
				nickname = dialog.getNickname();
				Color c = dialog.getColor();
				(new Game(FPS, GROUP, PORT, nickname, c)).start();
			} catch (InterruptedException e) {
				/* Do nothing. */
			}
		}
	}
}
