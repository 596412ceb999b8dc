/*
 * Writes timestamped log lines to a per-day file, ccr plus the date plus ".log", under
 * baseDir/log, appending if the file already exists. Every write and flush is synchronized on the
 * logger, and a daemon Timer flushes the writer every two seconds. If the file cannot be opened,
 * writer stays null and the logging methods do nothing. close cancels the timer and sets writer to
 * null, after which logging is ignored.
 */
package com.fendenor.codecoverage;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class CoverageLogger {

	SimpleDateFormat sdf = new SimpleDateFormat("[dd MMM yyyy HH:mm:ss.SSS] - ");
	SimpleDateFormat sdfDate = new SimpleDateFormat("_ddMMyyyy");
	PrintWriter writer = null;
	File currentLog = null;
	private String NL = System.getProperty("line.separator");
	final Timer flusher =  new Timer(true);
	
	protected CoverageLogger (File baseDir) {
		TimerTask flushNow = new TimerTask () {
			public void run () {
				flush();
			}
		};
		
		// The first flush comes after 2000 ms and then every 2000 ms; the Timer is a daemon, so it
		// does not keep the JVM alive.
		flusher.schedule(flushNow, 2000l, 2000l);
		
		File logDir = new File (baseDir,"log");
		logDir.mkdirs();
		
		// The date is fixed at construction, so a logger running past midnight keeps writing to
		// the earlier day's file.
		String filename = "ccr" + sdfDate.format(new Date()) + ".log";
		currentLog = new File (logDir, filename);
		
		try {
			if (currentLog.exists())
				writer = new PrintWriter (new FileWriter(currentLog,true));
			else writer = new PrintWriter (new FileWriter(currentLog));
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public synchronized void log (String text) {
		if (writer == null) return;
		writer.print(sdf.format(new Date()));
		writer.println(text);
	}

	public synchronized void error (String text) {
		if (writer == null) return;
		writer.print(sdf.format(new Date()));
		writer.println("[ERROR] "+text);
	}
	
	/**
	 * Monitors are reentrant, so the nested log call runs under the same lock, and the stack trace
	 * follows the timestamped text line.
	 */
	public synchronized void log (String text, Exception e) {
		if (writer == null) return;
		log (text);
		e.printStackTrace(writer);
	}
	
	public synchronized void flush() {
		if (writer == null) return;
		writer.flush();
	}
	
	public synchronized void close () {
		flusher.cancel();
		
		if (writer == null) return;
		flush ();
		writer.close();
		writer=null;
	}
	
	
}
