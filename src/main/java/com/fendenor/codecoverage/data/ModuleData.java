/*
 * Groups the components of one module in a map keyed by component name and sums their coverage.
 * getOrCreateComponent files a null or empty name under "Unknown". getChild takes the inherited
 * lock, while the other accessors read or hand out the map directly. Equality, hashing and
 * ordering use only the name.
 */
package com.fendenor.codecoverage.data;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class ModuleData extends CoverageDataContainer implements Comparable<ModuleData>,  Cloneable {
	private static final long	serialVersionUID	= -3801542274134818651L;

	public final String name;

	final Map<String,ComponentData> components = new HashMap<String,ComponentData>(); 

	public ModuleData(String name){
		this.name = name;		
	}
	
	public String getName() {
		return this.name;
	}
	
	/**
	 * Adds each component's totals field by field; a module with no components gives all zeros.
	 */
	public CoverageData getCoverage() {
		CoverageData data = new CoverageData();
		
		for(ComponentData component : this.components.values()) {
			CoverageData tmp = component.getCoverage();
			data.nbRoutines += tmp.nbRoutines;
			data.nbRoutineTouched += tmp.nbRoutineTouched;
			data.nbLines += tmp.nbLines;
			data.nbLinesTouched += tmp.nbLinesTouched;
		}
				
		return data;
	}
	
	protected ComponentData getOrCreateComponent(String componentName) {
		
		// All nameless components share the single "Unknown" entry.
		if( componentName == null || componentName.length() == 0)
			componentName = "Unknown";
		
		ComponentData comp = components.get(componentName);
		if(comp == null) {
			comp = new ComponentData(componentName);
			this.components.put(componentName, comp);
		}
		return comp;
	}

	
	public void addComponent(ComponentData component) {
		// Replaces any component already stored under the same name.
		components.put(component.getName(), component);
	}

	public ComponentData getChild(String p) {
		this.lock.lock();
		try {
			return this.components.get(p);
		}
		finally
		{
			this.lock.unlock();
		}
	}
	
	public Collection<ComponentData> getComponentsValues() {
		return this.components.values();
	}

	public Map<String,ComponentData> getComponents() {
		// Hands out the live map itself, so a caller's changes go straight into this module.
		return this.components;
	}
	public Collection<ComponentData> getSortedComponents() {
		return new TreeMap<String,ComponentData>(this.components).values();
	}

	/**
	 * Returns component values, the same collection as getComponentsValues.
	 */
	public Collection<ComponentData> getModules() {
		return this.components.values();
	}
	
	@Override	public int hashCode() {
		return this.name.hashCode();
	}	

	@Override
	public int compareTo(ModuleData other) {
		return this.name.compareTo(other.name);
	}
	
	@Override
	public boolean equals(Object p_Object) {
		if (this == p_Object) {
			return true;
		}
		else if ((p_Object == null) || !(p_Object instanceof ModuleData)) {
			return false;
		}
		return ((ModuleData)p_Object).name.equals(this.name);
	}

	@Override
	public Object clone() {
		
		// Makes a deep copy: each component is cloned and stored under its name field.
		ModuleData p = new ModuleData(this.name);

		for(ComponentData co : this.components.values()) {
			p.components.put(co.name, (ComponentData)co.clone());
		}
		
		return p;
	}


}
