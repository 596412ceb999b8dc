/*
 * Runs the code coverage receiver both as a command-line client and as its server. The public
 * entry points gather settings into Properties and pass them to the private invoke. That method
 * either prints help, spawns a background JVM, runs the HTTP server in the foreground with 'start
 * -f', or forwards any other command to a running receiver through CommandHandler. The foreground
 * server restores instances from the 'instances' config entry, and createInstance, deleteInstance
 * and updateInstanceList keep that entry in step with the shared _instances map. The background
 * launcher and the child it spawns talk through [OK] and [NOK] markers on the child's standard
 * output.
 */
package com.fendenor.codecoverage;

import com.ta.jweb.HttpServer;
import com.ta.jweb.ResourceProvider;
import com.fendenor.codecoverage.ui.MessageListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * State is held on the single INSTANCE; the static methods and the anonymous resource providers
 * reach it through that field.
 */
public class CoverageReceiver implements MessageListener
{
	public static CoverageReceiver INSTANCE = new CoverageReceiver();
	/**
	 * Formatted once, when INSTANCE is built during class initialization, so it records when this
	 * JVM loaded the receiver.
	 */
	public String startTime = new SimpleDateFormat("dd MMM yyyy HH:mm").format(new Date(System.currentTimeMillis()));
	/**
	 * Keyed by instance name; start -f and createInstance put entries, deleteInstance removes
	 * them, and updateInstanceList writes them back to the config file.
	 */
	private final HashMap<String, ReceiverInstance> _instances = new HashMap<String, ReceiverInstance>();
	private String workingDir = null;
    /**
     * Set only by main with -home, or by loadConf when a config file was read; updateInstanceList
     * rewrites this file.
     */
    private File mainConfigFile = null;
	/**
	 * Assigned only in the foreground start path, before the server starts; createInstance and
	 * deleteInstance call updateInstances on it.
	 */
	private static CoverageReceiverPage receiverPage = null;
	public CoverageLogger logger = null;
	/**
	 * Stays -1 until a port is parsed from http_port or a host:port argument; a non-positive value
	 * makes invoke skip the status probe.
	 */
	private static int http_port = -1;

	/**
	 * http_port and receiverPort both take the receiver port, and classpath is what a background
	 * child JVM will be started with.
	 */
	public static void invoke(String[] args, ReceiverParameters parameters)
	{
		INSTANCE.logger = new CoverageLogger(new File(parameters.getCoverageHome()));

		Properties properties = new Properties();

		properties.setProperty("working.directory", parameters.getCoverageHome() + "/data");
		properties.setProperty("http_port", parameters.getReceiverPort() + "");
		properties.setProperty("vm_options", parameters.getVmOptions());
		properties.setProperty("receiverPort", parameters.getReceiverPort() + "");
		properties.setProperty("home", parameters.getCoverageHome());

        if (CoverageReceiver.class.getClassLoader().getResource("CodeCoverageReceiver.jar") != null)
        {
        	StringBuilder cp = new StringBuilder();
        	cp.append(CoverageReceiver.class.getClassLoader().getResource("CodeCoverageReceiver.jar").getFile()).append(System.getProperty("path.separator"));
        	cp.append(CoverageReceiver.class.getClassLoader().getResource("jWeb.jar").getFile()).append(System.getProperty("path.separator"));
        	cp.append(CoverageReceiver.class.getClassLoader().getResource("TAFJCore.jar").getFile()).append(System.getProperty("path.separator"));
        	cp.append(CoverageReceiver.class.getClassLoader().getResource("TAFJCommon.jar").getFile()).append(System.getProperty("path.separator"));
        	cp.append(CoverageReceiver.class.getClassLoader().getResource("TAFJClient.jar").getFile()).append(System.getProperty("path.separator"));
        	cp.append(CoverageReceiver.class.getClassLoader().getResource("TAFJLogging.jar").getFile()).append(System.getProperty("path.separator"));
            
        	properties.put("classpath", cp.toString());
        }
        else
        {
        	properties.put("classpath", parameters.getCoverageHome() + "/lib/*");
        }

		invoke(args, properties);
	}

