package com.fendenor.codecoverage.util;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;

/**
 * Root directory of Source File system will be scanned for "*.b" source files,
 * recording the full path of each found file by its file name.
 *
 */
public class SourceFileFinder {

	boolean completed    = false;

	private final HashMap<String, String> sourceFiles = new HashMap<String, String>();
	
	public SourceFileFinder(File basedir) {

		// The scan runs synchronously in the constructor, so lookups are ready as soon as it
		// returns.
		find(basedir, "*.b",
			 /*
			  * Called whenever a source file is found; records it by name.
			  */
			new ISourceFileFinderNotifier() {				
				@Override
				public void found(String name, Path path) {
					// Files with the same name in different directories overwrite one another; the
					// last one visited wins.
					sourceFiles.put(name, path.toString());		
				}
			}
		);
	}
	
	/**
	 * Return full path for specified file name, or null if file not found.
	 * 
	 * @param name source file name
	 * @return full path of the found file, or null
	 */
	public String getFoundFile(String name) {
		return sourceFiles.get(name);
	}
	
	private class Finder extends SimpleFileVisitor<Path> {
		private final PathMatcher _pathMatcher;
		private final String _suffixMatch;
		private final String _prefixMatch;

		private final PathMatcher _pathRejector;
		private final String _suffixReject;
		private final String _prefixReject;
		
		private final SourceFileFinder _parent;
		
		ISourceFileFinderNotifier notifier   = null;  
        
		/**
		 * @param include - file name to find - may have wildcard (*)
		 * @param exclude - for any excluded directories
		 */
		Finder(String include, String exclude, SourceFileFinder parent) { 
			
			_parent  = parent;

			/* 
			 * find suffix or prefix to allow simple string comparisons.
			 * 
			 * no internal "*" and no "?".
			 */
			if (include != null) {
				// Both '/' and '\' are turned into the platform separator before the pattern is
				// analysed.
				include = replaceAll(include, 
						new String[]{"/","\\"}, new String[]{File.separator,File.separator});
				
				String suffix = null;
				String prefix = null;
				int wildcard = include.indexOf('*');
				if (wildcard >= 0) {
					// no internal "*"
					int nextwildcard = include.indexOf('*', wildcard+1);
					// Only a pattern with exactly one '*' and no '?' or '|' is split into
					// prefix/suffix string tests. Example: "*.b" gives suffix ".b" and no prefix,
					// so no PathMatcher is built.
					if ( (nextwildcard < 0) && ( include.indexOf('?') < 0) 
							    				 && ( include.indexOf('|') < 0) ) {
						/* 
						 * this is a string match 
						 * avoid PathMatcher
						 */
						suffix = (wildcard < include.length() - 1) ? include.substring(wildcard+1) : null;
						prefix = (wildcard > 0) ? include.substring(0, wildcard) : null;
					}
				} 
				_prefixMatch   = prefix;
				_suffixMatch   = suffix;
				
				PathMatcher pathMatcher = null;
				// A single "*" alone leaves both prefix and suffix null and so falls through to a
				// regex matcher, as does any pattern without '*'.
				if ((prefix == null) && (suffix == null)) {
					// TODO change to true glob matcher

					String pattern = formatPattern(include);
					pathMatcher =
					FileSystems.getDefault().getPathMatcher("regex:" + pattern);	
				}
				_pathMatcher = pathMatcher;	
			}
			else {
				_suffixMatch = null;
				_prefixMatch = null;
				_pathMatcher = null;
			}
			
			if (exclude != null) {
				exclude = replaceAll(exclude, new String[]{"/","\\"}, new String[]{File.separator,File.separator});
				
				String suffix = null;
				String prefix = null;
				int wildcard = exclude.indexOf('*');
				if (wildcard >= 0) {
					// no internal "*"
					int nextwildcard = exclude.indexOf('*', wildcard+1);
					if ( (nextwildcard < 0) && ( exclude.indexOf('?') < 0)
						                        && ( exclude.indexOf('|') < 0) ) {
						/* 
						 * this is a string match 
						 * avoid PathMatcher
						 */
						suffix = (wildcard < exclude.length() - 1) ? exclude.substring(wildcard+1) : null;
						prefix = (wildcard > 0) ? exclude.substring(0, wildcard) : null;
					}
				} 
				_prefixReject = prefix;
				_suffixReject = suffix;
				
				PathMatcher pathRejector = null;
				if ((prefix == null) && (suffix == null)) {
					// TODO change to true glob matcher

					String pattern = formatPattern(exclude);
					pathRejector =
					FileSystems.getDefault().getPathMatcher("regex:" + pattern);	
				}
				_pathRejector = pathRejector;	
			}
			else {
				_prefixReject = null;
				_suffixReject = null;
				_pathRejector = null;
			}
		}
		
