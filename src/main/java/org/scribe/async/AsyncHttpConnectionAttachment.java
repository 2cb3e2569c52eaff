/*
 * Carries a prepared request and its callback through the reactor's connect call, so the session
 * handlers can later find both.
 */
package org.scribe.async;

import org.apache.http.HttpRequest;

public class AsyncHttpConnectionAttachment {

	private final HttpRequest request;
	private final AsyncCallback callback;

	public AsyncHttpConnectionAttachment(HttpRequest request, AsyncCallback callback) {
		this.request = request;
		this.callback = callback;
	}

	public HttpRequest getHttpRequest() {
		return request;
	}

	public AsyncCallback getCallback() {
		return callback;
	}
}
