/* Stand-in for the com.ta.jweb web control toolkit, which no registry serves. */
package com.ta.jweb.controls;

/**
 * Shows its value as HTML; a click is a CLICK event.
 */
public class Label extends Control {
	public Label(Object left, Object top, Object width, Object height) {
		super(left, top, width, height);
	}
}
