package com.fendenor.codecoverage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A receiver home made from the one the build lays out, with an http port of its own, driven
 * through its ccr command and its http commands.
 */
class Receiver implements AutoCloseable {
	final File home;
	/**
	 * The port is only known to be free when checked; another process could take it before the
	 * receiver binds.
	 */
	final int port = freePort();

	Receiver() throws IOException {
		this("home");
	}

	Receiver(String prefix) throws IOException {
		// Each home is a new temporary folder under target/homes.
		home = Files.createTempDirectory(Files.createDirectories(Paths.get("target", "homes")), prefix).toFile();
		File lib = new File(home, "lib");
		lib.mkdir();
		// The system property "home" must name the laid-out receiver; its jars are hard-linked,
		// which needs both folders on one file system.
		for (File jar : new File(System.getProperty("home"), "lib").listFiles())
			Files.createLink(new File(lib, jar.getName()).toPath(), jar.toPath());
		Files.copy(Paths.get(System.getProperty("home"), "ccr"), new File(home, "ccr").toPath());
		PrintWriter w = new PrintWriter(new File(home, "CCReceiver.properties"));
		w.println("http_port = " + port);
		w.println("working.directory =");
		w.println("vm_options = -Xmx256M");
		w.println("instances =");
		w.close();
	}

	String ccr(String... args) throws Exception {
		// Running through sh means the copied script needs no execute permission.
		List<String> cmd = new ArrayList<String>(Arrays.asList("sh", new File(home, "ccr").getPath()));
		cmd.addAll(Arrays.asList(args));
		// Error output is merged so that messages on stderr show in the returned text.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// The output is read to the end before waitFor, so the process cannot block on a full
		// pipe.
		String out = read(p.getInputStream());
		p.waitFor();
		return out;
	}

	/**
	 * Starts the receiver with a running instance a1, and returns the instance's port.
	 */
	String startWithInstance() throws Exception {
		ccr("start");
		String port = "" + freePort();
		command("create a1 " + port + " start");
		return port;
	}

	/**
	 * Sends the records to the instance as one message, through the runtime's stand-in.
	 */
	void send(String port, String records) throws Exception {
		File file = File.createTempFile("records", ".txt", home);
		Files.write(file.toPath(), records.getBytes("UTF-8"));
		runtime.CoverageSender.main(new String[] { "localhost", port, file.getPath() });
	}

	String command(String command) throws Exception {
		// Only spaces are encoded; other characters go into the URL as they are.
		return get("/command/" + command.replace(" ", "%20"));
	}

	String get(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
		return read(c.getInputStream());
	}

	/**
	 * Waits for the status of the instance to hold the text.
	 */
	String awaitStatus(String instance, String text) throws Exception {
		String status = "";
		// Polls for up to 50 × 200 ms = 10 s and returns the last status even without the text, so
		// the caller's assertion can show it.
		for (int i = 0; i < 50 && !status.contains(text); i++) {
			Thread.sleep(200);
			status = command("status " + instance);
		}
		return status;
	}

	public void close() throws Exception {
		ccr("shutdown");
	}

	static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		in.close();
		return out.toString("UTF-8");
	}

	static int freePort() throws IOException {
		// Port 0 lets the system pick a free port; the socket is closed at once to release it.
		ServerSocket s = new ServerSocket(0);
		s.close();
		return s.getLocalPort();
	}
}
