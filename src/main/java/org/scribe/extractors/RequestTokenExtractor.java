package org.scribe.extractors;

import org.scribe.model.Token;

/**
 * Reads a request token from the body of a response.
 *
 */
public interface RequestTokenExtractor {

	/**
	 * Extract a request token from the body of a response.
	 *
	 * @param response body of the response
	 * @return Token
	 */
	public Token extract(String response);
}
