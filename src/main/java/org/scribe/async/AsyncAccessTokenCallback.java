/*
 * Turns a raw HTTP result into an access token by parsing the body with the injected extractor,
 * then passes the token, response and error to the subclass's execute.
 */
package org.scribe.async;

import org.scribe.extractors.AccessTokenExtractor;
import org.scribe.model.Response;
import org.scribe.model.Token;

public abstract class AsyncAccessTokenCallback implements AsyncCallback {

	private AccessTokenExtractor accessTokenExtractor;

	public void setAccessTokenExtractor(AccessTokenExtractor accessTokenExtractor) {
		this.accessTokenExtractor = accessTokenExtractor;
	}

	/**
	 * Extract an AccessToken from Request Response.
	 */
	public void execute(Response response, Exception exception) {
		Token token = null;
		try {
			// Runs only when there is no earlier error; any throw, even from an extractor that was
			// never set, leaves the token null and becomes the exception passed on.
			if (exception == null) {
				token = this.accessTokenExtractor.extract(response.getBody());
			}
		} catch (Exception e) {
			exception = e;
		}
		this.execute(token, response, exception);
	}

	protected abstract void execute(Token token, Response response, Exception exception);
}
