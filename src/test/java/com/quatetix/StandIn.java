/*
 * Launches a separate JVM that runs standin.StandInServer from target/test-classes, and blocks
 * until the server's output mentions "ready". After that, a daemon thread keeps echoing its
 * output. Every start call shares the static process field. The server is therefore launched at
 * most once while it is alive, and relaunched if it has died. A shutdown hook registered on the
 * first launch ends it with the JVM.
 */
package com.quatetix;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Runs the stand-in server of stubs/server as its own process, on a copy of its sample data that
 * tests may change, with a state folder that lives as long as the JVM.
 */
public class StandIn {

	public static final File DATA = new File("target/standin/data");
	public static final File STATE = new File("target/standin/state");
	private static Process process;

	/** For tests: the sample data copied to DATA, a state folder new with the JVM. */
	public static synchronized void start() throws IOException {
		// Only the first call in a JVM wipes all of target/standin, data and state alike, and
		// copies the sample data again; later calls keep whatever tests changed.
		if (process == null) {
			delete(DATA.getParentFile().toPath());
			copy(new File("stubs/server/data").toPath(), DATA.toPath());
		}
		start(DATA, STATE);
	}

	public static synchronized void start(File data, File state) throws IOException {
		if (process != null && process.isAlive()) {
			return;
		}
		if (process == null) {
			Runtime.getRuntime().addShutdownHook(new Thread(StandIn::stop));
		}
		process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", "target/test-classes", "standin.StandInServer", data.getPath(), state.getPath())
				.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line;
		// A null line means the child closed its output, usually by exiting, before ever printing
		// "ready".
		while ((line = out.readLine()) != null && !line.contains("ready")) {
			System.out.println("[standin] " + line);
		}
		if (line == null) {
			throw new IOException("the stand-in server did not start");
		}
		Thread log = new Thread(() -> out.lines().forEach(l -> System.out.println("[standin] " + l)));
		log.setDaemon(true);
		log.start();
	}

	public static synchronized void stop() {
		if (process != null) {
			process.destroy();
			try {
				process.waitFor();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	static void copy(Path from, Path to) throws IOException {
		Files.createDirectories(to.getParent());
		try (Stream<Path> files = Files.walk(from)) {
			// Files.walk yields each directory before its contents, so a parent already exists
			// when the files inside it are copied; the root maps to the target itself.
			for (Path p : (Iterable<Path>) files::iterator) {
				Files.copy(p, to.resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	static void delete(Path dir) throws IOException {
		if (Files.exists(dir)) {
			try (Stream<Path> files = Files.walk(dir)) {
				// Reverse order puts every child ahead of its parent directory, so each directory
				// is already empty when its turn comes.
				files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
	}
}
