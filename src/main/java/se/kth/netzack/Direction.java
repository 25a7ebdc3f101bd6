/*
 * Turn direction as a signed int: -1 left, 1 right, 0 none.
 */
package se.kth.netzack;

public class Direction {
	public static Direction left = new Direction(-1);
	public static Direction right = new Direction(1);
	public static Direction none = new Direction(0);
	
	private int dir;
	
	private void initFields() {
		dir = 0;
	}
	
	Direction(int d) {
		initFields();
		dir = d;
	}
	
	public int get() {
		return dir;
	}
	
	/**
	 * Always a new object, so never == to the shared constants.
	 */
	public static Direction generate(int i) {
		return new Direction(i);
	}
}
