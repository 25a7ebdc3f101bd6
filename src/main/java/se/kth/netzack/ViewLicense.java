/*
 * Opens a window showing the COPYING resource from the system class path, or a fallback notice if
 * it can't be read. Closing disposes only this window.
 */
package se.kth.netzack;

import java.awt.Frame;
import java.awt.TextArea;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;

class ViewLicense extends Frame {
	ViewLicense() {
		super("COPYING");
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				dispose();
			}
		});

		TextArea text = new TextArea("", 25, 80, TextArea.SCROLLBARS_VERTICAL_ONLY);

		try (InputStream f = ClassLoader.getSystemResourceAsStream("COPYING")) {
			// Turns a missing resource into an IOException, so it takes the same fallback path as
			// a read error.
			if (f == null)
				throw new IOException();
			byte[] t = new byte[1000];
			int rd = 0;
			// Appends only the rd bytes actually read in each chunk, decoded with the default
			// charset.
			while ((rd = f.read(t)) != -1)
				text.append(new String(t, 0, rd));
		} catch (IOException e) {
			text
					.append("Could'nt find COPYING file. Please see <http://www.gnu.org/licenses/>.");
		}

		text.setEditable(false);
		add(text);

		pack();
		setVisible(true);
	}
}
