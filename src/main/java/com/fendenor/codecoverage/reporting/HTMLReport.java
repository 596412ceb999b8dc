/*
 * Builds the HTML report from a ProjectData in one pass. create walks the modules, components and
 * routines in their sorted order. Each routine page is written inside the loop, and each component
 * and module page once its child table is complete, so every page links down to its children and
 * back up to its parent. Tables are built in StringBuilders by tableHead and row, and write gives
 * every page the same head, style and encoding. The index and welcome pages come last, then zip
 * packs the output folder, so it must run after every page exists.
 */
package com.fendenor.codecoverage.reporting;

import com.fendenor.codecoverage.data.ComponentData;
import com.fendenor.codecoverage.data.CoverageData;
import com.fendenor.codecoverage.data.Inconsitency;
import com.fendenor.codecoverage.data.ModuleData;
import com.fendenor.codecoverage.data.ProjectData;
import com.fendenor.codecoverage.data.SubroutineData;
import com.fendenor.codecoverage.util.SourceFileFinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes the coverage of a project as HTML pages: index.html with the modules, welcome.html with
 * the totals and the inconsistencies, one page per module, component and routine; the folder is
 * then packed into report.zip beside it.
 */
public class HTMLReport {
	private final ProjectData data;
	private final File outputFolder;
	/**
	 * Charset used both to read the .b sources and to write the pages, and declared in each page's
	 * meta tag so browsers decode the pages with it.
	 */
	private final String encoding;

	public HTMLReport(ProjectData data, File outputFolder, String encoding) {
		this.data = data;
		this.outputFolder = outputFolder;
		this.encoding = encoding;
	}

	/**
	 * Page names come from 1-based position counters that restart under each parent, so the third
	 * routine of the second component of the first module is routine1_2_3.html; a change in sort
	 * order renames pages.
	 */
	public void create(SourceFileFinder finder) throws IOException {
		CoverageData total = data.getCoverage();
		StringBuilder modules = tableHead("Module");
		int m = 0;
		for (ModuleData module : data.getSortedModules()) {
			String modulePage = "module" + (++m) + ".html";
			StringBuilder components = tableHead("Component");
			int c = 0;
			for (ComponentData component : module.getSortedComponents()) {
				String componentPage = "component" + m + "_" + (++c) + ".html";
				StringBuilder routines = tableHead("Routine");
				int r = 0;
				for (SubroutineData sub : component.getSortedSubroutines()) {
					String routinePage = "routine" + m + "_" + c + "_" + (++r) + ".html";
					CoverageData coverage = sub.getCoverage();
					// Each routine row counts as one routine, touched when any of its lines was
					// hit: 3 of 10 lines shows 1 / 1, 0 of 10 shows 0 / 1. These fields are set on
					// the object that getCoverage returned.
					coverage.nbRoutines = 1;
					coverage.nbRoutineTouched = coverage.nbLinesTouched > 0 ? 1 : 0;
					row(routines, routinePage, sub.getName(), coverage);
					write(routinePage, sub.getName(), "<a href=\"" + componentPage + "\">" + esc(component.getName()) + "</a>", routine(sub, finder));
				}
				row(components, componentPage, component.getName(), component.getCoverage());
				// The routines table is closed only after all its rows are in, and the component
				// row goes into the module table before the component page is written.
				write(componentPage, component.getName(), "<a href=\"" + modulePage + "\">" + esc(module.getName()) + "</a>", routines.append("</table>"));
			}
			row(modules, modulePage, module.getName(), module.getCoverage());
			write(modulePage, module.getName(), "<a href=\"index.html\">All modules</a>", components.append("</table>"));
		}
		// A null page makes the total row bold text rather than a link.
		row(modules, null, "Total", total);
		write("index.html", "Coverage report", "<a href=\"welcome.html\">Summary and inconsistencies</a>", modules.append("</table>"));

		StringBuilder welcome = new StringBuilder("<p>Report made on ");
		// No Locale is given, so the month name follows the JVM's default locale.
		welcome.append(new SimpleDateFormat("dd MMM yyyy HH:mm:ss").format(new Date())).append("</p><table>");
		welcome.append("<tr><td>Routines</td><td>").append(total.nbRoutines).append("</td><td></td></tr>");
		welcome.append("<tr><td>Touched routines</td><td>").append(total.nbRoutineTouched).append("</td><td>").append(rate(total.nbRoutineTouched, total.nbRoutines)).append("</td></tr>");
		welcome.append("<tr><td>Lines</td><td>").append(total.nbLines).append("</td><td></td></tr>");
		welcome.append("<tr><td>Touched lines</td><td>").append(total.nbLinesTouched).append("</td><td>").append(rate(total.nbLinesTouched, total.nbLines)).append("</td></tr></table>");
		welcome.append("<h2>Inconsistencies (").append(data.getInconsistencies().size()).append(")</h2><table><tr><th>Routine</th><th>Message</th></tr>");
		for (Inconsitency inc : data.getInconsistencies()) {
			welcome.append("<tr><td>").append(esc(inc.getRoutine())).append("</td><td>").append(esc(inc.getMessage())).append("</td></tr>");
		}
		write("welcome.html", "Coverage summary", "<a href=\"index.html\">All modules</a>", welcome.append("</table>"));
		zip();
	}

