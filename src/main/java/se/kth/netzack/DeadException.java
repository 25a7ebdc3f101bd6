/*
 * Checked exception with no fields or extra methods of its own.
 */
package se.kth.netzack;

public class DeadException extends Exception
{
	
}
