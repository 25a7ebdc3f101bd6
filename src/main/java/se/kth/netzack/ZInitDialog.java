/*
 * A startup window that asks for a nickname and a color, prefilled from the arguments. Pressing
 * Enter in the field, or Play (the default button), disposes the window and calls notifyAll on
 * lock. A thread waiting on that same object can then read getNickname and getColor. Cancel or
 * closing the window exits the JVM.
 */
package se.kth.netzack;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;

public class ZInitDialog extends JFrame {

	JTextFieldLimited text = new JTextFieldLimited(Config.NICKNAME_LENGTH);

	Swatch sw = new Swatch();

	Object lock;

	ZInitDialog(Object lock, String nickname, Color color) {
		super();
		setTitle(Config.PRODUCT + " " + Config.VERSION);

		this.lock = lock;

		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
				// Wakes every thread waiting on the lock passed to the constructor, after the
				// window is already disposed.
				synchronized (lock) {
					lock.notifyAll();
				}
			}
		};

		text.setText(nickname);
		// Puts the caret after the prefilled name; nickname must not be null here.
		text.setCaretPosition(nickname.length());
		sw.setSelected(color);

		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setLayout(new GridBagLayout());

		// One constraints object is reused, since GridBagLayout copies the values on each add; so
		// gridx, gridy and anchor are set again before every add.
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(7, 7, 7, 7);

		JPanel center = new JPanel();
		center.setBackground(new Color(250, 250, 250));
		center.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
		center.setLayout(new GridBagLayout());

		JLabel lbN = new JLabel("Nickname:");
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.EAST;
		center.add(lbN, c);

		text.addActionListener(al);
		text.setFocusable(true);
		text.setPreferredSize(new Dimension(0, 22));
		c.gridx = 1;
		c.gridy = 0;
		c.anchor = GridBagConstraints.WEST;
		center.add(text, c);

		JLabel lbC = new JLabel("Color:");
		c.gridx = 0;
		c.gridy = 1;
		c.anchor = GridBagConstraints.EAST;
		center.add(lbC, c);

		sw.setBorder(BorderFactory.createLineBorder(Color.black));
		c.gridx = 1;
		c.gridy = 1;
		c.anchor = GridBagConstraints.CENTER;
		center.add(sw, c);

		JPanel bar = new JPanel(new FlowLayout());
		JButton go = new JButton("Play"), no = new JButton("Cancel");
		bar.add(go);
		bar.add(no);
		go.addActionListener(al);
		no.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				System.exit(0);
			}
		});
		getRootPane().setDefaultButton(go);

		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.CENTER;
		add(center, c);
		c.gridx = 0;
		c.gridy = 1;
		// The button bar spans two columns and is right-aligned below the panel.
		c.gridwidth = 2;
		c.anchor = GridBagConstraints.EAST;
		add(bar, c);

		addWindowListener(new WindowAdapter() {
			public void windowActivated(WindowEvent e) {
				requestFocusInWindow();
			}

			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});

		setResizable(false);
		pack();
		setVisible(true);
		text.requestFocus();
	}

	public String getNickname() {
		return text.getText();
	}

	public Color getColor() {
		return sw.getSelected();
	}
}