	/**
	 * Looks for the routine's source under its source file name plus .b. With no finder or no
	 * match, it lists the touched line numbers sorted through a TreeSet, such as [1, 3], instead
	 * of the code.
	 */
	private StringBuilder routine(SubroutineData sub, SourceFileFinder finder) throws IOException {
		StringBuilder body = new StringBuilder("<p>Package : ").append(esc(sub.getPackage()));
		CoverageData coverage = sub.getCoverage();
		body.append("<br>Touched lines : ").append(coverage.nbLinesTouched).append(" / ").append(coverage.nbLines);
		body.append(" (").append(rate(coverage.nbLinesTouched, coverage.nbLines)).append(")</p>");
		String source = finder == null ? null : finder.getFoundFile(sub.getSourceFileName() + ".b");
		if (source == null) {
			body.append("<p>No source found. Touched line numbers : ").append(new TreeSet<Integer>(sub.getTouchedLines())).append("</p>");
			return body;
		}
		body.append("<table class=\"src\">");
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(source), encoding));
		try {
			String line;
			// Lines are numbered from 1, as isTouched expects, and a hit line gets the hit class
			// that the page style paints green.
			for (int n = 1; (line = in.readLine()) != null; n++) {
				body.append(sub.isTouched(n) ? "<tr class=\"hit\">" : "<tr>").append("<td>").append(n).append("</td><td><pre>").append(esc(line)).append("</pre></td></tr>");
			}
		}
		finally {
			in.close();
		}
		return body.append("</table>");
	}

	private static StringBuilder tableHead(String name) {
		return new StringBuilder("<table><tr><th>").append(name).append("</th><th>Touched routines</th><th>Touched lines</th><th>Line coverage</th></tr>");
	}

	private static void row(StringBuilder table, String page, String name, CoverageData coverage) {
		table.append("<tr><td>").append(page == null ? "<b>" + esc(name) + "</b>" : "<a href=\"" + page + "\">" + esc(name) + "</a>");
		table.append("</td><td>").append(coverage.nbRoutineTouched).append(" / ").append(coverage.nbRoutines);
		table.append("</td><td>").append(coverage.nbLinesTouched).append(" / ").append(coverage.nbLines);
		table.append("</td><td>").append(rate(coverage.nbLinesTouched, coverage.nbLines)).append("</td></tr>");
	}

	/**
	 * A zero whole gives a dash rather than NaN or Infinity. Locale.ROOT keeps a dot as the
	 * decimal sign and %% prints a percent sign, so 5 of 18 gives 27.8 %.
	 */
	private static String rate(long part, long whole) {
		return whole == 0 ? "-" : String.format(Locale.ROOT, "%.1f %%", part * 100.0 / whole);
	}

	/**
	 * The ampersand is replaced first, or the entities made by the later replacements would be
	 * escaped a second time.
	 */
	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * The link goes in as raw HTML, so callers escape any names inside it, while the title is
	 * escaped here; an existing file of that name is overwritten.
	 */
	private void write(String file, String title, String link, StringBuilder body) throws IOException {
		Writer out = new OutputStreamWriter(new FileOutputStream(new File(outputFolder, file)), encoding);
		try {
			out.write("<!DOCTYPE html><html><head><meta charset=\"" + encoding + "\"><title>" + esc(title) + "</title><style>"
					+ "body{font-family:sans-serif}table{border-collapse:collapse}td,th{border:1px solid #ccc;padding:2px 8px}"
					+ ".src td{border:none;padding:0 8px}.src pre{margin:0}.hit{background:#bfb}</style></head><body><p>" + link
					+ "</p><h1>" + esc(title) + "</h1>" + body + "</body></html>");
		}
		finally {
			out.close();
		}
	}

	/**
	 * report.zip goes beside the output folder, in its parent, and each entry is prefixed with the
	 * folder's name, so index.html in a folder named report is stored as report/index.html.
	 */
	private void zip() throws IOException {
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(outputFolder.getParentFile(), "report.zip")));
		try {
			for (File f : outputFolder.listFiles()) {
				zip.putNextEntry(new ZipEntry(outputFolder.getName() + "/" + f.getName()));
				Files.copy(f.toPath(), zip);
				zip.closeEntry();
			}
		}
		finally {
			zip.close();
		}
	}
}
