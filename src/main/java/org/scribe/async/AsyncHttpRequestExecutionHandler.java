/*
 * Moves each request and its callback from the connect attachment into the connection context. The
 * request is handed out once, and the buffered response is delivered to the callback on the shared
 * pool.
 */
package org.scribe.async;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.nio.protocol.HttpRequestExecutionHandler;
import org.apache.http.protocol.HttpContext;
import org.scribe.model.Response;

public class AsyncHttpRequestExecutionHandler implements HttpRequestExecutionHandler {

	public void initalizeContext(HttpContext context, Object attachment) {
		AsyncHttpConnectionAttachment att = (AsyncHttpConnectionAttachment)attachment;
		context.setAttribute(AsyncHttpConnectionParam.REQUEST_NAME, att.getHttpRequest());
		context.setAttribute(AsyncHttpConnectionParam.CALLBACK_NAME, att.getCallback());
	}

	public HttpRequest submitRequest(HttpContext context) {
		// Removing the attribute means the request is submitted only once; later calls on the same
		// connection return null.
		return (HttpRequest)context.removeAttribute(AsyncHttpConnectionParam.REQUEST_NAME);
	}

	public void handleResponse(final HttpResponse response, HttpContext context) {
		// Removed rather than read, so the event listener later finds no callback and cannot
		// report an error for a request that already got its answer.
		final AsyncCallback callback = (AsyncCallback)context.removeAttribute(AsyncHttpConnectionParam.CALLBACK_NAME);
		if (callback != null) {
			Runnable task = new Runnable() {
				public void run() {
					callback.execute(new Response(response), null);
				}
			};
			AsyncHttpConnectionDispatcher.get().getEventExecutor().execute(task);
		}
	}

	public void finalizeContext(HttpContext context) {
		if (context != null) {
			context.removeAttribute(AsyncHttpConnectionParam.REQUEST_NAME);
			context.removeAttribute(AsyncHttpConnectionParam.CALLBACK_NAME);
		}
	}

}
