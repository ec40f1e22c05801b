/*
 * Builds the fixed-size status window the updater drives. Its public labels and progress bar are
 * updated directly by Main as work proceeds. Components are placed by absolute bounds, so the
 * layout is null and the window cannot be resized.
 */
package me.jalvolia;

import java.awt.Font;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

@SuppressWarnings("serial")
public class UpdaterFrame extends JFrame {
	public JLabel status;
	public JLabel currentFile;
	public JLabel waitLabel;
	public JProgressBar progressBar;
	
	public UpdaterFrame(String version) {
		JLabel label = new JLabel("Installing pack update (" + version + ")...");
		// An empty family name isn't a known font, so Java falls back to its default logical font.
		label.setFont(new Font("", Font.PLAIN, 20));
		label.setBounds(10, 10, 400, 30);
		
		status = new JLabel("Statustextgoeshere");
		status.setFont(new Font("", Font.PLAIN, 14));
		status.setBounds(10, 50, 400, 30);
		
		currentFile = new JLabel("Filenamegoeshere");
		currentFile.setFont(new Font("", Font.PLAIN, 14));
		currentFile.setBounds(10, 70, 400, 30);
		
		waitLabel = new JLabel("Don't launch the game while the update is in progress.");
		waitLabel.setFont(new Font("", Font.PLAIN, 14));
		waitLabel.setBounds(10, 100, 400, 30);
	
		progressBar = new JProgressBar();
		// The animation runs until Main turns it off and sets the bar to 100.
		progressBar.setIndeterminate(true);
		progressBar.setBounds(10, 125, 340, 20);

		add(label);
		add(status);
		add(currentFile);
		add(waitLabel);
		add(progressBar);
		
		setSize(400, 200);
		setLayout(null);
		setResizable(false);
		setVisible(true);
		setTitle("Pack Updater (" + version + ")");
		// Closing the window does nothing, so the user cannot stop the update midway from it.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
	}

}
