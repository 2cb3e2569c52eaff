/*
 * Turns connection-level failures into callback invocations. The callback stored in the
 * connection's context is looked up and, if present, is invoked on the dispatcher's shared pool
 * with an empty response and an exception. Open and close events are ignored.
 */
package org.scribe.async;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.nio.NHttpConnection;
import org.apache.http.nio.protocol.EventListener;
import org.apache.http.protocol.HttpContext;
import org.scribe.model.Response;

public class AsyncHttpConnectionEventListener implements EventListener {

	public void connectionClosed(NHttpConnection connection) {
	}

	public void connectionOpen(NHttpConnection connection) {
	}

	public void connectionTimeout(NHttpConnection connection) {
		HttpContext context = connection.getContext();
		final AsyncCallback callback = (AsyncCallback)context.getAttribute(AsyncHttpConnectionParam.CALLBACK_NAME);
		// Null when the context was never initialised, or when the execution handler already
		// removed the callback after delivering a response; this keeps a callback from firing
		// twice.
		if (callback != null) {
			Runnable task = new Runnable() {
				public void run() {
					callback.execute(new Response(), new Exception("connection timeout"));
				}
			};
			// Queued to the pool so user code does not run on the I/O reactor thread.
			AsyncHttpConnectionDispatcher.get().getEventExecutor().execute(task);
		}
	}

	public void fatalIOException(IOException ioException, NHttpConnection connection) {
		HttpContext context = connection.getContext();
		final AsyncCallback callback = (AsyncCallback)context.getAttribute(AsyncHttpConnectionParam.CALLBACK_NAME);
		if (callback != null) {
			Runnable task = new Runnable() {
				public void run() {
					callback.execute(new Response(), ioException);
				}
			};
			AsyncHttpConnectionDispatcher.get().getEventExecutor().execute(task);
		}
	}

	public void fatalProtocolException(HttpException httpException, NHttpConnection connection) {
		HttpContext context = connection.getContext();
		final AsyncCallback callback = (AsyncCallback)context.getAttribute(AsyncHttpConnectionParam.CALLBACK_NAME);
		if (callback != null) {
			Runnable task = new Runnable() {
				public void run() {
					callback.execute(new Response(), httpException);
				}
			};
			AsyncHttpConnectionDispatcher.get().getEventExecutor().execute(task);
		}
	}
	
}
