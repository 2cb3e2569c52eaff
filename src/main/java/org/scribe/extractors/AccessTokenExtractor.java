package org.scribe.extractors;

import org.scribe.model.Token;

/**
 * Reads an access token from the body of a response.
 *
 */
public interface AccessTokenExtractor {

	/**
	 * Extract an access token from the body of a response.
	 *
	 * @param response body of the response
	 * @return Token
	 */
	public Token extract(String response);
}
