/* Stand-in for the com.ta.jweb web control toolkit, which no registry serves. */
package com.ta.jweb;

import java.io.InputStream;

/**
 * Answers the GET requests under its base: getResource gets the rest of the path, decoded; null is
 * a 404.
 */
public interface ResourceProvider {
	String getResourceBase();

	InputStream getResource(String url);
}
