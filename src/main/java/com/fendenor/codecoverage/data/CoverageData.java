/*
 * Mutable holder for routine and line counts, both total and touched.
 */
package com.fendenor.codecoverage.data;

public class CoverageData {
	
	public CoverageData() {
	}
	
	public long nbRoutines = 0;
	public long nbRoutineTouched = 0;
	public long nbLines = 0;
	public long nbLinesTouched = 0;
}
