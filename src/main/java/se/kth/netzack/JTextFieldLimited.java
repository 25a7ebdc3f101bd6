/*
 * Text field that refuses any insertion pushing its length past the constructor's limit, and
 * ignores out-of-range caret positions instead of throwing.
 */
package se.kth.netzack;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

class JTextFieldLimited extends JTextField
{
	class doc extends PlainDocument
	{
		int limit;
		
		doc(int limit)
		{
			this.limit = limit;
		}
		
		public void insertString(int i, String s, AttributeSet a) throws BadLocationException
		{
			if (s == null) return;
			// All or nothing: with limit 20 and 18 characters present, a 3-character paste is
			// dropped whole.
			if ((getLength() + s.length()) <= limit)
			{
				super.insertString(i, s, a);
			}
		}
	}
	
	JTextFieldLimited(int max)
	{
		super(max);
		setDocument(new doc(max));
	}
	
	public void setCaretPosition(int i)
	{
		try
		{
			super.setCaretPosition(i);
		}
		catch (IllegalArgumentException e)
		{
			/* Do nothing. */
		}
	}
}
