/* Stand-in for the com.ta.jweb web control toolkit, which no registry serves. */
package com.ta.jweb.controls;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Container extends Control {
	private final List<Control> controls = new CopyOnWriteArrayList<Control>();

	public Container(Object left, Object top, Object width, Object height) {
		super(left, top, width, height);
	}

	public <T extends Control> T addItem(T item) {
		item.parent = this;
		controls.add(item);
		changed();
		return item;
	}

	/**
	 * The live list of the items.
	 */
	public List<Control> getControls() {
		return controls;
	}

	@Override
	Control find(String id) {
		if (this.id.equals(id))
			return this;
		for (Control c : controls) {
			Control found = c.find(id);
			if (found != null)
				return found;
		}
		return null;
	}

	@Override
	void changes(long since, StringBuilder sb) {
		if (version > since)
			render(sb);
		else
			for (Control c : controls)
				c.changes(since, sb);
	}

	@Override
	void render(StringBuilder sb) {
		open(sb, "div").append('>');
		for (Control c : controls)
			c.render(sb);
		sb.append("</div>");
	}
}
