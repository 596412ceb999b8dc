/*
 * Immutable pair of a subroutine name and a message. Equality and hashing use only the subroutine
 * name, so a set keeps at most one entry per subroutine, whatever the messages say.
 */
package com.fendenor.codecoverage.data;

import java.io.Serializable;

/**
 * Represents an inconsistency found in the data of a sub-routine.
 *
 */
public class Inconsitency implements  Cloneable, Serializable {
	private static final long	serialVersionUID	= 6906547311966057215L;
	
	private final String message;
	private final String subroutineName;

	public Inconsitency (String subroutineName,String message) {
		this.message = message;
		this.subroutineName=subroutineName;
	}
	
	public String getRoutine() {
		return this.subroutineName;
	}
	
	public String getMessage() {
		return this.message;
	}

	@Override
	public Object clone() {
		// Both fields are final Strings, so a new object holding the same references is a complete
		// copy.
		return new Inconsitency(subroutineName,message);
	}

	@Override
	public int hashCode() {
		return subroutineName.hashCode();
	}

	@Override
	public boolean equals(Object p_Object) {
		boolean bRet = false;
		if(p_Object instanceof Inconsitency) {
			Inconsitency inc = (Inconsitency)p_Object;
			bRet = inc.subroutineName.equals(this.subroutineName);
		}
		return bRet;
	}

}
