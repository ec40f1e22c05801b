package me.jalvolia;

import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;

/**
 * The child JVM's main in the tests: it answers each dialog that Main shows with OK, as a player
 * clicks it, printing its message, then runs Main.main.
 */
public class AnswerDialogs {

	public static void main(String[] args) throws Exception {
		new Timer(300, event -> {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing()) {
					JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
					System.out.println("Dialog: " + pane.getMessage());
					pane.setValue(JOptionPane.OK_OPTION);
				}
			}
		}).start();
		Main.main(args);
	}

}
