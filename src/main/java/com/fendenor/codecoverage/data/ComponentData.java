/*
 * Groups the subroutines of one component in a map keyed by subroutine name, and derives lookups,
 * copies and coverage totals from that map. Some accessors take the lock inherited from the
 * container base, while others, such as getOrCreateSubroutine, getSubroutines and getCoverage,
 * read the map without it. Equality, hashing, ordering and toString depend only on the name.
 */
package com.fendenor.codecoverage.data;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class ComponentData extends CoverageDataContainer implements Comparable<ComponentData>, Serializable, Cloneable {
	private static final long serialVersionUID = 3L;
	
	public final String name;
	/**
	 * addSubroutine keys entries by getBaseName(), while getOrCreateSubroutine and clone key them
	 * by the name argument and the name field.
	 */
	final Map<String, SubroutineData> subroutines = new HashMap<String,SubroutineData>();

	public ComponentData(String name) {
		this.name = name;		
	}
	
	/**
	 * Returns the entry already stored under name if there is one; an entry whose package differs
	 * from p is kept as it is and only a console line is printed.
	 */
	protected SubroutineData getOrCreateSubroutine(String p,String name) {
		SubroutineData sub = this.subroutines.get(name);
		if(sub == null) {
			sub = new SubroutineData(p, name);
			this.subroutines.put(name, sub);
        }
		else {
			if(!sub.getPackage().equals(p))
				System.out.println("Inconsistency found !");
		}
		return sub;
	}
	/**
	 * Sums getNonHits() over every subroutine, so an empty component gives 0.
	 */
	public long getNonHit() {
		long lRet = 0;
		for(SubroutineData sub : subroutines.values()) {
			lRet+= sub.getNonHits();
		}
		return lRet;
	}
	
	public void addSubroutine(SubroutineData sub)
	{
		lock.lock();
		this.subroutines.put(sub.getBaseName(), sub);
		lock.unlock();
	}
	
	public boolean contains(String subroutineName) {
		lock.lock();
		try {
			return this.subroutines.containsKey(subroutineName);
		}
		finally
		{
			lock.unlock();			
		}
	}
	
	@Override
	public int compareTo(ComponentData other) {
		return this.name.compareTo(other.name);
	}

	@Override
	public boolean equals(Object p_Object) {
		if (this == p_Object) {
			return true;
		}
		else if ((p_Object == null) || !(p_Object instanceof ComponentData)) {
			return false;
		}
		return ((ComponentData)p_Object).name.equals(this.name);
	}
	
	public SortedSet getClasses() {
		lock.lock();
		try {
			// Copies the values into a new TreeSet, so callers get a snapshot ordered by
			// SubroutineData's natural ordering.
			return new TreeSet<SubroutineData>(subroutines.values());
		}
		finally
		{
			lock.unlock();
		}
	}

	public String getName() {
		return name;
	}

	public String getSourceFileName() {
		// For example, a name of a.b.c gives a/b/c.
		return name.replace('.', '/');
	}
	
	public Collection<SubroutineData> getSubroutines() {
		// Returns a live view of the map values with no lock held.
		return subroutines.values();
	}
	public Collection<SubroutineData> getSortedSubroutines() {
		// Copying into a TreeMap yields the values in ascending key order, detached from later
		// changes.
		return new TreeMap<String,SubroutineData>(subroutines).values();
	}

	public int hashCode() {
		return name.hashCode();
	}

	public String toString() {
		return name;
	}
	
	/**
	 * Makes a deep copy by cloning each subroutine into the new component under its name field.
	 */
	public Object clone() {
		this.lock.lock();
		ComponentData p = new ComponentData(this.name);

		for(SubroutineData sub : this.subroutines.values()) {
			p.subroutines.put(sub.name, (SubroutineData) sub.clone());
		}
		
		this.lock.unlock();
		return p;
	}

	public SubroutineData getChild(String name) {
		return this.subroutines.get(name);
	}

	public CoverageData getCoverage() {
		CoverageData data = new CoverageData();
		
		data.nbRoutines = this.subroutines.size();

		for(SubroutineData sub : subroutines.values()){
			long lTouched = sub.touchedLines.size();
			data.nbLines += sub.nbLines;
			// Only subroutines with touched lines count as touched. For example, subroutines of 50
			// and 30 lines with 10 and 0 touched lines give 2 routines, 1 touched, 80 lines and 10
			// touched lines.
			if(lTouched > 0) {
				++data.nbRoutineTouched;				
				data.nbLinesTouched += lTouched;
			}
		}
		return data;
	}
}
