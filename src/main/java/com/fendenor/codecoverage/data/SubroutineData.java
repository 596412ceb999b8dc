/*
 * Holds coverage for one subroutine: a total line count and the set of line numbers hit, from
 * which counts, misses and a rate are derived. Instances order, compare and hash by name alone, so
 * two entries with equal names but different packages are equal. The source file name is either
 * set explicitly or derived from the name, in both cases under the inherited lock.
 */
package com.fendenor.codecoverage.data;

import java.io.Serializable;
import java.util.HashSet;

public class SubroutineData extends CoverageDataContainer implements
		Comparable<SubroutineData>, Serializable, Cloneable {

	private static final long serialVersionUID = 4L;
	public final  String 		name;
	private final String 		JBCPackage;
	/**
	 * Each distinct line number counts once, and the set's size is the touched count.
	 */
	final HashSet<Integer> touchedLines = new HashSet<Integer>();
	int nbLines = 0;

	private String				sourceFileName = null;

	public SubroutineData(String JBCPackage, String name) {

		if(name.endsWith(".JBASE")){
			// For example "PAY.JBASE" becomes "PAY"; the suffix is stripped only at the end of the
			// name.
			name = name.substring(0, name.length()-".JBASE".length());	// remove ".JBASE" at end of name
		}

		this.name = name;
		this.JBCPackage = JBCPackage;
	}

	/**
	 * Returns this program's package
	 * 
	 * @return
	 */
	public String getPackage() {
		return JBCPackage;
	}

	
	public CoverageData getCoverage() {
		CoverageData r = new CoverageData();
		r.nbLines = nbLines;
		r.nbLinesTouched = touchedLines.size();
		return r;
	}

	
	protected long getNonHits() {
		return nbLines - touchedLines.size();
	}

	
	protected int setNbLines(int l) {
		// Returns the change in line count, e.g. going from 10 to 15 lines returns 5, and going
		// down returns a negative value.
		int n =  l-nbLines;
		nbLines = l;
		return n;
	}

	public int compareTo(SubroutineData other) {
		
		return name.compareTo(other.name);
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj) return true; 		
		if(obj instanceof SubroutineData)
			return ((SubroutineData)obj).getBaseName().equals(getBaseName());
		else 
			return false;
	}

	public String getBaseName() {
		return name;
	}

	public double getLineCoverageRate(String packageName) {
		// With nbLines still 0 this gives 0.
		return this.nbLines == 0 ? 0 : (double)this.touchedLines.size() / (double)this.nbLines;
	}

	public String getName() {
		return name;
	}
	
	public String getSourceFileName(){
		lock.lock();
		try{
			if(sourceFileName != null)
				return sourceFileName;

			// strip anything from the first '$' on, unless it starts the name
			String n = getBaseName();
			int i = n.indexOf('$');
			if(i != -1 && i != 0)
				n = n.substring(0, i);

			return n;
		} finally{
			lock.unlock();
		}
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	public void setSourceFileName(String sourceFileName){
		lock.lock();
		try{
			this.sourceFileName = sourceFileName;
		} finally{
			lock.unlock();
		}
	}

	public int touch(int line) {
		// Returns 1 only for a newly hit line, so callers can sum the results to count new hits.
		if(isTouched(line)){
			return 0;
		} else{
			synchronized(touchedLines) {
				touchedLines.add(line);
			}
			return 1;
		}
	}

	public boolean isTouched(int line) {
		return touchedLines.contains(line);
	}

	public HashSet<Integer> getTouchedLines() {
		return touchedLines;
	}

	public Object clone(){
		SubroutineData o = new SubroutineData(JBCPackage, name);
		o.nbLines = nbLines;
		o.sourceFileName = sourceFileName;

		// The clone gets its own set, so later touches on either object do not affect the other.
		for(int i :  touchedLines){
			o.touchedLines.add(i);
		}
		return o;
	}
	

}
