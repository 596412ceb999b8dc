/*
 * Runs one named coverage receiver. It reads its port and directories from instance.properties in
 * its own working directory, and it reloads earlier coverage from coverage.ser. Start runs a
 * socket server on a new thread, and the server delivers text to received, which parses
 * tab-separated records into the ProjectData and updates the counters. A daemon timer saves a
 * snapshot only when data arrived after the last save. makeReport writes an HTML report on a
 * background thread from a cloned copy of the data. received, reset, saveSnapshot and makeReport
 * share autoSaveLock while they touch the data.
 */
package com.fendenor.codecoverage;

import com.fendenor.codecoverage.data.ProjectData;
import com.fendenor.codecoverage.data.SubroutineData;
import com.fendenor.codecoverage.network.SocketReceiver;
import com.fendenor.codecoverage.network.SocketServer;
import com.fendenor.codecoverage.reporting.HTMLReport;
import com.fendenor.codecoverage.ui.MessageListener;
import com.fendenor.codecoverage.ui.ReportCreationListener;
import com.fendenor.codecoverage.util.SourceFileFinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.nio.channels.Selector;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ReceiverInstance implements Runnable,SocketReceiver{
	private final File workingDir;
	private int nPort=13245;
	private int serverPort=7474;
	private String sSourceDir=null;
	private String sPrecompileDir=null;
	public int nbHitMin=0;
	/**
	 * The interval is in milliseconds; run starts the autosave timer only when it exceeds 10000.
	 */
	private int autoSave=120000; // every 2 min
	private final transient Lock autoSaveLock  =new ReentrantLock();
	private long lLastSave = 0L;
	private long lLastData = 0L;
	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own instance, because the
	 * timer, report and socket threads all format dates.
	 */
	private static final ThreadLocal<SimpleDateFormat> dateFormat =new ThreadLocal<SimpleDateFormat>(){
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
		}
	};
	private String sStartTime="N/A";
	private String sLastHit="N/A";
	private long lNbHits=0;
	private long lNbTouch=0;
	private int nbConnection=0;
	private int nbDeconnection=0;
	private final ProjectData _data;
	private final String _instanceName;
	private boolean isRunning=false;
	/**
	 * The stored state is reported only while running; getState gives STOPPED otherwise.
	 */
	private State state = State.STOPPED;
	Selector selector=null;
	SocketServer _ss;
	Timer tSaver = null;
	private boolean bReportInCreation = false;
	
	public boolean isRunning() {
		return isRunning;
	}
	public void setIsRunning(boolean b) {
		isRunning=b;
	}
	public enum State
	{
		OK ("OK"),
		WARNING("Warning"),
		STOPPED("Stopped");
		
		public String Description;
		State(String description)
		{
			Description=description;
		}
	}
	public State getState() {
		// A WARNING set while loading survives a start, because run moves the state to OK only
		// from STOPPED.
		if(isRunning) return state;
		return State.STOPPED;
	}
	public void setState(State state) {
		this.state = state;
	}
	public void Stop() {
		CoverageReceiver.INSTANCE.logger.log("stopping "+_instanceName);
		if(_ss!=null)
		{
			_ss.stop();
		}
		setIsRunning(false);
		sStartTime="N/A";
		if(tSaver!=null)tSaver.cancel();
		// The timer is cancelled first, then any data newer than the last save is written one
		// final time.
		saveSnapshot(); // saving

	}

	public void Start() {
		CoverageReceiver.INSTANCE.logger.log("starting "+_instanceName);
		new Thread(this).start();		
	}
	protected ReceiverInstance(final String instanceName){
		_instanceName = instanceName;
		workingDir= new File(CoverageReceiver.INSTANCE.getWorkingDir(),_instanceName);
		workingDir.mkdirs();
		_data=new ProjectData(this);
	}
	@Override
	public String getName() {
		return _instanceName;
	}
	protected boolean isStartable() {
		return true;
	}
	/**
	 * Returns false when the config file is missing or unreadable. A bad port value is only
	 * printed, and loading continues with the previous port.
	 */
	protected boolean initialize(){
		Properties prop=loadConf();
		if(prop!=null)
		{
			try {
				nPort=Integer.parseInt(prop.getProperty("port"));
				sSourceDir=prop.getProperty("source.dir");
				sPrecompileDir=prop.getProperty("precompile.dir");
			}
			catch (Exception e) {e.printStackTrace();}
	
			// loading data
			final File serSave=new File(workingDir,"coverage.ser");
			if(serSave.exists())
			{
				_data.load(serSave);
				if(_data.getInconsistencies().size() > 0)
					setState(State.WARNING);
			}
			// Rebuilds the touched-line counter from the loaded data, since the counter itself is
			// not stored.
			for( SubroutineData fd : _data.subroutines.values()  )
			{
				lNbTouch+=fd.getTouchedLines().size();
			}
			return true;
		}
		return false;
	}
	public void reset() {
		CoverageReceiver.INSTANCE.logger.log("resetting "+_instanceName);
		autoSaveLock.lock();
		try
		{
			// The data, counters and saved file are cleared under the lock, so a snapshot cannot
			// be written in between. lLastData is left unchanged.
			_data.clear();
			lNbTouch=0;
			lNbHits=0;
			sLastHit="N/A";
			final File serSave=new File(workingDir,"coverage.ser");
			if(serSave.exists())
				serSave.delete();
		}
		finally
		{
			autoSaveLock.unlock();
		}
	}
	public void saveConf() throws Exception {
		File configFile=new File(workingDir,"instance.properties");
		System.out.println("Saving "+configFile.getAbsolutePath());
		FileOutputStream fos=new FileOutputStream(configFile);
		Properties prop=new Properties();
		prop.setProperty("port", String.valueOf(nPort));
		// Null directories are stored as empty strings, which makeReport then treats as absent.
		if(getSourceDir() != null)
			prop.setProperty("source.dir", getSourceDir());
		else
			prop.setProperty("source.dir","");
		if(getPrecompileDir() != null)
			prop.setProperty("precompile.dir", getPrecompileDir());
		else
			prop.setProperty("precompile.dir","");
		prop.store(fos, "");
		fos.close();
	}
	private Properties loadConf()
	{
		Properties prop=null;
		File configFile=new File(workingDir,"instance.properties");
		System.out.println("Loading "+configFile.getAbsolutePath());
		if(!configFile.exists() || !configFile.canRead())
			printOut("Cannot read file "+configFile.getAbsolutePath());
		else
		{
			prop=new Properties();
			try {
				FileReader r=new FileReader(configFile);
				prop.load(r);
				r.close();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return prop;
	}
	public static void printOut(String s)
	{
		System.out.println("["+dateFormat.get().format(new Date())+"] "+s);
	}
	
	public boolean makeReport(final ReportCreationListener listener)
	{
		CoverageReceiver.INSTANCE.logger.log("making report "+_instanceName);
		File dest=getWorkingDir();
		File src=null;
		if(getSourceDir() != null && getSourceDir().length()>0)
			src=new File(getSourceDir());
		File precompile=null;
		if(getPrecompileDir() != null && getPrecompileDir().length()>0)
			precompile=new File(getPrecompileDir());
		return makeReport(dest, src, precompile, listener);
	}
	/**
	 * Returns true at once, and the outcome reaches the caller only through listener.reportCreated
	 * or listener.error. The report goes to the folder "report" under destination, which is where
	 * getReportTimeStamp looks for welcome.html.
	 */
	public boolean makeReport(final File destination,final  File sources,final File precompile, final ReportCreationListener listener)
	{
		// copy the data without keeping the lock
		autoSaveLock.lock();
		// Cloning under the lock gives the report thread a copy, so later received calls do not
		// change the data being reported.
		final ProjectData reportData = (ProjectData)_data.clone();
		autoSaveLock.unlock();
		new Thread(){
			@Override
			public void run() {
				try
				{
					bReportInCreation = true;
					autoSaveLock.lock();
					try
					{
						if(precompile!=null)
						{
							final MessageListener logListener =new MessageListener()
							{
		
								@Override
								public void Message(String s) {
									CoverageReceiver.INSTANCE.logger.log(s);
									
								}
								
							};
		
							reportData.introspectClassesAll(logListener,precompile);
						}
					}
					finally
					{
						autoSaveLock.unlock();
					}
					SourceFileFinder finder=null;
					if(sources!=null) finder=new SourceFileFinder(sources);
					File outputFolder=new  File(destination,"report");
					outputFolder.mkdirs();
					new HTMLReport(reportData, outputFolder, "UTF-8").create(finder);
	
					listener.reportCreated();
					bReportInCreation = false;
				}
				catch(Exception e)
				{
					bReportInCreation = false;
					listener.error(e);
				}
			}
		}.start();
		return true;
		
	}
	public boolean isReportInCreation() {
		return bReportInCreation;
	}
	@Override
	public void run() {
			try
			{
				_ss=new SocketServer(nPort,this);
				// The server's start returns the port actually used, which replaces the configured
				// one.
				nPort=_ss.start();
				setIsRunning(true);
				if(getState() == State.STOPPED) setState(State.OK);
				sStartTime=dateFormat.get().format(new Date());
				if(autoSave >10000)
				{
					TimerTask timerTask = new TimerTask() {
						
						@Override
						public void run() {
							if(saveSnapshot())
								printOut("Automatic saving done.");
						}
					};
					// The timer thread is a daemon; with the default interval it saves at most
					// every 120 s, and only when new data arrived.
					tSaver = new Timer(true);
					tSaver.schedule(timerTask, autoSave,autoSave);
				}
			}
			catch(Exception e) {
				e.printStackTrace();
				setIsRunning(false);
				setState(State.STOPPED);
				if(tSaver!=null) tSaver.cancel();
			}
	}
	protected boolean saveSnapshot() {

		// Saves only when data arrived after the last save, for example lLastData 5000 against
		// lLastSave 3000; otherwise it returns false and writes nothing.
		if(lLastSave<lLastData)
		{
			final File serSave=new File(workingDir,"coverage.ser");
			autoSaveLock.lock();
			printOut("Automatic saving of informations in "+serSave.getAbsolutePath());
			_data.save(serSave);
			lLastSave=System.currentTimeMillis();
			autoSaveLock.unlock();
			return true;
		}
		return false;
	}
	public final String getSourceDir() {
		return sSourceDir;
	}
	public final void setSourceDir(String sourceDir) {
		sSourceDir = sourceDir;
	}
	public final String getPrecompileDir() {
		return sPrecompileDir;
	}
	public final void setPrecompileDir(String precompileDir) {
		sPrecompileDir = precompileDir;
	}
	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;		
	}
	@Override
	public int getServerPort() {
		return serverPort;
	}
	public final void setPort(int i){ nPort=i;}
	public final int getPort(){ return nPort;}
	public final File getWorkingDir() {return workingDir;}
	public final String getStartTime(){ return sStartTime;}
	public final String getLastHit(){ return sLastHit;}
	public final long getNbHits(){ return lNbHits;}
	public final long getNbTouch(){ return lNbTouch;}
	public final long getTotalLines() {return _data.getTotalLine();}
	public final int getNbConnection() {return nbConnection;}
	public final int getNbDeconnection() {return nbDeconnection;}
	public final String getReportTimeStamp() {
		File f=new File(workingDir,"report/welcome.html");
		if(f.exists()) return dateFormat.get().format(new Date(f.lastModified()));
		return null;
	}
	@Override
	public void received(String string) {
		final long startTime= System.currentTimeMillis();
		autoSaveLock.lock();
		try
		{
			// Each line is one record, "name[/path]\tmaxLine\tline,line,...", and blank lines are
			// skipped.
			String subs[] = string.split("\n");
			for(String s:subs)
			{
				if(s.length()>0)
				{
					String fields[]=s.split("\t");
					if(fields.length < 3)
					{
						printOut("Ignoring malformed record: "+fields.length+" fields.");
						continue;
					}
					int pos=0;
					String shortClassName=fields[pos++];
					String classPath = null;
					
					// "Foo/com.Bar" gives short name "Foo" and path "com.Bar". "Foo/Bar" gives
					// "Unknown.Bar". "Foo" or "Foo/" gives "Unknown.Unknown". A leading slash
					// (index 0) counts as no slash.
					int index = shortClassName.indexOf('/');
					if (index > 0) {
						classPath = shortClassName.substring(index + 1).trim();
						shortClassName = shortClassName.substring(0, index);
						if (classPath.length() == 0) {
							classPath = "Unknown.Unknown";
						} else if (classPath.indexOf('.') < 0) {
							classPath = "Unknown." + classPath;
						}
					} else {
						classPath = "Unknown.Unknown";
					}
					
					final String sMaxLine=fields[pos++];
					final String snTouchedLines=fields[pos++];
					final int maxLine;
					try {
						maxLine=Integer.parseInt(sMaxLine.trim());
					}
					catch (NumberFormatException e) {
						printOut("Ignoring record with invalid line count for "+shortClassName);
						continue;
					}
					if(maxLine < 0)
					{
						printOut("Ignoring record with invalid line count for "+shortClassName);
						continue;
					}
					String lines[]=snTouchedLines.split(",");
					SubroutineData fd=_data.getOrCreateClassData(classPath,shortClassName,maxLine);

					for(String line:lines)
					{
						if(line.length()>0)
						{
							final int lineNumber;
							try {
								lineNumber=Integer.parseInt(line.trim());
							}
							catch (NumberFormatException e) {
								continue;
							}
							lNbTouch+=fd.touch(lineNumber);
						}
					}
				}
			}
			
			// Marks new data even when every record was ignored, so the next snapshot will save.
			lLastData=System.currentTimeMillis();
			lNbHits++;
			sLastHit=dateFormat.get().format(new Date(lLastData));
		}
		finally
		{
			autoSaveLock.unlock();
		}
		long time = System.currentTimeMillis() - startTime;
		printOut("Received "+string.length()+" bytes. Processed in "+time+" ms.");
	}
	@Override
	public void connectionClosed() {
		nbDeconnection++;		
	}
	@Override
	public void connectionOpen() {
		nbConnection++;		
	}
}
