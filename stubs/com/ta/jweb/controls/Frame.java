/* Stand-in for the com.ta.jweb web control toolkit, which no registry serves. */
package com.ta.jweb.controls;

/**
 * A bordered box.
 */
public class Frame extends Control {
	public Frame(Object left, Object top, Object width, Object height) {
		super(left, top, width, height);
		setInitialStyle("border", "1px solid #999");
	}
}
