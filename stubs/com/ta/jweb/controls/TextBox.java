/* Stand-in for the com.ta.jweb web control toolkit, which no registry serves. */
package com.ta.jweb.controls;

/**
 * Each change of the text is a VALUECHANGED event with the new text, which getValue then returns.
 */
public class TextBox extends Control {
	public TextBox(Object left, Object top, Object width, Object height) {
		super(left, top, width, height);
	}

	@Override
	void handle(String type, String value) {
		if ("change".equals(type)) {
			this.value = value;
			fire(IEventListener.EventType.VALUECHANGED, value);
		}
	}

	@Override
	void render(StringBuilder sb) {
		open(sb, "input").append(" value=\"").append(esc(getValue())).append("\" oninput=\"ev('").append(id).append("','change',this.value)\">");
	}
}
