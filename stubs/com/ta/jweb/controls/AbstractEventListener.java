/* Stand-in for the com.ta.jweb web control toolkit, which no registry serves. */
package com.ta.jweb.controls;

public abstract class AbstractEventListener implements IEventListener {
}
