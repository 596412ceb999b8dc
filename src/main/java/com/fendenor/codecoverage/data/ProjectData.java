/*
 * Holds a whole project's coverage as a module → component → subroutine tree, alongside a flat
 * SubroutineList keyed by routine name, a running line total and a set of inconsistencies.
 * Subroutines enter in two ways: from coverage input through getOrCreateClassData, or by
 * introspecting generated classes in jars through introspectClassesAll, which loads them with a
 * static URLClassLoader and calls their static getters. Both paths can call handleInconsistency,
 * which records a conflict once per subroutine and switches the receiver instance to WARNING.
 * clear, load, merge, clone, save and the CSV export all work on this same tree, list and total.
 */
package com.fendenor.codecoverage.data;

import com.fendenor.codecoverage.CoverageReceiver;
import com.fendenor.codecoverage.ReceiverInstance;
import com.fendenor.codecoverage.ui.MessageListener;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ProjectData extends CoverageDataContainer implements Cloneable {
	private static final long	serialVersionUID	= 1L;

	public long total = 0;
	/**
	 * Static, so every ProjectData shares one loader; introspectClassesAll creates it, reset
	 * closes it, and getRuntimeClass uses it as it is.
	 */
	private static URLClassLoader classLoader = null;

	/* 
	 * Modules->Components -> Subroutines path
	 * */
	public Map<String,ModuleData> modules = new HashMap<String,ModuleData>();
	
	/* 
	 * For quick access to subroutines.
	 * */
	public SubroutineList subroutines = new SubroutineList();
	
	/**
	 * Not serialized; clear and handleInconsistency report state through it, and createFlatFile
	 * takes its working directory from it.
	 */
	private final transient ReceiverInstance _receiverInstance;
	
	/**
	 * Grows as subroutines are registered; load adds to it rather than replacing it.
	 */
	private long lTotalLine = 0;
	
	/**
	 * Since Inconsitency equality uses only the routine name, this set keeps the first message
	 * recorded for each subroutine.
	 */
	private HashSet<Inconsitency> inconsistencies = new HashSet<Inconsitency>();
	
	public ProjectData(ReceiverInstance p_receiverInstance) {
		super();
		_receiverInstance = p_receiverInstance;
	}

	/**
	 * Empties the tree, list, totals and inconsistencies, then sets the state to OK if the
	 * receiver is running and to STOPPED otherwise, which also clears any earlier WARNING.
	 */
	public void clear() {
		this.modules.clear();
		this.subroutines.clear();
		total = 0;
		lTotalLine = 0;
		inconsistencies.clear();
		if(this._receiverInstance.isRunning()) {
			this._receiverInstance.setState(ReceiverInstance.State.OK);
		}
		else {
			this._receiverInstance.setState(ReceiverInstance.State.STOPPED);
		}
	}
	
	
	public HashSet<Inconsitency> getInconsistencies() {
		return inconsistencies;
	}

	public final long getTotalLine() {
		return lTotalLine;
	}

	/**
	 * Tries the converted name of <base>.cl under the fixed package prefix, then a second suffix
	 * before .cl, and returns null if neither loads. classLoader must already have been created by
	 * introspectClassesAll.
	 */
	private Class<?> getRuntimeClass(SubroutineData sub) {
		String prefix = "com.fendenor.t24";
		String classNameStr = convertName(sub.getBaseName() + ".cl");
		Class<?> cl = null;
		try {
			cl = classLoader.loadClass(prefix + "." + classNameStr);
		}
		catch(ClassNotFoundException e) {
			classNameStr = convertName(sub.getBaseName() + ".JBASE.cl");
			
			try {
				cl = classLoader.loadClass(prefix + "." + classNameStr);
			}
			catch(ClassNotFoundException e2) {
				
			}
		}
		
		return cl;
	}

	/**
	 * Converts a routine file name into the name of its generated class,
	 * escaping the characters not allowed in a class name.
	 */
	public static String convertName(String classNameStr) {
		// A .cl name containing lower-case letters gets its count of those letters inserted before
		// the extension. For example, Ab_c.cl has 2 lower-case letters: cutting the last two
		// characters leaves Ab_c., which becomes Ab_c.2.cl.
		if(classNameStr.endsWith(".cl")) {
			String toStudy = classNameStr.substring(0, classNameStr.length() - ".cl".length());
			if(!toStudy.equals(toStudy.toUpperCase())) {
				int nbLower = 0;
				
				for(int i = 0; i < toStudy.length();i+=1) {
					if(Character.isLowerCase(toStudy.charAt(i)))
						++nbLower;
				
				}
				classNameStr = classNameStr.substring(0,classNameStr.length() - 2) + nbLower + ".cl";
			}
		}
		
		// Underscores are doubled first, so the underscores produced by the later replacements are
		// not doubled again. Continuing the example, Ab_c.2.cl becomes Ab__c.2.cl and then
		// Ab__c_2_cl.
		classNameStr = classNameStr.replace("_", "__");
		classNameStr = classNameStr.replace(".", "_");
		classNameStr = classNameStr.replace(" ", "___");
		classNameStr = classNameStr.replace("%", "_p_");
		classNameStr = classNameStr.replace("$", "_d_");
		classNameStr = classNameStr.replace(" ", "_s_");
		classNameStr = classNameStr.replace("(", "_l_");
		classNameStr = classNameStr.replace(")", "_r_");
		return classNameStr;
	}

	/**
	 * Adds each module's totals field by field; with no modules all counts are zero.
	 */
	public CoverageData getCoverage() {
		CoverageData data = new CoverageData();
		
		for(ModuleData module : this.modules.values()) {
			CoverageData tmp = module.getCoverage();
			data.nbRoutines += tmp.nbRoutines;
			data.nbRoutineTouched += tmp.nbRoutineTouched;
			data.nbLines += tmp.nbLines;
			data.nbLinesTouched += tmp.nbLinesTouched;
		}
				
		return data;
	}

	/**
	 * Returns the data of the subroutine registered under the given name, or null.
	 */
	public SubroutineData getClassData(String name) {
		lock.lock();
		try {
			return this.subroutines.get(name);
		}
		finally
		{
			lock.unlock();
		}
	}
	
	/**
	 * Looks the subroutine up by base name only. The package splits at its first dot: A.B gives
	 * module A and component A.B. A dotless X becomes package Unknown.X, with module Unknown and
	 * component Unknown.X. A null or empty package becomes Unknown.Unknown, while module and
	 * component both stay Unknown.
	 */
	public SubroutineData getOrCreateClassData(String packageName, String baseName,int lines) {
		SubroutineData sub = this.subroutines.get(baseName);
		String name = "Unknown";
		String pac = "Unknown";
		if(packageName != null && packageName.length()>0 ) {
			int nIndex = packageName.indexOf('.');
			if(nIndex > 0) {
				name = packageName.substring(0,nIndex);
				pac = packageName;
			}
			else {
				packageName = "Unknown." + packageName;
				pac = packageName; 
			}
		}
		else {
			packageName ="Unknown.Unknown";
		}

		// A new subroutine goes into both the tree and the flat list, and whatever subroutines.add
		// returns is added to the line total.
		if(sub == null) {
			sub = new SubroutineData(packageName, baseName);
			sub.setNbLines(lines);

			/* A new one created, have to put precise location for it .... */
			createTree(name,pac,sub);
			lTotalLine += subroutines.add(baseName, sub);
		}
		else {
			// An existing entry is kept; only a mismatch in line count or package is recorded.
			handleInconsistency(sub,lines,packageName,false);
		}
		return sub;
	}


	/**
	 * The line count is checked first: a stored count above 0 that differs from lines produces the
	 * message, and the package is then not compared. A stored count of 0 or less never conflicts.
	 * isRuntime only changes the wording.
	 */
	private void handleInconsistency(SubroutineData sub, int lines, String packageName, boolean isRuntime) {
		String message = null;
		if(sub.nbLines > 0 && sub.nbLines != lines) {
			if(isRuntime) {
				message = "Inconsistency in line number. Runtime : " + sub.nbLines + ", Precompile : " + lines ;
			}
			else {
				message = "Inconsistency in line number. Sometimes :  " + sub.nbLines + ", at others, : " + lines ;
			}
		}
		else if (!packageName.equals(sub.getPackage()) ) {
			if(isRuntime) {
				message = "Inconsistency in package name. Runtime : " + sub.getPackage() + ", Precompile : " + packageName ;					
			}
			else {
				message = "Inconsistency in package name. Sometimes :  " + sub.getPackage() + ", at others, : " + packageName ;												
			}
		}
		
		if(message != null) {
			Inconsitency inc = new Inconsitency(sub.getName(),message);
			// A subroutine already in the set is neither logged nor stored again, and the state is
			// not touched.
			if(!inconsistencies.contains(inc)) {
				CoverageReceiver.INSTANCE.logger.log(sub.getName() + " : " + message);
				inconsistencies.add(inc);
				this._receiverInstance.setState(ReceiverInstance.State.WARNING);
			}
		}
		
	}

	public int getNumberOfSourceFiles() {
		return this.subroutines.size();
	}

	/**
	 * Closes and drops the shared loader; if close fails, the stack trace is printed and the
	 * loader is still set to null.
	 */
	public void reset() {
		try {
			if(classLoader != null)
				classLoader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		classLoader = null;
	}

	/**
	 * For each subroutine of the other project, finds or creates the matching entry here by
	 * package, name and line count, which can record an inconsistency. It then touches each
	 * incoming touched line on that entry, so hits from both projects add up.
	 */
	public void merge(ProjectData coverage) {
		for(SubroutineData sub : coverage.subroutines.values()) {
			SubroutineData currentSub = getOrCreateClassData(sub.getPackage(),sub.name,sub.nbLines);
			
			if(currentSub.nbLines != sub.nbLines) {
				System.out.println("Conflicting subroutine : " + sub.name + " Current one : " + currentSub.nbLines + " lines, Incoming one : " + sub.nbLines + " lines.");
				System.out.println("Merge stopped.");
			}

			for(Integer num : sub.getTouchedLines())
				currentSub.touch(num.intValue());
		}
	}

	private ModuleData getOrCreateModule(String moduleName) {
		ModuleData mod = this.modules.get(moduleName);
		if(mod == null) {
			mod = new ModuleData(moduleName);
			this.modules.put(moduleName, mod);
		}
		
		return mod;
	}

	/**
	 * With a null module name, it searches existing modules for the component and falls back to
	 * module Unknown; getOrCreateClassData always passes a non-null name. The subroutine, if
	 * given, is added to the component under its base name.
	 */
	private void createTree(String name,String componentName,SubroutineData sub) {
		ComponentData comp = null;
		ModuleData mod = null;
		if(name == null) {
			
			for(ModuleData modTmp: this.modules.values()) {
				comp = modTmp.getChild(componentName);
				if(comp!=null) {
					mod = modTmp;
					break;
				}
			}
			
			if(mod == null) {
				mod = getOrCreateModule("Unknown");
			}
			
			if(comp == null) {
				comp = mod.getOrCreateComponent(componentName);
			}
		}
		else {
			mod = getOrCreateModule(name);
			comp = mod.getOrCreateComponent(componentName);
		}

		if(sub!= null) {
			comp.addSubroutine(sub);
		}
	}
	
	/**
	 * Collects as URLs the directory, each subdirectory and each .jar beneath it; a plain file
	 * yields only its own URL.
	 */
	private URL[] getPrecompileURLs(File dir) {
		
		ArrayList<URL> lListRet = new ArrayList<URL>();
		getPrecompileURLs(dir, lListRet);
		
		return lListRet.toArray(new URL[0]);
	}

	private void  getPrecompileURLs(File dir,final ArrayList<URL> urls) {
		if(dir.isDirectory()) {
			try {
				urls.add(dir.toURI().toURL());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			 // listFiles serves only to walk the tree: the filter adds URLs as a side effect, and
			 // the array it returns is discarded.
			 dir.listFiles(new FilenameFilter() {

				@Override
				public boolean accept(File parent, String name) {
					boolean bRet = false;
					File current = new File(parent,name);
					if(current.isDirectory()) {
						getPrecompileURLs(current, urls);
						bRet = false;
					}
					else if(name.endsWith(".jar")) {
						try {
							urls.add(current.toURI().toURL());
						} catch (MalformedURLException e) {
							e.printStackTrace();
						}

						bRet = true;						
					}				
					return bRet;
				}

			});
		}
		else {
			 try {
				urls.add(dir.toURI().toURL());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
	}

	
	/**
	 * Works in two passes. First, it lists the jars directly in dir and keeps class entries under
	 * the fixed package prefix, excluding component_ classes, the api subpackage and three
	 * metadata kinds. Then it loads each kept class, and three static getters supply its line
	 * count, routine name and package, which place the subroutine in the tree and the list. Jars
	 * in subdirectories are not scanned for names but are still on the loader's path.
	 */
	public void introspectClassesAll(final MessageListener listener,File dir) {
		List<String> classes = new ArrayList<String>();

		CoverageReceiver.INSTANCE.logger.log("Loading precompile informations in context.");
	
		if(!dir.isDirectory()) {
			CoverageReceiver.INSTANCE.logger.log(dir.getAbsolutePath() + " is not a directory.");
			return;
		}

		CoverageReceiver.INSTANCE.logger.log("Getting list of jars ...");
		FilenameFilter filter = new FilenameFilter() {

			@Override
			public boolean accept(File dir,String name) {
				if(name.endsWith(".jar"))
					return true;
				else
					return false;
			}
		};

		// listFiles returns null if dir cannot be read; an empty folder gives an empty array and
		// goes on.
		File[] jarFiles = dir.listFiles(filter);
		if(jarFiles == null) {
			CoverageReceiver.INSTANCE.logger.log("No jars found.");
			return;
		}
		
		CoverageReceiver.INSTANCE.logger.log("Found " + jarFiles.length + " jars. Introspecing ....");
		
		
		int nbJar = 0;
		for (File file : jarFiles) {
			if (!file.getName().endsWith(".jar")) {
				continue;
			}
			Path jarFile = file.toPath();

			nbJar++;

			CoverageReceiver.INSTANCE.logger.log(nbJar + ") "	+ jarFile.toAbsolutePath());

			JarFile jfile;
			try {
				jfile = new JarFile(file);

				for (Enumeration<JarEntry> entries = jfile.entries(); entries.hasMoreElements();) {
					JarEntry entry = entries.nextElement();

					if (entry.isDirectory())
						continue;

					String name = entry.getName();
					// Only the part after the last slash or backslash is tested for the .class
					// suffix.
					int lastSlash = name.replace('\\', '/').lastIndexOf('/');
					String shortName = name.replace('\\', '/');

					if (lastSlash >= 0)
						shortName = shortName.substring(lastSlash + 1);

					if (shortName.endsWith(".class")) {

						// For example, a/b/C.class becomes a.b.C.class, and the suffix is cut off
						// when the name is stored.
						String className = name.replace("/", ".");

						if(className.contains("com.fendenor.t24.component_"))
							continue;

						if(!className.startsWith("com.fendenor.t24."))
							continue;
						
						if(className.startsWith("com.fendenor.t24.api."))
							continue;

						if((className.contains("_getMetaData_") || className.contains("_getCustomizedTypeStructure_") || className.contains("_getCustomizedTypeSchema_")) ) {
							CoverageReceiver.INSTANCE.logger.log("**** Skipping Enterprise classes ... " + className);
							continue;
						}
						classes.add(className.substring(0, className.length() - ".class".length()));
					}
				}
				jfile.close();
			}
			catch(Exception e) {
				e.printStackTrace();
				listener.Message("Failed to read " + file.getAbsolutePath() + " due to " + e.getMessage());
			}
		}
		
		// The loader is made once per folder and kept until reset() or another folder.
		URL[] urls = getPrecompileURLs(dir);
		// Arrays.equals compares the URLs in order, so the same jars listed in a different order
		// also rebuild the loader.
		if(classLoader == null || !Arrays.equals(classLoader.getURLs(), urls)) {
			reset();
			classLoader = new URLClassLoader(urls, ProjectData.class.getClassLoader());
		}

		int nbClass = 0;
		int sizeClass = classes.size();
		
		CoverageReceiver.INSTANCE.logger.log("Found " + sizeClass + " classes. Introspecting ...");


		
		String componentName = null;
		for(String className : classes) {

			++nbClass;
			// Every 1000th class reports an integer percentage; for example, class 3000 of 12000
			// gives 3000*100/12000 = 25%.
			if(nbClass % 1000 == 0) {
				listener.Message((nbClass * 100 /sizeClass) + "% done."); 
				// Recreate the class loader regularly so the already introspected classes can be freed
				reset();
				classLoader = new URLClassLoader(urls, ProjectData.class.getClassLoader());
				System.gc();
			}
			
			Class<?> cl = null;
			try {

				cl = classLoader.loadClass(className);
				Method nbLines = null;
				try {
					// A missing getter is reported and left null, and defaults apply instead: 0
					// lines, an empty name and package Unknown.Unknown.
					nbLines = cl.getMethod("getNbLinesStatic");
				}catch(Exception e) {
					listener.Message("Failed to get getNbLinesStatic in " + className); 
				}
				Method routineName = null;
				try {
					routineName = cl.getMethod("getBASICNameStatic");
				}catch(Exception e) {
					listener.Message("Failed to get getBASICNameStatic in " + className); 
				}
				Method getPackage = null;
				try {
					getPackage = cl.getMethod("getPackageBasicStatic");
				}
				catch(Exception e) {
					listener.Message("Failed to get getPackageBasicStatic in " + className); 
				}

				int noOfLines=0;
				String basicName="";
				String packageName ="Unknown.Unknown";
				if(nbLines!= null)
					noOfLines = (int) nbLines.invoke(null);
				if(routineName!= null)
					basicName = (String) routineName.invoke(null);

				// A class without a routine name is skipped, even if its other getters worked.
				if(basicName == null || basicName.length() == 0) {
					continue;
				}
				else {
					if(getPackage != null) {
						packageName = (String) getPackage.invoke(null);

						if(packageName == null || packageName.length() == 0) {
							packageName = "Unknown.Unknown";
						}
					}
					
					// Splits like getOrCreateClassData, except that the default Unknown.Unknown
					// gives module Unknown and component Unknown.Unknown.
					String moduleName = "Unknown";
					int nIndex = packageName.indexOf('.');
					if(nIndex>0) {
						moduleName = packageName.substring(0, nIndex);
						componentName = packageName;
					}
					else {
						packageName = "Unknown." + packageName;
						componentName = packageName; 
					}

					ModuleData module = getOrCreateModule(moduleName);
					ComponentData component = module.getOrCreateComponent(componentName);
					SubroutineData sub = component.getOrCreateSubroutine(packageName, basicName);

					// The flat list is updated even for an entry that already exists, and the line
					// total grows by what setNbLines returns.
					subroutines.add(basicName, sub);

					// Runs before setNbLines, so the comparison sees the count stored up to now.
					handleInconsistency(sub,noOfLines,packageName,true);
					lTotalLine += sub.setNbLines(noOfLines);
				}

			} catch(LinkageError e) {
				// LinkageError is an Error, not an Exception, so it needs its own catch; the class
				// is reported and the loop moves on.
				listener.Message("Failed to get classes information for " + className + " due to " + e.getMessage());

			} catch (Exception e) {
				listener.Message("Failed to get classes information for " + className + " due to " + e.getMessage());
			}
		}

		listener.Message("100% done. Completed."); 
	}

	public Collection<ModuleData> getSortedModules() {
		// Sorted by module name; the values come from a fresh TreeMap.
		return new TreeMap<String,ModuleData>(this.modules).values(); 
	}

	/**
	 * Writes the coverage of every subroutine to a flat CSV file in the working directory.
	 */
	public void createFlatFile() {
        // Overwrites AllData.csv in the receiver's working directory with one row per subroutine,
        // in map order; any IOException is only printed.
        File file = new File(this._receiverInstance.getWorkingDir(), "AllData.csv");
		try {
			BufferedWriter out = new BufferedWriter(new FileWriter(file));
			out.write("Product,Module_Component,Subroutine,NbLines,NbTouchedLines");
			out.newLine();
			for(ModuleData mod : this.modules.values()) {
				for(ComponentData comp : mod.getComponentsValues()) {
					for(SubroutineData sub : comp.getSubroutines()) {
						out.write(mod.name + "," + comp.name + "," + sub.name + "," + sub.nbLines + "," + sub.touchedLines.size());
						out.newLine();
					}
				}
			}
			
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}		
		
	}

	public void save(File p_Path) {
		CoverageDataFileHandler.saveCoverageData(this,p_Path);
	}

	/**
	 * Succeeds only for a readable regular file whose loaded data is not null. It then takes over
	 * the loaded tree, list and inconsistencies, and adds their line counts to the current total.
	 */
	public boolean load(File p_Path) {
		boolean bRet = false;
		if(p_Path.isFile() && p_Path.canRead()) {
			ProjectData data = CoverageDataFileHandler.loadCoverageData(p_Path);
			
			if(data == null)
				return false;
			
			this.modules = data.modules;
			subroutines = data.subroutines;
			for(SubroutineData sub : subroutines.values()) {
				lTotalLine += sub.nbLines;
			}
			inconsistencies = data.inconsistencies;
			bRet = true;
		}
		return bRet;
	}

	@Override
	public Object clone() {
		// The copy shares the receiver instance. Modules, the list and inconsistencies are cloned,
		// and total and the line total are copied.
		ProjectData p = new ProjectData(this._receiverInstance);
		p.total = this.total;

		for(ModuleData mod : this.modules.values()) {
			p.modules.put(mod.getName(),  (ModuleData) mod.clone());
		}

		p.subroutines = (SubroutineList) this.subroutines.clone();

		p.lTotalLine = this.lTotalLine;

		
		
		for(Inconsitency inc : this.inconsistencies) {
			p.inconsistencies.add((Inconsitency) inc.clone());
		}
		
		return p;
	}



}