		/**
		 * We need to turn wildcards into regex
		 * 
		 * @param pattern (glob)
		 * @return the regex pattern
		 */
		private String formatPattern(String pattern) {
			// Order matters: "." is escaped before "*" becomes "\p{ASCII}*", and the scan restarts
			// after each replacement, so the dot inside an inserted replacement is not escaped
			// again. A literal backslash becomes "\\" for the regex.
			pattern = replaceAll(pattern, new String[]{".","?","*","\\"},
														 new String[]{"\\.","\\p{ASCII}{1}","\\p{ASCII}*","\\\\"});
			return pattern;
		}
        
        void find(Path file) { 
        	// compare the file name
        	Path fileName   = file.getFileName();
    		String filename = fileName.toString();
    		boolean process = true;

            // Names starting with '.' (hidden files) are never reported, whatever the include
            // pattern says. charAt(0) assumes a non-empty file name.
            if (filename.charAt(0) == '.') {
            	process = false;
            }
            if (process) {
    			if ( (_suffixMatch != null) &&
						!filename.endsWith(_suffixMatch) ) {
    				process = false;
    			}
            }
            if (process) {
    			if ( (_prefixMatch != null) &&
						!filename.startsWith(_prefixMatch) ) {
    				process = false;
    			}
            }
            if (process) {
            	/* 
            	 * unclear why matcher operates on file name, and
            	 * not on whole path (following the java practice)
            	 */
    			if (_pathMatcher != null) {
            		// The regex is tested against the file name only, not the full path, so
            		// separators in the include pattern never match here.
            		process = _pathMatcher.matches(fileName);
            	} 
    		}
            if (process) {
                if (!checkReject(file)) {
                	// report the found file
                	notifier.found(filename, file);
                }
            }
        }
        
        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
            find(file);
    		return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFileFailed(Path file, IOException exc) {
    		return FileVisitResult.CONTINUE;
        }

        @Override 
		public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) { 
        	boolean skip = false;
        	// compare the dir name
    		String dirname = dir.getFileName().toString();

    		// Hidden directories are pruned with their whole subtree, so nothing below them is
    		// ever visited even if it matches.
    		if ( dirname.charAt(0) == '.') {
           		return FileVisitResult.SKIP_SUBTREE;
    		}
    		
    		if ((_suffixReject != null) || 
			        (_prefixReject != null) || 
					(_pathRejector!= null) ) {
	    		
				if (_suffixReject != null) {
					if (dirname.endsWith(_suffixReject))
						skip = true;
				}
				if  (! skip) {
					if (_prefixReject != null) {
						if (dirname.startsWith(_prefixReject))
							skip = true;
					}
				}
				if  (! skip) {
					if (_pathRejector!= null) {
						// Directories are rejected by their own name, whereas checkReject tests
						// files against the full path string; the same exclude pattern is applied
						// to different text in the two places.
						skip = _pathRejector.matches(dir.getFileName());
					}
				}
	    		if (skip) {
	           		return FileVisitResult.SKIP_SUBTREE; // uses a FileVisitResult instead of boolean
	    		}
    		}
            return FileVisitResult.CONTINUE;
		} 
 
