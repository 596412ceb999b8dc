/*
 * Drives the web console page the way its browser script would. It reads control ids out of the
 * HTML with regular expressions and sends events as since=0 requests carrying ev, type and value.
 * It then checks the changes sent back, the settings files or the http commands.
 */
package com.fendenor.codecoverage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class ConsoleTest {

	@Test
	public void wizardCreatesAnInstanceFromANameAndAPort() throws Exception {
		// A default cookie manager keeps the session cookie, so every request reaches the same
		// session page; event requests never create one and would get only R.
		CookieHandler.setDefault(new CookieManager());
		try (Receiver r = new Receiver()) {
			r.ccr("start");
			r.command("create a1 " + Receiver.freePort());
			String page = r.get("/CoverageReceiver");
			assertTrue(page.contains("<b>a1</b>") && page.contains("Receiver statistics"));

			String next = id(page, "<button id=\"(c\\d+)\"[^>]*>Next</button>");
			String finish = id(page, "<button id=\"(c\\d+)\"[^>]*>Finish</button>");
			String name = id(page, "<input id=\"(c\\d+)\"");
			// The port box is the first input found after the name box's id.
			String port = id(page.substring(page.indexOf(name) + 1), "<input id=\"(c\\d+)\"");
			event(r, id(page, "<button id=\"(c\\d+)\"[^>]*>New Instance \\.\\.\\.</button>"), "click", "");
			page = event(r, next, "click", "");
			// Next with an empty name shows the message and leaves the wizard at -600px, and the
			// second Next must not slide on to -1200px.
			assertTrue(page.contains("Instance name is mandatory.") && page.contains("left:-600px"));
			page = event(r, next, "click", "");
			assertFalse(page.contains("left:-1200px"));

			event(r, name, "change", "w1");
			page = event(r, next, "click", "");
			assertTrue(page.contains("left:-1200px"));
			event(r, port, "change", "" + Receiver.freePort());
			page = event(r, finish, "click", "");
			assertTrue(page.contains("<b>w1</b>"));
			assertTrue(r.command("instances").contains("w1"));
		}
	}

	@Test
	public void folderChooserCancelGivesEachBoxItsOwnSettingAndOkSavesThePick() throws Exception {
		CookieHandler.setDefault(new CookieManager());
		try (Receiver r = new Receiver()) {
			r.startWithInstance();
			String page = r.get("/CoverageReceiver");
			// The source and precompile boxes share a left edge and differ in top; the folder icon
			// sits beside the precompile box at top 105, and the chooser is found by its cancel
			// handler.
			String source = id(page, "<input id=\"(c\\d+)\" style=\"position:absolute;left:450px;top:65px;");
			String precompile = id(page, "<input id=\"(c\\d+)\" style=\"position:absolute;left:450px;top:105px;");
			String icon = id(page, "id=\"(c\\d+)\" style=\"position:absolute;left:760px;top:105px;[^>]*><img src=\"../jWebResources");
			String chooser = id(page, "ev\\('(c\\d+)','click','cancel'\\)");
			String picked = r.home.getAbsolutePath();
			event(r, source, "change", "/data/src");
			event(r, precompile, "change", "/data/precompile");

			event(r, icon, "click", "");
			event(r, chooser, "pick", picked);
			page = event(r, chooser, "click", "cancel");
			// Cancel after a pick leaves the precompile box with what was typed into it, not the
			// pick or the source box's value.
			assertEquals("/data/precompile", id(page, "<input id=\"" + precompile + "\"[^>]* value=\"([^\"]*)\""));

			event(r, icon, "click", "");
			event(r, chooser, "pick", picked);
			event(r, chooser, "click", "ok");
			Properties conf = new Properties();
			conf.load(new FileInputStream(new File(r.home, "data/a1/instance.properties")));
			// OK writes the pick to precompile.dir and leaves source.dir as typed.
			assertEquals(picked, conf.getProperty("precompile.dir"));
			assertEquals("/data/src", conf.getProperty("source.dir"));
		}
	}

	@Test
	public void createKeepsTheSettingsWithSeveralConsoleSessionsOpen() throws Exception {
		try (Receiver r = new Receiver()) {
			r.ccr("start");
			for (int i = 0; i < 6; i++) {
				// A new cookie manager per request starts a new session, so six console sessions
				// are open when create runs.
				CookieHandler.setDefault(new CookieManager());
				r.get("/CoverageReceiver");
			}
			r.command("create a1 " + Receiver.freePort() + " start");
			Thread.sleep(1000);
			Properties conf = new Properties();
			conf.load(new FileInputStream(new File(r.home, "CCReceiver.properties")));
			assertEquals("" + r.port, conf.getProperty("http_port"));
			assertEquals("a1;running", conf.getProperty("instances"));
		}
	}

	private static String event(Receiver r, String id, String type, String value) throws Exception {
		// since=0 asks for every change after version 0, and the value is URL-encoded so paths and
		// spaces pass intact.
		return r.get("/CoverageReceiver?since=0&ev=" + id + "&type=" + type + "&value=" + URLEncoder.encode(value, "UTF-8"));
	}

	private static String id(String page, String regex) {
		Matcher m = Pattern.compile(regex).matcher(page);
		assertTrue(regex, m.find());
		return m.group(1);
	}
}
