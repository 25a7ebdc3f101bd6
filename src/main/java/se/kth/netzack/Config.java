/*
 * Holds game settings as static fields with built-in defaults. When the class loads, it overrides
 * some of them from up to four classpath resources read in a fixed order, so a later resource wins
 * over an earlier one for the same key. The banner strings are built last, from the product and
 * version those loads leave.
 */
package se.kth.netzack;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;

public class Config {
	/**
	 * packetLimit, turnSpeed, speed, wormWidth, MSG_TIMEOUT, TTL, CONSOLE_COLOR and
	 * NICKNAME_LENGTH are never read from a resource.
	 */
	static int packetLimit = 1000;
	static double turnSpeed = Math.PI / 2;
	static double speed = 50;
	static int FPS = 16;
	static int PORT = 37001;
	static String GROUP = "237.77.3.1";
	static String VERSION;
	static String PRODUCT;
	static Color COLOR = Color.red;
	static String NOTICE;
	static String COPYRIGHT;
	
	static float wormWidth = 4;
	static int X = 600;
	static int Y = 400;
	static int MSG_TIMEOUT = 10000;
	static int TTL = 30;
	static int BORDER = 4;
	static String FONT = "sans";
	static int FONT_SIZE = 12;
	static Color CONSOLE_COLOR = Color.white;
	static int NICKNAME_LENGTH = 20;
	
	static {
		readProperties("se/kth/netzack/defaults.xml");
		readProperties("config.xml");
		readProperties("local.xml");
		readProperties("local.properties");
		
		// Built after all loads; if no resource set PRODUCT or VERSION, the text contains null.
		COPYRIGHT = PRODUCT + " version " + VERSION + ", Copyright (C) 2007, 2008 Jordan Smith";
		NOTICE = PRODUCT + " comes with ABSOLUTELY NO WARRANTY. This is free software, and you\n" +
		"are welcome to redistribute it under certain conditions; press `L' for details.\n";
	}
	
	static void readProperties(String filename) {
		// A name that is not on the system class path gives null, and the method then does
		// nothing, not even the verbose message.
		URL url = ClassLoader.getSystemResource(filename);
		if (url != null) {
			try {
				InputStream is = url.openStream();
				Properties prop = new Properties();
				try {
					prop.loadFromXML(is);
				}
				catch (InvalidPropertiesFormatException e) {
					// A resource not in the XML properties format is opened again from the start
					// and read as plain key=value properties.
					try (InputStream plain = url.openStream()) {
						prop.load(plain);
					}
					catch (InvalidPropertiesFormatException ee) {
						Netzack.error("Syntax error in properties file " + filename);
						Netzack.error(e);
					}
				}
				
				// Each key below applies only when it is present and non-empty; an unparseable
				// number prints an error and keeps the previous value without stopping the other
				// keys.
				try {
					String v = prop.getProperty("port");
					if (v != null && v.length() > 0) {
						PORT = Integer.parseInt(v);
					}
				}
				catch (NumberFormatException e) {
					Netzack.error("Invalid port number.");
				}
				
				String v = prop.getProperty("group");
				if (v != null && v.length() > 0) {
					GROUP = v;
				}
				
				v = prop.getProperty("version");
				if (v != null && v.length() > 0) {
					VERSION = v;
				}
				
				v = prop.getProperty("product");
				if (v != null && v.length() > 0) {
					PRODUCT = v;
				}
				
				v = prop.getProperty("font");
				if (v != null && v.length() > 0) {
					FONT = v;
				}
				
				try {
					v = prop.getProperty("font-size");
					if (v != null && v.length() > 0) {
						FONT_SIZE = Integer.parseInt(v);
					}
				}
				catch (NumberFormatException e) {
					Netzack.error("Invalid font-size value.");
				}
				
				try {
					v = prop.getProperty("color");
					if (v != null && v.length() > 0) {
						// Hexadecimal RGB: ff0000 gives 0xFF0000, pure red; a leading # fails to
						// parse.
						COLOR = new Color(Integer.parseInt(v, 16));
					}
				}
				catch (NumberFormatException e) {
					Netzack.error("Invalid color value.");
				}
				
				try {
					v = prop.getProperty("border");
					if (v != null && v.length() > 0) {
						BORDER = Integer.parseInt(v);
					}
				}
				catch (NumberFormatException e) {
					Netzack.error("Invalid border width.");
				}
				
				try {
					v = prop.getProperty("width");
					if (v != null && v.length() > 0) {
						X = Integer.parseInt(v);
					}
				}
				catch (NumberFormatException e) {
					Netzack.error("Invalid width value.");
				}
				
				try {
					v = prop.getProperty("height");
					if (v != null && v.length() > 0) {
						Y = Integer.parseInt(v);
					}
				}
				catch (NumberFormatException e) {
					Netzack.error("Invalid height value.");
				}
				
				try {
					v = prop.getProperty("fps");
					if (v != null && v.length() > 0) {
						FPS = Integer.parseInt(v);
					}
				}
				catch (NumberFormatException e) {
					Netzack.error("Invalid FPS value.");
				}
			} catch (IOException e) {
				Netzack.error(e);
			}
			finally {
				// Runs after an IOException too, so any resource that was found is logged as
				// loaded.
				Netzack.verbose("Loaded " + filename);
			}
		}
	}
}
