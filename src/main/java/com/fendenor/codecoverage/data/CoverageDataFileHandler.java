package com.fendenor.codecoverage.data;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Writes and reads the serialized snapshot of a project's coverage.
 */
public class CoverageDataFileHandler {

	/**
	 * Failures are printed, not thrown, so a caller cannot tell a failed save; the file is
	 * truncated as soon as it is opened.
	 */
	public static void saveCoverageData(ProjectData data, File file) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
			try {
				out.writeObject(data);
			}
			finally {
				out.close();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the file cannot be read as a ProjectData.
	 */
	public static ProjectData loadCoverageData(File file) {
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			try {
				// A file holding another type throws ClassCastException, caught below and returned
				// as null like any read error.
				return (ProjectData) in.readObject();
			}
			finally {
				in.close();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
