/*
 * Drives the ccr script in a receiver home and the receiver's http commands. It covers a double
 * start, status with and without instances, and a shutdown and restart that brings saved instances
 * back. It also covers the host:port form, a home without its port setting, and
 * CoverageReceiver.invokeReflexion starting from a caller's home and port.
 */
package com.fendenor.codecoverage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class CommandLineTest {

	@Test
	public void startStatusShutdownAndRestore() throws Exception {
		try (Receiver r = new Receiver()) {
			assertTrue(r.ccr("-h").contains("ccr syntax"));
			String started = r.ccr("start");
			assertTrue(started, started.contains("Receiver started.") && started.contains("http://localhost:" + r.port + "/CoverageReceiver") && started.trim().endsWith("[OK]"));
			String again = r.ccr("start");
			// A second start reports the port already in use and ends in [NOK].
			assertTrue(again, again.contains("Receiver already listening on port " + r.port) && again.trim().endsWith("[NOK]"));
			assertTrue(r.ccr("status").contains("Receiver started but without any instance."));
			assertTrue(r.ccr("create", "a1", "" + Receiver.freePort(), "start").contains("[OK]"));
			assertTrue(r.ccr("status").contains("Runnning      : true"));
			assertTrue(r.ccr("shutdown").contains("[OK]"));
			// Status is polled up to 50 times 200 ms, ten seconds, until the receiver can no
			// longer be contacted, before start is tried again.
			for (int i = 0; i < 50 && !r.ccr("status").contains("cannot be contacted"); i++)
				Thread.sleep(200);
			assertTrue(r.ccr("start").contains("[OK]"));
			// The instance created before shutdown comes back after the restart, so it was kept in
			// the receiver's settings.
			assertEquals("a1", r.ccr("instances").trim());
		}
	}

	@Test
	public void remoteFormStartsOnTheGivenPort() throws Exception {
		// A first argument of host:port makes ccr use that address instead of the port in the
		// home's settings.
		try (Receiver r = new Receiver()) {
			String other = "localhost:" + Receiver.freePort();
			String started = r.ccr(other, "start");
			assertTrue(started, started.contains("http://" + other + "/CoverageReceiver") && started.trim().endsWith("[OK]"));
			assertTrue(r.ccr(other, "status").contains("Receiver started but without any instance."));
			assertTrue(r.ccr(other, "shutdown").contains("[OK]"));
		}
	}

	@Test
	public void settingsAreFoundOrTheMissingPortIsSaid() throws Exception {
		// The prefix puts a space in the home path; with no receiver running, status says the
		// configured address cannot be contacted.
		try (Receiver r = new Receiver("home with space")) {
			assertTrue(r.ccr("status").contains("'localhost:" + r.port + "' cannot be contacted"));
			// Without the settings file there is no port to use. Status must say so in plain words
			// rather than print an exception, whether the home is found by default or given with
			// -home.
			new File(r.home, "CCReceiver.properties").delete();
			String status = r.ccr("status");
			assertTrue(status, status.contains("No http port specified") && !status.contains("Exception"));
			status = r.ccr("status", "-home", r.home.getPath());
			assertTrue(status, status.contains("No http port specified") && !status.contains("Exception"));
		}
	}

	@Test
	public void commandsOverHttp() throws Exception {
		try (Receiver r = new Receiver()) {
			r.ccr("start");
			int port = Receiver.freePort();
			// create checks the port: a non-number is refused with [NOK], and a port already held
			// by an instance is refused, naming that instance.
			assertTrue(r.command("create a1 abc").contains("The port must be a valid number.\n[NOK]"));
			assertTrue(r.command("create a1 " + port).endsWith("[OK]\n"));
			assertTrue(r.command("create a2 " + port).contains("instance 'a1' is alread configured with the port " + port));
			assertTrue(r.command("status a1").contains("Port          : " + port));
			assertEquals("a1\n", r.command("instances"));
			assertTrue(r.command("delete a1").endsWith("[OK]\n"));
			// After delete, instances answers with an empty body rather than a blank line.
			assertEquals("", r.command("instances"));
			assertTrue(r.command("status a1").contains("Unknown instance : 'a1'"));
		}
	}

	@Test
	public void invokeReflexionUsesTheCallersHomeAndPort() throws Exception {
		try (Receiver r = new Receiver()) {
			// With the settings file removed, the receiver can start only from the home and port
			// passed to invokeReflexion. Starting also makes the data folder and at least one log
			// file.
			new File(r.home, "CCReceiver.properties").delete();
			CoverageReceiver.invokeReflexion(new String[] { "start" }, r.home.getPath(), r.port, "-Xmx256M");
			assertTrue(r.command("status").contains("Receiver started but without any instance."));
			assertTrue(new File(r.home, "data").isDirectory());
			assertFalse(new File(r.home, "log").list().length == 0);
			assertTrue(r.command("create a1 " + Receiver.freePort()).endsWith("[OK]\n"));
			CoverageReceiver.invokeReflexion(new String[] { "shutdown" }, r.home.getPath(), r.port, "-Xmx256M");
			for (int i = 0; i < 50 && !r.ccr("localhost:" + r.port, "status").contains("cannot be contacted"); i++)
				Thread.sleep(200);
			CoverageReceiver.invokeReflexion(new String[] { "start" }, r.home.getPath(), r.port, "-Xmx256M");
			assertEquals("a1\n", r.command("instances"));
			CoverageReceiver.invokeReflexion(new String[] { "shutdown" }, r.home.getPath(), r.port, "-Xmx256M");
		}
	}
}
