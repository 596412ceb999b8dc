package com.fendenor.codecoverage.util;

import java.nio.file.Path;

/**
 * An interface for notification of files finding by class SourceFileFinder
 *
 */
public interface ISourceFileFinderNotifier {
	/**
	 * Called by SourceFileFinder whenever it finds source file.
	 * 	
	 * @param filename - name of file found.
	 * @param sourcefile - file found.
	 */
	void found(String filename, Path sourcefile);
}