	/**
	 * Same as invoke with ReceiverParameters, taking the values as plain arguments.
	 */
	public static void invokeReflexion(String[] args, String coverageHome, int receiverPort, String vmOptions)
	{
		ReceiverParameters parameters = new ReceiverParameters(coverageHome);
		parameters.setReceiverPort(receiverPort);
		parameters.setVmOptions(vmOptions);

		invoke(args, parameters);
	}

	/**
	 * With -home <dir> the config is <dir>/CCReceiver.properties, created empty if absent, and
	 * working.directory is forced to <dir>/data; without -home the config is looked up next to the
	 * jar by loadConf.
	 */
	public static void main(String[] args) throws IOException
	{
		String home = null;
		int index = 0;
		if (args != null)
		{
			for (String arg : args)
			{
				// index is bumped before the test, so args[index] is the value after the flag: for
				// {"status","-home","/cc"} home becomes "/cc". A trailing -home with no value is
				// ignored.
				index++;
				if (arg.equals("-home") && index < args.length)
				{
					home = args[index];
				}
			}
		}

		Properties prop = null;

		if (home == null)
		{
			String jarHome = INSTANCE.getHome();
			prop = INSTANCE.loadConf(jarHome);
			if (prop == null)
				prop = new Properties();
		}
		else
		{
			INSTANCE.logger = new CoverageLogger(new File(home));
			INSTANCE.mainConfigFile = new File(home, "CCReceiver.properties");
			INSTANCE.mainConfigFile.createNewFile();
			prop = new Properties();
			FileReader r = new FileReader(INSTANCE.mainConfigFile);
			prop.load(r);
			r.close();
			prop.setProperty("working.directory", home + "/data");

			String port = null;
			int portIndex = 0;
			for (String arg : args)
			{
				portIndex++;
				// A -receiverPort value overrides any http_port from the file; the background
				// child receives the parent's port this way when receiverPort was set.
				if (arg.equals("-receiverPort") && portIndex < args.length)
				{
					port = args[portIndex];
				}
			}
			if (port != null)
				prop.setProperty("http_port", port);
		}

		invoke(args, prop);
	}

