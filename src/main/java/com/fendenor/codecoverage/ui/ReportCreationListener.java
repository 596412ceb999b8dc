package com.fendenor.codecoverage.ui;

/**
 *<pre>
 * Small Interface class for capturing the call from the
 *  report generator when completed.
 *</pre>
 *
**/

public interface ReportCreationListener {
	/**
	 * Called by the report generator once the report is written.
	 */
	public void reportCreated();
	/**
	 * Called instead of reportCreated when generation fails.
	 */
	public void error(final Exception ex);
}
