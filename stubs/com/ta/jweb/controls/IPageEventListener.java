/* Stand-in for the com.ta.jweb web control toolkit, which no registry serves. */
package com.ta.jweb.controls;

public interface IPageEventListener {
	/**
	 * The browser window's size.
	 */
	void resize(int width, int height);

	void queryStringChanged(String value);

	/**
	 * The browser session of the page has ended.
	 */
	void close();
}
