/* Stand-in for the com.ta.jweb web control toolkit, which no registry serves. */
package com.ta.jweb.controls;

public class Button extends Control {
	public Button(Object left, Object top, Object width, Object height) {
		super(left, top, width, height);
	}

	@Override
	void render(StringBuilder sb) {
		open(sb, "button").append(" onclick=\"ev('").append(id).append("','click','')\">").append(esc(getValue())).append("</button>");
	}
}