	/**
	 * args[0] may be host:port, which is stripped so that args[0] becomes the verb and args[1] its
	 * first operand.
	 */
	private static void invoke(String[] args, Properties prop)
	{
		if (args.length == 0)
		{
			printHelp();
			return;
		}
		else if ((args.length == 1 && "-h".equals(args[0])) || "-help".equals(args[0]) || "-h".equals(args[0]) || "?".equals(args[0]))
		{
			printHelp();
			return;
		}

		INSTANCE.workingDir = prop.getProperty("working.directory");
		// A missing or empty working.directory falls back to the process's current directory,
		// which is created if needed.
		if (INSTANCE.workingDir == null || INSTANCE.workingDir.length() == 0)
			INSTANCE.workingDir = new File("").getAbsolutePath();

		new File(INSTANCE.workingDir).mkdirs();

		try
		{
			// A missing or non-numeric http_port leaves the previous value, which is -1 at first.
			http_port = Integer.parseInt(prop.getProperty("http_port"));
		}
		catch (Exception e)
		{
		}

		String host = "localhost";

		if (args.length > 0)
		{
			String host_port = args[0];
			int sep = host_port.indexOf(':');
			// sep > 0 requires a non-empty host: "srv:9000 status" gives host srv, port 9000 and
			// args {"status"}, while ":9000" is left as the verb. If the port is not a number,
			// host has already been replaced, the error and [NOK] are printed, and args keep their
			// host:port entry.
			if (sep > 0)
			{
				try
				{
					host = host_port.substring(0, sep);
					http_port = Integer.parseInt(host_port.substring(sep + 1));
					String[] newargs = new String[args.length - 1];
					for (int i = 1; i < args.length; i++)
						newargs[i - 1] = args[i];
					args = newargs;
				}
				catch (Exception e)
				{
					System.err.println("Error while processing command. Reason : " + e.getMessage());
					System.out.println("[NOK]");
				}
			}
		}

		boolean isToolStarted = false;
		String statusAtStart = null;
		if (http_port > 0)
		{
			// A status reply means some receiver already listens on host:port; any exception is
			// taken to mean nothing is running.
			try
			{
				statusAtStart = CommandHandler.INSTANCE.getStatus(host, http_port, null);
				isToolStarted = true;
			}
			catch (Exception e)
			{
			}
		}
		else
		{
			System.err.println("No http port specified (http_port).");
		}

		String command = null;
		if (args.length > 1)
		{
			command = args[1];
		}

		// Only 'start' with no operand or with -f starts the receiver itself; 'start <instance
		// name>' falls through and is sent to the running receiver like other commands.
		if (args.length > 0 && "start".equals(args[0]))
		{
			if (command == null || "-f".equals(command))
			{
				if (!"localhost".equals(host))
				{
					System.out.println("Only 'localhost' is a valid host for the 'start' command.");
					INSTANCE.logger.close();
					return;
				}

				if (isToolStarted)
				{
					System.out.println("Receiver already listening on port " + http_port + ".");
					System.out.println(statusAtStart);
					System.out.println("[NOK]");
					INSTANCE.logger.close();
					return;
				}

				// Without -f, the current process only launches a child JVM, reports on it and
				// returns.
				if (command == null || !"-f".equals(command))
				{
					// Start in background mode
					INSTANCE.logger.log("starting background");
					startBackGround(prop);
					INSTANCE.logger.close();
					return;
				}
				if (command != null && "-f".equals(command))
				{
					boolean startErrorsFound = false;
					INSTANCE.logger.log("Working Directory : " + INSTANCE.workingDir);
					// Entries are name;state separated by commas, as written by
					// updateInstanceList. "a;running,b;stopped" creates both, but only a is run on
					// its own thread, and only if it initializes and is startable. An entry
					// without ';' is created stopped.
					String instances = prop.getProperty("instances");

					if (instances != null)
					{
						String[] split = instances.split(",");
						if (split != null)
						{
							for (String string : split)
							{
								String inst = string.trim();
								if (inst.length() == 0)
									continue;
								boolean shouldBeStarted = false;

								int idx = inst.indexOf(";");

								if (idx > 0)
								{
									String state = inst.substring(idx + 1);
									inst = inst.substring(0, idx);
									if (state.equals("running"))
										shouldBeStarted = true;
								}

								// A name already in the map is logged as a duplicate and makes the
								// start report [NOK], though the server still starts.
								if (inst.length() > 0 && !INSTANCE._instances.containsKey(inst))
								{
									ReceiverInstance receiverInstance = new ReceiverInstance(inst);
									receiverInstance.setServerPort(http_port);
									INSTANCE._instances.put(inst, receiverInstance);

									if (receiverInstance.initialize())
									{
										if (shouldBeStarted && receiverInstance.isStartable())
										{
											Thread t = new Thread(receiverInstance);
											t.start();
										}
									}
								}
								else
								{
									INSTANCE.logger.log("Duplicate instance : " + inst);
									startErrorsFound = true;
								}
							}
						}
					}

					HttpServer server = HttpServer.getServer(http_port);
					receiverPage = new CoverageReceiverPage();
					// /command/<cmd> is answered by CommandHandler, with the leading slash
					// removed.
					receiverPage.addResourceProvider(new ResourceProvider()
					{
						public String getResourceBase()
						{
							return "/command";
						}

						public InputStream getResource(String url)
						{
							String command = url;
							if (command.startsWith("/"))
							{
								command = command.substring(1);
							}
							return CommandHandler.INSTANCE.handle(command);
						}
					});

					// /report serves files under the working directory. Canonical paths are
					// compared with a trailing separator, so '..' segments or a sibling folder
					// such as data2 do not match the base. A missing file gives null.
					receiverPage.addResourceProvider(new ResourceProvider()
					{
						public String getResourceBase()
						{
							return "/report";
						}

						public InputStream getResource(String url)
						{
							File base = new File(CoverageReceiver.INSTANCE.getWorkingDir());
							File f = new File(base, url);
							try
							{
								String basePath = base.getCanonicalPath();
								if (!basePath.endsWith(File.separator))
									basePath += File.separator;
								if (!f.getCanonicalPath().startsWith(basePath))
									return null;
							}
							catch (IOException e)
							{
								return null;
							}
							if (f.exists())
							{
								try
								{
									return new FileInputStream(f);
								}
								catch (FileNotFoundException e)
								{
									e.printStackTrace();
								}
							}
							return null;
						}
					});

					// startBackGround in the parent process waits for this marker on the child's
					// output; it is printed before the server starts.
					if (startErrorsFound)
					{
						System.out.println("[NOK]");
					}
					else
						System.out.println("[OK]");
					try
					{

						server.addPage(receiverPage);
						server.start();
					}
					catch (Exception e)
					{
						INSTANCE.logger.log("Error", e);
					}

					INSTANCE.logger.close();
					return;
				}

			}
		}

		// Every other verb needs a receiver that answered the status probe, and its reply is
		// printed as is.
		if (!isToolStarted)
		{
			System.err.println("Receiver on '" + host + ":" + http_port + "' cannot be contacted. Is it started ?");
			System.out.println("[NOK]");
		}
		else
		{
			try
			{
				System.out.println(CommandHandler.INSTANCE.process(host, http_port, args));
			}
			catch (Exception e)
			{
				System.err.println("Error while processing command. Reason : " + e.getMessage());
				System.out.println("[NOK]");
			}
		}
		INSTANCE.logger.close();
	}

