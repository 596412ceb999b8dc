package com.fendenor.codecoverage.data;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

public class SubroutineList implements Serializable, Cloneable {

	private final HashMap<String, SubroutineData> _map = new HashMap<String, SubroutineData>();

	private static final long serialVersionUID = -8108350481583423734L;

	/**
	 * 
	 * @param name
	 * @param data
	 * @return the number of impacted lines
	 */
	public long add(String name, SubroutineData data){
		if(_map.containsKey(name)){
			// Returns new minus old line count when replacing, and the new count when adding.
			long nb = data.nbLines - _map.get(name).nbLines;
			_map.put(name, data);
			return nb;
		}
		else{
			_map.put(name, data);
			return data.nbLines;
		}
	}

	public SubroutineData get(String key) {
		return _map.get(key);
	}

	public Set<String> keySet(){
		return _map.keySet();
	}

	public Collection<SubroutineData> values(){
		return _map.values();
	}

	public int size() {
		return _map.size();
	}

	public void clear() {
		_map.clear();
	}

	public Object clone(){
		SubroutineList o = new SubroutineList();
		for(SubroutineData data : _map.values()){
			// Re-keys each entry by data.name, which may differ from the key it was added under.
			o._map.put(data.name, (SubroutineData) data.clone());
		}
		return o;
	}

}
