/* Stand-in for the com.ta.jweb web control toolkit, which no registry serves. */
package com.ta.jweb.controls;

public interface IEventListener {
	enum EventType {
		CLICK, VALUECHANGED
	}

	void Event(Control control, EventType type, String value);
}
