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

	@Test
	public void makeWritesTheReportOfCollectedData() throws Exception {
		try (Receiver r = new Receiver()) {
			r.send(r.startWithInstance(), "ROUT1/MOD.COMP\t4\t1,3\nROUT2/MOD.COMP\t5\t1\nROUT2/OTHER.PKG\t5\t2\nROUT0/MOD.COMP\t0\t5\n");
			r.awaitStatus("a1", "Nb Hits       : 1\n");
			File sources = new File(r.home, "src");
			write(new File(sources, "ROUT1.b"), "first\nsecond\nthird\nfourth\n");

			assertEquals("[OK]\n", r.command("make a1 -s " + sources.getAbsolutePath() + " -p " + precompile(r.home).getAbsolutePath()));

			String welcome = r.get("/report/a1/report/welcome.html");
			assertTrue(welcome, welcome.contains("<td>Routines</td><td>4</td>") && welcome.contains("<td>Touched routines</td><td>3</td>")
					&& welcome.contains("<td>Lines</td><td>18</td>") && welcome.contains("<td>Touched lines</td><td>5</td>"));
			assertTrue(welcome.contains("<td>ROUT1</td><td>Inconsistency in line number. Runtime : 4, Precompile : 6</td>"));
			assertTrue(welcome.contains("<td>ROUT2</td><td>Inconsistency in package name. Sometimes :  MOD.COMP, at others, : OTHER.PKG</td>"));

			File report = new File(r.home, "data/a1/report");
			String routine = null;
			for (File page : report.listFiles()) {
				String html = new String(Files.readAllBytes(page.toPath()), "UTF-8");
				assertFalse(page.getName(), html.contains("NaN") || html.contains("Infinity"));
				if (html.contains("<title>ROUT1</title>"))
					routine = html;
			}
			assertTrue(routine, routine.contains("<tr class=\"hit\"><td>1</td>") && routine.contains("<tr><td>2</td>") && routine.contains("<tr class=\"hit\"><td>3</td>"));
			ZipFile zip = new ZipFile(new File(r.home, "data/a1/report.zip"));
			assertNotNull(zip.getEntry("report/index.html"));
			zip.close();
		}
	}

	/**
	 * A jar of generated classes for ROUT1, which ran, and ROUT9, which never did.
	 */
	private static File precompile(File home) throws Exception {
		File classes = new File(home, "classes");
		File rout1 = write(new File(classes, "ROUT1_b.java"), generated("ROUT1_b", 6, "ROUT1"));
		File rout9 = write(new File(classes, "ROUT9_b.java"), generated("ROUT9_b", 7, "ROUT9"));
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(), rout1.getPath(), rout9.getPath()));
		File dir = new File(home, "precompile");
		dir.mkdirs();
		JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(dir, "routines.jar")));
		for (String name : new String[] { "ROUT1_b", "ROUT9_b" }) {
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

	private static String generated(String className, int lines, String name) {
		return "package com.fendenor.t24; public class " + className + " { public static int getNbLinesStatic() { return " + lines
				+ "; } public static String getBASICNameStatic() { return \"" + name
				+ "\"; } public static String getPackageBasicStatic() { return \"MOD.COMP\"; } }";
	}

	private static File write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}
}
