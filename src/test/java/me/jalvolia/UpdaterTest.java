/*
 * Runs the updater end to end and checks what it leaves in a temporary game folder. Before each
 * test, a local HTTP server stands in for the download hosts. runUpdater fills a copy of Main.java
 * with the files to remove and to download, then compiles it with UpdaterFrame.java into
 * updateinstaller.jar inside that folder. It runs the jar in a child JVM through AnswerDialogs.
 * Each test then checks the folder's files, packversion.txt, the dialog text the child printed and
 * the updater log, and the server stops after each test.
 */
package me.jalvolia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class UpdaterTest {

	@TempDir
	Path temp;
	Path game;
	HttpServer server;

	@BeforeEach
	void serveDownloads() throws Exception {
		// Port 0 lets the system pick a free port; runUpdater reads it back with getAddress, so
		// the filled-in URLs point at this server.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = ("contents of " + exchange.getRequestURI()).getBytes("UTF-8");
			// /missing answers 404 with no body (length -1), so a download from it fails; any
			// other path answers "contents of " plus the request URI, the text the tests expect in
			// the written files.
			if (exchange.getRequestURI().getPath().equals("/missing")) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		game = temp.resolve("game");
		Files.createDirectories(game.resolve("mods"));
		Files.createDirectories(game.resolve("config"));
	}

	@AfterEach
	void stopServer() {
		server.stop(0);
	}

	@Test
	void updatesTheGameFolderLogsAndDeletesItsJar() throws Exception {
		for (String name : new String[] {"mods/old.jar", "config/old.cfg", "mods/kept.jar"}) {
			Files.write(game.resolve(name), name.getBytes("UTF-8"));
		}
		// In the puts, %s becomes the server's base URL and %<s reuses that same argument, so
		// "/mods/new.jar" is fetched from "/new.jar" and must hold "contents of /new.jar".
		String output = runUpdater("\"/mods/old.jar\", \"/config/old.cfg\"",
				"put(\"/mods/new.jar\", \"%s/new.jar\"); put(\"/config/new.cfg\", \"%<s/new.cfg\");");

		assertFalse(Files.exists(game.resolve("mods/old.jar")) || Files.exists(game.resolve("config/old.cfg")));
		assertTrue(Files.exists(game.resolve("mods/kept.jar")));
		assertEquals("contents of /new.jar", read("mods/new.jar"));
		assertEquals("contents of /new.cfg", read("config/new.cfg"));
		assertEquals("1.1a", read("packversion.txt"));
		assertTrue(output.contains("Dialog: Update completed successfully. Please relaunch the game."), output);
		String log = readLog();
		assertTrue(log.contains("Finished successfully.") && log.contains("Adios."), log);
		// The jar may still be present when the child has exited, so this polls once a second for
		// up to 15 seconds before asserting it is gone.
		for (int second = 0; second < 15 && Files.exists(game.resolve("updateinstaller.jar")); second++) {
			Thread.sleep(1000);
		}
		assertFalse(Files.exists(game.resolve("updateinstaller.jar")));
	}

	@Test
	void logsFailedStepsAndStillSetsTheVersion() throws Exception {
		// absent.jar was never written, so deleting it fails, and gone.jar comes from /missing,
		// which answers 404; new.jar still downloads.
		String output = runUpdater("\"/mods/absent.jar\"",
				"put(\"/mods/gone.jar\", \"%s/missing\"); put(\"/mods/new.jar\", \"%<s/new.jar\");");

		assertTrue(output.contains("Dialog: Update completed with errors."), output);
		String log = readLog();
		assertTrue(log.contains("Failed to delete the file: absent.jar"), log);
		assertTrue(log.contains("Failed to download file /mods/gone.jar") && log.contains("Finished with errors."), log);
		assertEquals("contents of /new.jar", read("mods/new.jar"));
		assertEquals("1.1a", read("packversion.txt"));
	}

	/**
	 * Fills the lists in a copy of Main.java as a pack maker does (%s in the puts stands for the
	 * server), builds updateinstaller.jar into the game folder and runs it there, stubs/ first on PATH.
	 */
	private String runUpdater(String removedFiles, String puts) throws Exception {
		Path source = Paths.get("src/main/java/me/jalvolia");
		// Both replace calls match exact text in Main.java; if that text changes, nothing is
		// replaced and the updater runs with empty lists.
		String main = new String(Files.readAllBytes(source.resolve("Main.java")), "UTF-8")
				.replace("new String[] {}", "new String[] {" + removedFiles + "}")
				.replace("// Fill this area with any files that should be added to the game.",
						"{" + String.format(puts, "http://localhost:" + server.getAddress().getPort()) + "}");
		Path classes = Files.createDirectories(temp.resolve("classes"));
		Files.write(temp.resolve("Main.java"), main.getBytes("UTF-8"));
		// The compiler's run returns 0 only on success; the null arguments use the default
		// streams.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(),
				temp.resolve("Main.java").toString(), source.resolve("UpdaterFrame.java").toString()));
		File jar = game.resolve("updateinstaller.jar").toFile();
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar.toPath()));
				Stream<Path> files = Files.walk(classes)) {
			// The cast turns the stream's iterator into an Iterable so for-each can walk it; entry
			// names are made relative and use '/', as jar entries need.
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				out.putNextEntry(new ZipEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
				out.write(Files.readAllBytes(file));
			}
		}

		File output = temp.resolve("output.txt").toFile();
		// The test classes join the classpath so the child can load AnswerDialogs, which answers
		// Main's dialogs and prints their messages.
		String testClasses = Paths.get(AnswerDialogs.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
		ProcessBuilder builder = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", jar + File.pathSeparator + testClasses, AnswerDialogs.class.getName())
				.directory(game.toFile()).redirectErrorStream(true).redirectOutput(output);
		// Putting stubs/ first on PATH makes programs the child starts resolve there before the
		// system ones.
		builder.environment().put("PATH", new File("stubs").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		Process updater = builder.start();
		boolean exited = updater.waitFor(60, TimeUnit.SECONDS);
		// The child is killed whether or not it exited, so a hung updater does not outlive the
		// test; the assertion then reports the hang.
		updater.destroyForcibly();
		assertTrue(exited, "the updater did not exit by itself");
		return new String(Files.readAllBytes(output.toPath()), "UTF-8");
	}

	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(game.resolve(name)), "UTF-8");
	}

	private String readLog() throws Exception {
		try (Stream<Path> files = Files.list(game)) {
			// The log name carries digits, so it is found by pattern; get throws when no log was
			// written.
			return read(files.map(file -> file.getFileName().toString())
					.filter(name -> name.matches("updateinstallerlog\\d+\\.txt")).findFirst().get());
		}
	}

}