        private boolean checkReject(Path file) {
       	
           boolean reject = false;
           
        	if ((_suffixReject != null) || 
    	        (_prefixReject != null) || 
    			(_pathRejector!= null) ) {
    		
        	// Prefix rejection compares the absolute path, so an exclude prefix only hits files
        	// when it is written as a path starting from the root.
        	String fullname = file.toString();
				if (_suffixReject != null) {
					if (fullname.endsWith(_suffixReject))
						reject = true;
				}
				if  (! reject) {
					if (_prefixReject != null) {
						if (fullname.startsWith(_prefixReject))
							reject = true;
					}
				}
				if  (! reject) {
					if (_pathRejector!= null) {
						reject = _pathRejector.matches(file);
					}
				}
        	}
    		return reject;
		}  
    }

	public boolean isCompleted() {
		return completed;
	}
	
	/**
	 * Returns a new String with all matches of pattern replaced by replacement.
	 * 
	 * @param text a text to convert
	 * @param pattern a pattern to search for
	 * @param replacement a string to substitute each occurrence of pattern with
	 * @return the resulting string
	 */
	public static final String replaceAll(String text, String[] pattern, String[] replacement) {
		return replaceAll(text.toCharArray(), pattern, replacement);
	}

	/**
	 * Returns a new String with all matches of pattern replaced by replacement.
	 * 
	 * @param text a text to convert
	 * @param pattern a pattern to search for
	 * @param replacement a string to substitute each occurrence of pattern with
	 * @return the resulting string
	 */
	public static final String replaceAll(char[] text, String[] pattern, String[] replacement) {
		// Empty input returns at once; pattern and replacement must have the same length, and each
		// pattern must be non-empty, or the indexing below fails.
		if (text.length == 0) {
			return ""; //$NON-NLS-1$
		}
		int patternCount = pattern.length;
		CharArrayWriter writer = new CharArrayWriter();
		
		// convert strings into char arrays
		char[][] pat = new char[patternCount][];
		for (int i = 0; i < patternCount; i++) {
			pat[i] = pattern[i].toCharArray();
		}
		char[][] repl = new char[patternCount][];
		for (int i = 0; i < patternCount; i++) {
			repl[i] = replacement[i].toCharArray();
		}
		boolean[] match = new boolean[patternCount];
		for (int i = 0; i < patternCount; i++) {
			match[i] = true;
		}
		int patternIndex = 0;
		int replaceIndex = 0;
		int length = text.length;
		
		for (int i= 0; i < length; i++) {

			boolean matchPossible = false;
			// Patterns are tried in array order and the first whose next character matches wins;
			// the loop relies on every pattern starting with a different character.
			pattern: for (int j = 0; j < patternCount; j++) {
				if (match[j]) {
					if (text[i] == pat[j][patternIndex]) {
						// the pattern is still possible 
						matchPossible = true;
						
						// increment pattern index for that particular match possibility
						patternIndex++;
						
						// found a total match on preffered pattern?
						if (patternIndex == pat[j].length) {
							// write current replacement string 
							writer.write(text, replaceIndex, i+1 - pat[j].length - replaceIndex);
							writer.write(repl[j], 0, repl[j].length);
							
							replaceIndex = i + 1;
							
							// will start trying to match all patterns again
							patternIndex = 0;
							
							for (int f = 0; f < patternCount; f++) {
								// reset all others
								match[f] = true;
							}
						}
						
						// break since there cannot be other matches -- all patterns start with some unique char
						break pattern;
					} else {
						match[j] = false;
					}
				}
			}
			if (! matchPossible) {
				// restore the default situation -- all patterns can be matched now
				for (int f = 0; f < patternCount; f++) {
					match[f] = true;
				}
				
				// step back to all possible patterns starts 
				i -= patternIndex;
				
				// restart from first character again
				patternIndex = 0;
			}
		}
		// Copies any tail after the last replacement; with no matches at all this is the whole
		// input.
		if (length > replaceIndex) {
			writer.write(text, replaceIndex, length - replaceIndex);
		}
		return writer.toString();
	}
	
	public void find(File root, String include, ISourceFileFinderNotifier ctrl) {
		find(root, include, null,  ctrl);
	}
	 
	/**
	 * Walks the tree below root and notifies about every matching file;
	 * completed is set once the walk has finished.
	 * 
	 * @param root directory to scan
	 * @param include file name pattern to find
	 * @param exclude pattern for excluded files and directories
	 * @param notifier receiver of found files
	 */
	public void find(File root, String include,
			String exclude,
			ISourceFileFinderNotifier notifier) {
		// completed is cleared first and set again even when root is missing, unreadable or the
		// walk fails, so it marks an end of the walk, not its success.
		completed = false;
		
		// A missing or unreadable root yields no results and no error.
		if (root.exists() && root.canRead()) {
			Path path = Paths.get(root.getAbsolutePath());
			
			Finder finder = this.new Finder(include, exclude, this);
			// notifier is set before the walk because find() calls it without a null check.
			finder.notifier = notifier;
			try {
				// An IOException ends the walk early; files found before it stay recorded.
				Files.walkFileTree(path, finder);	
	        } catch (IOException e) {
	        }
		}
		completed = true;
	}

}
