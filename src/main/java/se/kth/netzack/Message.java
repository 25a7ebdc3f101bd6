package se.kth.netzack;

public class Message {
	public static Message NONE = new Message('N');
	public static Message ECHO = new Message('E');
	public static Message HELLO = new Message('H');
	public static Message ID = new Message('I');
	public static Message RECONNECT = new Message('C');
	public static Message LOOP = new Message('L');
	public static Message POS = new Message('P');
	public static Message DIR = new Message('D');
	public static Message ROUND = new Message('R');
	
	private static final Message[] all = { ECHO, HELLO, ID, RECONNECT, LOOP, POS, DIR, ROUND };
	
	private char msg;
	
	Message(char m) {
		msg = m;
	}
	
	public char get() {
		return msg;
	}
	
	/**
	 * Returns the shared constant for c, so that == and equals both work; NONE for an unknown char.
	 */
	public static Message generate(char c) {
		for (int i = 0; i < all.length; i++) {
			if (all[i].msg == c) return all[i];
		}
		return NONE;
	}
}
