/*
 * Handles connect attempts that never produce a session. On failure or connect timeout it reports
 * a generic exception with an empty response to the attached callback through the shared pool,
 * then cancels the request. Successful connects need nothing here because the execution handler
 * takes over.
 */
package org.scribe.async;

import org.apache.http.nio.reactor.SessionRequest;
import org.apache.http.nio.reactor.SessionRequestCallback;
import org.scribe.model.Response;

public class AsyncHttpRequestCallback implements SessionRequestCallback {

	public void cancelled(SessionRequest sessionRequest) {
	}

	public void completed(SessionRequest sessionRequest) {
	}

	public void failed(SessionRequest sessionRequest) {
		// Swallows errors from a missing or wrong-typed attachment, so the cancel below still
		// runs.
		try {
			AsyncHttpConnectionAttachment attachment = (AsyncHttpConnectionAttachment)sessionRequest.getAttachment();
			final AsyncCallback callback = attachment.getCallback();
			if (callback != null) {
				Runnable task = new Runnable() {
					public void run() {
						callback.execute(new Response(), new Exception("failed"));
					}
				};
				AsyncHttpConnectionDispatcher.get().getEventExecutor().execute(task);
			}
		} catch(Exception e) {
		}
		sessionRequest.cancel();
	}

	public void timeout(SessionRequest sessionRequest) {
		try {
			AsyncHttpConnectionAttachment attachment = (AsyncHttpConnectionAttachment)sessionRequest.getAttachment();
			final AsyncCallback callback = attachment.getCallback();
			if (callback != null) {
				Runnable task = new Runnable() {
					public void run() {
						callback.execute(new Response(), new Exception("timeout"));
					}
				};
				AsyncHttpConnectionDispatcher.get().getEventExecutor().execute(task);
			}
		} catch(Exception e) {
		}
		sessionRequest.cancel();
	}
}
