package com.fendenor.codecoverage.ui;

/**
 *<pre>
 * Wizard listener. Any wizard will come back to the client
 *   through these events.
 *</pre>
 *
**/

public interface WizardListener {
	/**
	 * Fired when Finish is pressed, with the buttons disabled during the call.
	 */
	public void WizardFinish();
	/**
	 * Fired when Cancel is pressed.
	 */
	public void WizardCancel();
}
