/*
 * Opens the licence window and checks that its first component is a text area starting with the
 * GNU GPL heading.
 */
package se.kth.netzack;

import static org.junit.Assert.assertTrue;

import java.awt.TextArea;

import org.junit.Test;

public class ViewLicenseTest {
	@Test
	public void showsTheLicenceText() {
		String text = ((TextArea) new ViewLicense().getComponent(0)).getText();
		assertTrue(text, text.trim().startsWith("GNU GENERAL PUBLIC LICENSE"));
	}
}
