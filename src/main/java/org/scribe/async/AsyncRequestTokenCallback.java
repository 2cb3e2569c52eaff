package org.scribe.async;

import org.scribe.extractors.RequestTokenExtractor;
import org.scribe.model.Response;
import org.scribe.model.Token;

/**
 * A callback class that process asynchronously and when a request token is obtained.
 * 
 */
public abstract class AsyncRequestTokenCallback implements AsyncCallback {

	private RequestTokenExtractor requestTokenExtractor;

	public void setRequestTokenExtractor(RequestTokenExtractor requestTokenExtractor) {
		this.requestTokenExtractor = requestTokenExtractor;
	}

	/**
	 * Extract a request token from Request Response.
	 */
	public void execute(Response response, Exception exception) {
		Token token = null;
		try {
			if (exception == null) {
				token = this.requestTokenExtractor.extract(response.getBody());
			}
		} catch (Exception e) {
			exception = e;
		}
		this.execute(token, response, exception);
	}

	/**
	 * Execute task asynchronous.
	 * 
	 * @param token
	 * @param response
	 * @param exception
	 */
	protected abstract void execute(Token token, Response response, Exception exception);

}