	/**
	 * Registers a new instance on the running server and persists it. receiverPage must already be
	 * set, so this works in a receiver started with start -f. The instance uses the receiver's
	 * http_port and the given port.
	 */
	public ReceiverInstance createInstance(MessageListener receiver, String instanceName, int port)
	{
		ReceiverInstance receiverInstance = new ReceiverInstance(instanceName);
		receiverInstance.setServerPort(http_port);
		receiverInstance.setPort(port);
		INSTANCE._instances.put(instanceName, receiverInstance);
		updateInstanceList();
		receiverPage.updateInstances();
		try
		{
			receiverInstance.saveConf();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return receiverInstance;
	}

	/**
	 * Stops and removes the named instance, then rewrites the config list; an unknown name does
	 * nothing.
	 */
	public void deleteInstance(String name)
	{
		ReceiverInstance receiverInstance = INSTANCE._instances.get(name);
		if (receiverInstance == null)
			return;
		receiverInstance.Stop();
		INSTANCE._instances.remove(name);
		updateInstanceList();
		receiverPage.updateInstances();
	}

	/**
	 * Synchronized so that two callers cannot interleave their read and rewrite of the config
	 * file.
	 */
	public synchronized void updateInstanceList()
	{
		String instances = "";
		Collection<ReceiverInstance> values = INSTANCE._instances.values();
		for (ReceiverInstance receiverInstance : values)
		{
			// Builds "name;running" or "name;stopped" pairs joined by commas, in the map's
			// iteration order, which is the format start -f reads back.
			if (instances.length() > 0)
				instances += ",";
			instances += receiverInstance.getName() + ";" + (receiverInstance.isRunning() ? "running" : "stopped");
		}

		try
		{
			Vector<String> lines = new Vector<String>();
			BufferedReader r = new BufferedReader(new FileReader(INSTANCE.mainConfigFile));
			String str = null;
			boolean found = false;
			while ((str = r.readLine()) != null)
			{
				String newLine = str;
				// Every line whose trimmed text starts with 'instances' is replaced, and the entry
				// is appended when none matched; other lines are kept as they were.
				if (str.trim().startsWith("instances"))
				{
					newLine = "instances = " + instances;
					found = true;
				}
				lines.add(newLine);
			}
			r.close();
			if (!found)
				lines.add("instances = " + instances);
			BufferedWriter w = new BufferedWriter(new FileWriter(INSTANCE.mainConfigFile));

			for (String line : lines)
			{
				w.write(line);
				w.newLine();
			}
			w.flush();
			w.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Finds the folder holding the jar this class was loaded from. For
	 * jar:file:/opt/cc/lib/ccr.jar!/com/fendenor/codecoverage/CoverageReceiver.class, the URI path
	 * is cut at the last '/' before '!', giving /opt/cc/lib. When the class is not loaded from a
	 * jar, the current directory is used.
	 */
	private String getHome()
	{
		String path = getClass().getResource("CoverageReceiver.class").toExternalForm();
		String jarHome;

		if (path.startsWith("jar:file:"))
		{
			jarHome = URI.create(path.substring("jar:".length())).getPath().replace("\\", "/");

			int index = jarHome.indexOf("!");
			if (index > 0)
				jarHome = jarHome.substring(0, jarHome.lastIndexOf("/", index));
		}
		else
		{
			jarHome = new File("").getAbsolutePath();
		}
		return jarHome;
	}

	/**
	 * Returns null when the file is missing or unreadable. A folder ending in /lib or /bin is
	 * replaced by its parent: /opt/cc/lib looks for /opt/cc/CCReceiver.properties, then
	 * /opt/cc/config/CCReceiver.properties, with data defaulting to /opt/cc/data. The logger is
	 * re-created in that folder.
	 */
	private Properties loadConf(String jarhome)
	{
		String dataDir = jarhome + "/data";

		jarhome = jarhome.replace("\\", "/");

		File prop = null;
		if (jarhome.endsWith("/lib") || jarhome.endsWith("/bin"))
		{
			jarhome = jarhome.substring(0, (jarhome.length() - 4));
			dataDir = jarhome + "/data";
			prop = new File(jarhome, "CCReceiver.properties");
			if (!prop.exists())
				prop = new File(jarhome, "config/CCReceiver.properties");

		}
		else
		{
			prop = new File(jarhome, "CCReceiver.properties");
		}

		
		logger = new CoverageLogger(new File(jarhome));
		if (prop.exists() && prop.canRead())
		{
			Properties p = new Properties();
			FileReader r = null;
			try
			{
				r = new FileReader(prop);
				p.load(r);
                INSTANCE.mainConfigFile = prop;
                
				// Applied only after a successful load; a read error still returns whatever was
				// loaded, and invoke then falls back to the current directory.
				if (p.getProperty("working.directory") == null || p.getProperty("working.directory").length() == 0)
					p.setProperty("working.directory", dataDir);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				if (r != null)
					try
					{
						r.close();
					}
					catch (IOException e)
					{
					}
			}
			return p;
		}

		return null;
	}

	/**
	 * Saves a snapshot of every instance before closing the log, then ends the whole JVM,
	 * including the HTTP server.
	 */
	public void shutDown()
	{
		INSTANCE.logger.log("shutting down receiver");
		Collection<ReceiverInstance> values = _instances.values();
		
		for (ReceiverInstance receiverInstance : values)
		{
			receiverInstance.saveSnapshot();
		}
		INSTANCE.logger.close();
		System.exit(0);
	}

	public String getWorkingDir()
	{
		return INSTANCE.workingDir;
	}

	public HashMap<String, ReceiverInstance> getInstances()
	{
		return _instances;
	}

	/**
	 * MessageListener callback; messages go to standard output.
	 */
	public void Message(String message)
	{
		System.out.println(message);
	}

	/**
	 * Starts the receiver as a separate JVM running this class with 'localhost:<port> start -f'.
	 * It passes vm_options split on spaces, the classpath property or the current one, and -home
	 * and -receiverPort when they are set.
	 */
	private static void startBackGround(Properties p)
	{
		List<String> cmds = new ArrayList<String>();
		String jre = System.getProperty("java.home");
		String javaExecutable = new File(new File(jre, "bin"), "java").getAbsolutePath();
		boolean isWindows = System.getProperty("os.name").toLowerCase().indexOf("win") > -1;
		if (isWindows)
			javaExecutable = javaExecutable.concat(".exe");
		String javaClassPath = System.getProperty("java.class.path");

		cmds.add(javaExecutable);
		
		String vmOptions = p.getProperty("vm_options");
		if (vmOptions != null)
		{
			StringTokenizer stringTokenizer = new StringTokenizer(vmOptions, " ");
			while (stringTokenizer.hasMoreTokens())
			{
				String token = stringTokenizer.nextToken();
				cmds.add(token);	
			}
		}
		
		cmds.add("-cp");
		String classpath = p.getProperty("classpath");

		if (classpath != null)
		{
			cmds.add(classpath);
		}
		else
			cmds.add(javaClassPath);

		cmds.add("com.fendenor.codecoverage.CoverageReceiver");
		cmds.add("localhost:" + http_port);
		cmds.add("start");
		cmds.add("-f");
		if (p.getProperty("home") != null)
		{
			cmds.add("-home");
			cmds.add(p.getProperty("home"));
		}
		if (p.getProperty("receiverPort") != null)
		{
			cmds.add("-receiverPort");
			cmds.add(p.getProperty("receiverPort"));
		}

		String[] str = cmds.toArray(new String[cmds.size()]);

		BufferedReader r = null;
		try
		{
			Process exec = Runtime.getRuntime().exec(str);
			int exitCode = 0;
			try
			{
				// exitValue throws while the child is still running, which is the normal case;
				// exitCode then stays 0, so the child's output is read.
				exitCode = exec.exitValue();
			}
			catch (Exception e)
			{
			}
			boolean isError = false;
			if (exitCode <= 0)
			{
				r = new BufferedReader(new InputStreamReader(exec.getInputStream()));
				String line = null;
				// Echo the child's output until it reports its start result
				while ((line = r.readLine()) != null)
				{
					if (line.indexOf("[OK]") >= 0)
					{
						isError = false;
						break;
					}
					else if (line.indexOf("[NOK]") >= 0)
					{
						isError = true;
						break;
					}
					else
					{
						System.out.println(line);
					}
				}
				if (isError)
					System.out.println("Some errors occured.");
			}
			else
				System.out.println("Failed to start the receiver. Exist code " + exitCode);
			String status = null;
			// Polls the status up to five times, sleeping 1, 2, 3, 4 and then 5 seconds, so it
			// gives up after about 15 seconds and prints [FAILURE].
			for (int i = 1; i < 6; i++)
			{
				try
				{
					Thread.sleep(1000 * i);
					status = CommandHandler.INSTANCE.getStatus("localhost", http_port, null);
					System.out.println("Receiver started. ");
					System.out.println("You can browse http://localhost:" + http_port + "/CoverageReceiver");
					System.out.println(status);
					break;
				}
				catch (Exception e)
				{
					System.out.println("Waiting for the receiver to be started. (" + i + ")");
				}
			}
			if (status == null)
			{
				System.out.println("[FAILURE]");
			}
			else
				System.out.println("[OK]");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (r != null)
				try
				{
					r.close();
				}
				catch (IOException e)
				{
				}
		}
	}

	/**
	 * Shown when no arguments are given or the first argument is a help flag.
	 */
	private static void printHelp()
	{
		System.out.println("ccr syntax ");
		System.out.println("=================================");
		System.out.println("[...] means “optional” ");
		System.out.println("<...> means “any” value ");
		System.out.println("\"...\" means a “strict” value ");
		System.out.println("=================================");
		System.out.println();
		System.out.println("Start the receiver : ");
		System.out.println("   ccr [\"localhost\":<ip>] start");
		System.out.println("Shutdown the receiver : ");
		System.out.println("   ccr [<host>:<ip>] shutdown");
		System.out.println("Return the status of all (or a single) instance :");
		System.out.println("   ccr [<host>:<ip>] status [<instance name>]");
		System.out.println("List all the instances names : ");
		System.out.println("   ccr [<host>:<ip>] instances");
		System.out.println("Create a new Instance :");
		System.out.println("   ccr [<host>:<ip>] create <instance name> <instance_port> [\"start\"]");
		System.out.println("Delete an instance :");
		System.out.println("   ccr [<host>:<ip>] delete <instance name>");
		System.out.println("Reset an instance (clear the collected data) :");
		System.out.println("   ccr [<host>:<ip>] reset <instance name> ");
		System.out.println("Start an instance :");
		System.out.println("   ccr [<host>:<ip>] start <instance name> ");
		System.out.println("Stop an instance :");
		System.out.println("   ccr [<host>:<ip>] stop <instance name> ");
		System.out.println("Generate a report (can take few minutes)  :");
		System.out.println("   ccr [<host>:<ip>] make <instance name> [-p <precompile dir>] [-s <source dir>] [-d <destination dir>]");
	}
}
