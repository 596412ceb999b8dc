/*
 * Builds a receiver with collected data, a .b source for ROUT1 and a precompile folder holding a
 * jar of generated routine classes. It then runs make through the http command and reads the pages
 * back. It checks the totals, the inconsistency messages, the hit rows of a routine page and the
 * zip. It ends with a second make that uses another precompile folder and no sources.
 */
package com.fendenor.codecoverage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.tools.ToolProvider;

import org.junit.Test;

public class ReportTest {

	@Test(timeout = 120000)
	public void makeWritesTheReportOfCollectedData() throws Exception {
		try (Receiver r = new Receiver()) {
			r.send(r.startWithInstance(), "ROUT1/MOD.COMP\t4\t1,3\nROUT2/MOD.COMP\t5\t1\nROUT2/OTHER.PKG\t5\t2\nROUT0/MOD.COMP\t0\t5\n");
			r.awaitStatus("a1", "Nb Hits       : 1\n");
			File sources = new File(r.home, "src");
			write(new File(sources, "ROUT1.b"), "first\nsecond\nthird\nfourth\n");

			assertEquals("[OK]\n", r.command("make a1 -s " + sources.getAbsolutePath() + " -p " + precompile(r.home, "precompile", "ROUT1", "ROUT9").getAbsolutePath()));

			String welcome = r.get("/report/a1/report/welcome.html");
			// The expected 18 lines add up as ROUT1 at the precompile's 6, ROUT2 5, ROUT0 0 and
			// the never-run ROUT9 7, and the touched lines as 2 + 2 + 1.
			assertTrue(welcome, welcome.contains("<td>Routines</td><td>4</td>") && welcome.contains("<td>Touched routines</td><td>3</td>")
					&& welcome.contains("<td>Lines</td><td>18</td>") && welcome.contains("<td>Touched lines</td><td>5</td>"));
			assertTrue(welcome.contains("<td>ROUT1</td><td>Inconsistency in line number. Runtime : 4, Precompile : 6</td>"));
			assertTrue(welcome.contains("<td>ROUT2</td><td>Inconsistency in package name. Sometimes :  MOD.COMP, at others, : OTHER.PKG</td>"));

			File report = new File(r.home, "data/a1/report");
			String routine = null;
			for (File page : report.listFiles()) {
				String html = new String(Files.readAllBytes(page.toPath()), "UTF-8");
				// ROUT0 has zero lines, so every rate on every page must avoid a division by zero.
				assertFalse(page.getName(), html.contains("NaN") || html.contains("Infinity"));
				if (html.contains("<title>ROUT1</title>"))
					routine = html;
			}
			// The ROUT1 page shows its source, with rows 1 and 3 marked hit and row 2 plain.
			assertTrue(routine, routine.contains("<tr class=\"hit\"><td>1</td>") && routine.contains("<tr><td>2</td>") && routine.contains("<tr class=\"hit\"><td>3</td>"));
			ZipFile zip = new ZipFile(new File(r.home, "data/a1/report.zip"));
			assertNotNull(zip.getEntry("report/index.html"));
			zip.close();

			// The expected 16 lines fit ROUT1 back at its runtime 4, ROUT2 5, ROUT0 0 and ROUT8 7,
			// with BROKEN adding none.
			assertEquals("[OK]\n", r.command("make a1 -p " + precompile(r.home, "other", "ROUT8", "BROKEN").getAbsolutePath()));
			welcome = r.get("/report/a1/report/welcome.html");
			assertTrue(welcome, welcome.contains("<td>Routines</td><td>4</td>") && welcome.contains("<td>Lines</td><td>16</td>"));
		}
	}

	/**
	 * A folder with a jar of the routines' generated classes: ROUT1 ran, ROUT8 and ROUT9 never
	 * did, and the class of BROKEN fails to initialize.
	 */
	private static File precompile(File home, String folder, String first, String second) throws Exception {
		File classes = new File(home, "classes");
		File one = write(new File(classes, first + "_b.java"), generated(first + "_b", first.equals("ROUT1") ? 6 : 7, first));
		File two = write(new File(classes, second + "_b.java"), generated(second + "_b", 7, second));
		// Needs a JDK, since the system compiler is null on a plain runtime; a result of 0 means
		// both classes compiled.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(), one.getPath(), two.getPath()));
		File dir = new File(home, folder);
		dir.mkdirs();
		JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(dir, "routines.jar")));
		for (String name : new String[] { first + "_b", second + "_b" }) {
			// Entries sit under com/fendenor/t24, the package the generated sources declare.
			jar.putNextEntry(new ZipEntry("com/fendenor/t24/" + name + ".class"));
			FileInputStream in = new FileInputStream(new File(classes, "com/fendenor/t24/" + name + ".class"));
			byte[] b = new byte[in.available()];
			in.read(b);
			in.close();
			jar.write(b);
		}
		jar.close();
		return dir;
	}

	/**
	 * Each class reports a fixed line count, its name and the package MOD.COMP through static
	 * methods. The static initializer throws only when the name is BROKEN, so loading that class
	 * fails.
	 */
	private static String generated(String className, int lines, String name) {
		return "package com.fendenor.t24; public class " + className + " { static { if (\"BROKEN\".equals(\"" + name
				+ "\")) throw new IllegalStateException(); } public static int getNbLinesStatic() { return " + lines
				+ "; } public static String getBASICNameStatic() { return \"" + name
				+ "\"; } public static String getPackageBasicStatic() { return \"MOD.COMP\"; } }";
	}

	private static File write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}
}
