/* Stand-in for the com.ta.jweb web control toolkit, which no registry serves. */
package com.ta.jweb.controls;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

/**
 * Lists the folders (and, unless directory only, the files) under its folder, hidden at first.
 * Picking a folder opens it; a pick is a VALUECHANGED event with the absolute path, and OK and
 * Cancel are CLICK events with "ok" and "cancel".
 */
public class FileChooser extends Control {
	private volatile File dir = new File("").getAbsoluteFile();
	private boolean directoryOnly;

	public FileChooser(Object left, Object top, Object width, Object height) {
		super(left, top, width, height);
		setInitialStyle("display", "none");
		setInitialStyle("overflow", "auto");
		setInitialStyle("border", "1px solid #999");
	}

	public void setDir(String dir) throws FileNotFoundException {
		File f = new File(dir);
		if (!f.isDirectory())
			throw new FileNotFoundException(dir);
		this.dir = f.toPath().toAbsolutePath().normalize().toFile();
		changed();
	}

	public void setDirectoryOnly(boolean directoryOnly) {
		this.directoryOnly = directoryOnly;
		changed();
	}

	@Override
	void handle(String type, String value) {
		if ("pick".equals(type)) {
			try {
				setDir(value);
			}
			catch (FileNotFoundException e) {
			}
			fire(IEventListener.EventType.VALUECHANGED, new File(value).getAbsolutePath());
		}
		else
			super.handle(type, value);
	}

	@Override
	void render(StringBuilder sb) {
		File current = dir;
		open(sb, "div").append('>');
		sb.append("<button onclick=\"ev('").append(id).append("','click','ok')\">OK</button>");
		sb.append("<button onclick=\"ev('").append(id).append("','click','cancel')\">Cancel</button>");
		sb.append("<div><b>").append(esc(current.getPath())).append("</b></div>");
		if (current.getParentFile() != null)
			entry(sb, current.getParentFile(), "..");
		File[] files = current.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File f : files)
				if (f.isDirectory() || !directoryOnly)
					entry(sb, f, f.getName());
		}
		sb.append("</div>");
	}

	private void entry(StringBuilder sb, File f, String name) {
		sb.append("<div style=\"cursor:pointer\" data-p=\"").append(esc(f.getPath())).append("\" onclick=\"ev('").append(id)
				.append("','pick',this.dataset.p)\">").append(f.isDirectory() ? "[+] " : "").append(esc(name)).append("</div>");
	}
}
