/*
 * Runs a one-shot game pack update: it shows a progress window, asks the user to close the game,
 * and waits a grace period. It then deletes the listed files, downloads the listed files into the
 * working directory, writes the version marker and schedules removal of its own jar. Each step
 * appends timestamped lines to a shared in-memory log, and a shutdown hook writes that log to a
 * file when the JVM exits. A failure doesn't stop the run; it sets a shared flag that picks the
 * closing message.
 */
package me.jalvolia;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;

public class Main {

	/**
	 * Each path is appended to the working directory string with no separator, so entries need a
	 * leading one, e.g. "/mods/old.jar". The array is empty here, so the removal loop does
	 * nothing.
	 */
	public static final String[] removedFiles = new String[] {};
	/**
	 * Maps a destination path, joined to the working directory the same way, to the URL it is
	 * downloaded from; an empty map skips downloading.
	 */
	public static final Map<String, String> addedFiles = new HashMap<String, String>() {
		// Fill this area with any files that should be added to the game.
	};

	public static final String version = "1.1a";

	/**
	 * Seconds to pause after the dialogs so the game can finish exiting.
	 */
	public static final int wait = 5;
	public static StringBuilder logBuilder = new StringBuilder();
	/**
	 * Set by any failed delete, download or version write, and read only at the end to choose the
	 * closing dialog.
	 */
	public static boolean errored = false;
	
	public static void main(String[] args) throws InterruptedException, IOException {
		log("Instantiating...");
		UpdaterFrame frame = new UpdaterFrame(version);

		log("Registering shutdown hook.");
		// Registered before any work, so the log is still written when the program ends through
		// System.exit below.
		Runtime.getRuntime().addShutdownHook(new WriteLog());
		
		// The modal dialog blocks until OK, so file work starts only after the user confirms.
		JOptionPane.showMessageDialog(null, "Please close the game, then click OK.");
		
		JOptionPane.showMessageDialog(null, "This update does nothing and is just to ensure updater functionality.");


		log("Waiting for preset game shutdown grace period.");
		frame.status.setText("Waiting...");
		frame.currentFile.setText("");
		TimeUnit.SECONDS.sleep(wait);
		log("Removing old files.");
		frame.status.setText("Removing old files...");
		for(int i = 0; i < removedFiles.length; i++) {
			frame.currentFile.setText(removedFiles[i]);
			log("Removing file: " + System.getProperty("user.dir") + removedFiles[i]);
			File file = new File(System.getProperty("user.dir") + removedFiles[i]);
			// delete returns false instead of throwing, e.g. for a missing file, so the failure is
			// only logged and flagged.
			if (file.delete()) {
				log("Success.");
			} else {
				log("Failed to delete the file: " + file.getName());
				errored = true;
			}
		}
		log("Finished removing old files.");
		log("Downloading new files.");
		frame.status.setText("Downloading new files...");
		for(Map.Entry<String, String> entry : addedFiles.entrySet()) {
			try {
				log("Downloading file " + entry.getKey() + " from " + entry.getValue());
				frame.currentFile.setText(entry.getKey());
				// The stream is closed by try-with-resources, and REPLACE_EXISTING overwrites an
				// older copy; a failure is caught below and the loop moves to the next entry.
				try (InputStream in = new URL(entry.getValue()).openStream()) {
				    Files.copy(in, Paths.get(System.getProperty("user.dir") + entry.getKey()), StandardCopyOption.REPLACE_EXISTING);
				}
			}catch(IOException ex) {
				log("Failed to download file " + entry.getKey() + " from " + entry.getValue());
				log(ex.getMessage());
				errored = true;
			}
		}
		log("Finished downloading files.");
		log("Setting version.");
		frame.status.setText("Setting version...");
		frame.currentFile.setText("");
		try {
		      // The relative name puts the file in the working directory, the same base used for
		      // the file paths above.
		      FileWriter myWriter = new FileWriter("packversion.txt");
		      myWriter.write(version);
		      myWriter.close();
		      log("Successfully set version: " + version);
		      System.out.println("Successfully wrote to the file.");
		    } catch (IOException e) {
		      log("Failed to set pack version!");
		      errored = true;
		      System.out.println("An error occurred.");
		      e.printStackTrace();
		    }
		frame.status.setText("Update finished!");
		frame.progressBar.setIndeterminate(false);
		frame.progressBar.setValue(100);
		frame.waitLabel.setText("");
		if(!errored) {
			JOptionPane.showMessageDialog(null, "Update completed successfully. Please relaunch the game.");	
			log("Finished successfully.");
		} else {
			JOptionPane.showMessageDialog(null, "Update completed with errors. Please relaunch the game and inspect installer log if it fails.");	
			log("Finished with errors.");
		}
		// Six pings take about five seconds, giving this JVM time to exit and release the jar
		// before del removes it; exec returns without waiting.
		Runtime.getRuntime().exec("cmd /c ping localhost -n 6 > nul && del updateinstaller.jar");
		log("Adios.");
		// Exiting runs the WriteLog hook, so even the "Adios." entry reaches the log file.
		System.exit(0);
	}
	
	private static void log(String s) {
		// Each entry reads "[timestamp]: message" followed by the platform line separator.
		logBuilder.append("[" + new Timestamp(System.currentTimeMillis()) + "]: " + s);
		logBuilder.append(System.lineSeparator());
	}
	
	static class WriteLog extends Thread {
		
		@Override
		public void run() {
			System.out.println("Writing log file");
			try {
			      // The millisecond timestamp in the name gives each run its own log file.
			      FileWriter myWriter = new FileWriter("updateinstallerlog" + System.currentTimeMillis() + ".txt");
			      myWriter.write(logBuilder.toString());
			      myWriter.close();
			      System.out.println("Successfully wrote to the file.");
			    } catch (IOException e) {
			      System.out.println("Failed to write log file!");
			      e.printStackTrace();
			    }	
		}
		
	}
	
}
