/*
 * Parses text commands that manage the coverage receiver instances held by
 * CoverageReceiver.INSTANCE, and writes each reply into an in-memory buffer that is handed back as
 * an InputStream. handle splits the line on single spaces, takes the first word as a
 * case-insensitive command and the second as an instance name, then dispatches; most branches end
 * with an "[OK]" or "[NOK]" line. On the client side, getStatus and process join words with "%20"
 * and pass them to sendGet, which sends an HTTP GET to /command/ on a given host and port and
 * returns the body text. The make command blocks the calling thread until the report listener
 * signals success or failure.
 */
package com.fendenor.codecoverage;

import com.fendenor.codecoverage.ui.MessageListener;
import com.fendenor.codecoverage.ui.ReportCreationListener;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CommandHandler {
	
	/**
	 * One shared handler; because the constructor is private, no other class can create another.
	 */
	protected static CommandHandler INSTANCE = new CommandHandler();

	private CommandHandler() {
	}

	/**
	 * implements the commands. The InputStream that it returns corresponds to the response.
	 */
	protected InputStream handle (String line) {
		// Every reply line goes into this buffer through out, and wrapOut turns its bytes into the
		// returned stream, so a reply is fully built before the caller can read it.
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final PrintStream out = new PrintStream(baos);
		CoverageReceiver.INSTANCE.logger.log(line);
		
		// Splitting on a single space turns repeated spaces into empty words; e.g. "stop  a" gives
		// ["stop", "", "a"], so the instance name looked up is "". Only the command word is
		// lowercased, not the instance name.
		String[] s = line.trim().split(" ");
		String command = s[0].toLowerCase();
		
		ReceiverInstance instance = null;
		if (s.length > 1) {
			instance = CoverageReceiver.INSTANCE.getInstances().get(s[1]);
			// The lookup runs for every command that has a second word; only create may name an
			// instance that does not exist yet. For example, "reset x" with no instance x stops
			// here with "Unknown instance".
			if (instance == null && !"create".equals(command)) {
				out.print ("Unknown instance : '"+s[1]+"'");
				out.println("[NOK]");
				return wrapOut(baos);
			}
		}

		if ("status".equals(command)) {
			// displays the status of the instance or all instances if 'instance' is not specified
			if (instance != null) {
				out.println ("Instance         : "+instance.getName());
				out.println ("   Runnning      : "+instance.isRunning());
				out.println ("   Status        : "+instance.getState());
				out.println ("   Port          : "+instance.getPort());
				out.println ("   Nb Hits       : "+instance.getNbHits());
				out.println ("   Last Hit      : "+instance.getLastHit());
				out.println ("   Touched/Total : "+instance.getNbTouch() + "/" +instance.getTotalLines());
				out.println ("   Conn/DisConn  : "+instance.getNbConnection() + "/" +instance.getNbDeconnection());
			}else{
				if (CoverageReceiver.INSTANCE.getInstances().size() == 0) {
					out.println ("Receiver started but without any instance.");
				}else
					for (ReceiverInstance i : CoverageReceiver.INSTANCE.getInstances().values()) {
						out.println ("Instance         : " + i.getName());
						out.println ("   Runnning      : " + i.isRunning());
						out.println ("   Status        : " + i.getState());
						out.println ("   Port          : " + i.getPort());
						out.println ("   Nb Hits       : " + i.getNbHits());
						out.println ("   Last Hit      : " + i.getLastHit());
						out.println ("   Touched/Total : " + i.getNbTouch() + "/" + i.getTotalLines());
						out.println ("   Conn/DisConn  : " + i.getNbConnection() + "/" + i.getNbDeconnection());
					}
			}
		} else if ("stop".equals(command)) {
			if (instance == null) {
				out.println("Syntax : stop <instanceName>");			
				out.println("[NOK]");
			}else{
				instance.Stop();
				out.println("[OK]");
			}
		} else if ("start".equals(command)) {
			if (instance == null) {
				out.println("Syntax : start <instanceName>");			
				out.println("[NOK]");
			}else{
				instance.Start();
				out.println("[OK]");			
			}
		} else if ("reset".equals(command)) {
			if (instance == null) {
				out.println("Syntax : reset <instanceName>");			
				out.println("[NOK]");
			}else{
				instance.reset();
				out.println("[OK]");			
			}
		} else if ("create".equals(command)) {
			// create needs at least a name and a port, and a fourth word, if present, must be
			// exactly "start".
			if (s.length < 3) {
				out.println("Syntax : create <instanceName> <port> [\"start\"]");			
				out.println("[NOK]");
			}else if (instance == null) {
				
				boolean start=false;
				if (s.length > 3) {
					if ("start".equals(s[3])) start = true;
					else {
						out.println("Syntax : create <instanceName> <port> [\"start\"]");			
						out.println("[NOK]");
						return wrapOut(baos);
					}
				}
				
				try {
					int port = Integer.parseInt(s[2]);
					
					// Ports must be unique across instances, so the new port is checked before
					// anything is created.
					for (ReceiverInstance i : CoverageReceiver.INSTANCE.getInstances().values()) {
						if (i.getPort() == port) {
							out.println("The already existing instance '"+i.getName()+"' is alread configured with the port "+port);
							out.println("[NOK]");
							return wrapOut(baos);	
						}
					}
					// Messages that the new instance reports through this listener are written
					// straight into this reply.
					MessageListener listener = new MessageListener() { public void Message(String m) {out.println(m);	}	};
					
					ReceiverInstance i = CoverageReceiver.INSTANCE.createInstance(listener,s[1], port);
					if (i == null) out.println("[NOK]");
					else {
						if (start) {
							i.Start();
							// loop is incremented in the test before each sleep, so the waits are
							// 2, 3, 4, 5 and 6 seconds, which is at most 20 seconds before giving
							// up.
							int loop=1;
							// polls up to 5 times, with a growing delay, for the instance to start
							while (loop++<6 && !i.isRunning())
								Thread.sleep(1000 * loop);
							
							if (!i.isRunning()) {
								out.println("Failed to start the instance. Please consult logs.");
								out.println("[NOK]");
							}else {
								out.println("[OK]");
							}
						}else
							out.println("[OK]");
					}
				} catch  (NumberFormatException e) {
					// Reached when parseInt rejects the port word, e.g. "create a 80x".
					out.println("Syntax : create <instanceName> <port>. The port must be a valid number.");
					out.println("[NOK]");
				} catch  (Exception e) {
					// Any other failure, including an interrupted wait, is logged with its stack
					// trace, and its message is returned.
					CoverageReceiver.INSTANCE.logger.log("Error", e);
					out.println("Failed to create the instance : " + e.getMessage());
					out.println("[NOK]");
				}
			}else{
				out.println("instance '"+instance.getName()+"' already exists.");			
				out.println("[NOK]");
			}
		}  else if ("delete".equals(command)) {
			if (instance == null) {
				out.println("Syntax : delete <instanceName>");			
				out.println("[NOK]");
			}else{
				// The instance is stopped before it is removed from the receiver's map.
				instance.Stop();
				CoverageReceiver.INSTANCE.deleteInstance(instance.getName());
				out.println("[OK]");
			}
		}else if ("shutdown".equals(command)) {
			// The one-second delay on a separate thread lets handle return its "[OK]" reply before
			// CoverageReceiver.INSTANCE.shutDown is called.
			new Thread() {
				public void run () {	
					try {Thread.sleep(1000);}catch (InterruptedException e){};
					CoverageReceiver.INSTANCE.shutDown();
				};
			}.start();
			out.println("[OK]");
		} else if ("instances".equals(command)) {
			// Only the names are printed, one per line, with no "[OK]" or "[NOK]" line.
			for (String i : CoverageReceiver.INSTANCE.getInstances().keySet()) {
				out.println(i);
			}
		}
		else if ("make".equals(command)) {
			// An anonymous class can only capture effectively final locals, so the completion flag
			// lives in this object, which the listener sets and the loop below polls.
			final MutableBoolean done = new MutableBoolean();
			
			
			if (instance == null) {
				out.println("Syntax : make <instanceName> [-s <sourcedir>] [-p <precompiledir>] [-d <reportDestination>]");
				out.println("[NOK]");
			}else{
				// Both callbacks write the final status line into the same reply and release the
				// wait.
				ReportCreationListener listener = new ReportCreationListener () {					
					@Override
					public void reportCreated() {
						out.println("[OK]");
						done.setValue(true);
					}					
					@Override
					public void error (Exception e) {
						out.println("[NOK] : " + e.getMessage());
						CoverageReceiver.INSTANCE.logger.error(e.getMessage());
						done.setValue(true);
					}
				};

				File dest = null;
				File precompileDir = null;
				File sourceDir = null;
				
				// Options start after the instance name, and each flag takes the next word as its
				// value. A flag with no following word, or an unknown word, is ignored, and a
				// repeated flag overwrites the earlier value.
				for (int i=2;i<s.length;i++) {
					if ("-d".equals(s[i]) && i+1<s.length) dest = new File(s[++i]);
					else if ("-p".equals(s[i]) && i+1<s.length) precompileDir = new File(s[++i]);
					else if ("-s".equals(s[i]) && i+1<s.length) sourceDir = new File(s[++i]);
				}
				
				// A relative destination is resolved against the instance's working directory and
				// created if it is missing. It is dropped if it names an existing non-directory;
				// e.g. "-d out" becomes workingDir/out.
				if (dest != null) {
					if (!dest.isAbsolute())
						dest = new File (instance.getWorkingDir(),dest.toString());
					
					if (!dest.exists()) dest.mkdirs();
					else if (!dest.isDirectory()) dest=null;
				}
				if (dest == null)
					dest = instance.getWorkingDir();
				
				// Source and precompile directories that do not exist or cannot be read are passed
				// as null rather than rejected.
				if (sourceDir != null)
					if (!sourceDir.exists() || !sourceDir.canRead()) sourceDir = null;
				if (precompileDir != null)
					if (!precompileDir.exists() || !precompileDir.canRead()) precompileDir = null;
				
				// After starting the report, this thread sleeps in 500 ms steps until a callback
				// sets done, so the stream is returned only once the outcome line has been
				// written.
				instance.makeReport(dest,sourceDir,precompileDir,listener);
				while (!done.getValue()) try {Thread.sleep(500);}catch (InterruptedException e) {};
			}
		}
		else{
			out.println("Unknown command : '"+command+"'");			
			out.println("[NOK]");
		}

		return wrapOut(baos);
	}
	
	/**
	 * Copies the bytes written so far; anything printed to out later is not part of the returned
	 * stream.
	 */
	private InputStream wrapOut(ByteArrayOutputStream baos) {
		return new ByteArrayInputStream (baos.toByteArray());
	}
	
	
	/**
	 * The instance name is joined to the command word with %20, the URL encoding of a space.
	 */
	protected String getStatus (String host, int port, String instanceName) throws Exception {
		if (instanceName != null)
			return sendGet(host,port,"status%20" + instanceName);
		else 
			return sendGet(host,port,"status");
	}

	/**
	 * The words are joined with %20 but not encoded themselves; e.g. {"create", "a", "9000"}
	 * becomes "create%20a%209000".
	 */
	protected String process (String host, int port, String[] commands) throws Exception {
		StringBuffer cmd = new StringBuffer();
		for (String c : commands) {
			if (cmd.length()>0) cmd.append("%20");
			cmd.append(c);
		}
		
		return sendGet(host,port, cmd.toString());
	}

	/**
	 * Returns the response body with every line ended by "\n". getResponseCode sends the request,
	 * and for a status of 400 or above getInputStream throws, so the error reaches the caller.
	 */
	protected String sendGet(String host, int port, String command) throws Exception {

		BufferedReader rd = null;
		StringBuffer res = new StringBuffer();

	    URL url = new URL ("http://" + host + ":" + port + "/command/" + command);

	    try {
	    	HttpURLConnection conn = (HttpURLConnection) url.openConnection();

	    	// optional default is GET
	    	conn.setRequestMethod("GET");

	    	conn.setInstanceFollowRedirects(true);

	    	conn.getResponseCode();

	    	rd = new BufferedReader(
	    			new InputStreamReader(conn.getInputStream()));
	    	String line;
	    	while ((line = rd.readLine()) != null) {
	    		res.append(line).append("\n");
	    	}
	    }finally {
	    	// The reader is closed even when reading fails.
	    	if (rd != null) rd.close();
	    }

	    return res.toString();

	}


	private class MutableBoolean {
		boolean value=false;
		private void setValue(boolean value) {this.value = value;}
		private boolean getValue () {return value;}
	}
}
