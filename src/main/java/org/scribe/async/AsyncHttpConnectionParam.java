/*
 * Constants shared by the connection classes: timeouts in milliseconds, buffer size in bytes,
 * reactor worker count and context attribute keys.
 */
package org.scribe.async;

/**
 * HTTP connection parameter.
 * 
 */
public class AsyncHttpConnectionParam {

	/* http.socket.timeout */
	public static final int SOCKET_TIMEOUT = 30000;

	/* http.connection.timeout */
	public static final int CONNECTION_TIMEOUT = 30000;

	/* http.socket.buffer-size */
	public static final int BUFFER_SIZE = 8192;

	public static final int CALLBACK_WORKER_THREADS = 2;

	/* request */
	public static final String REQUEST_NAME = "request";

	/* callback */
	public static final String CALLBACK_NAME = "callback";

	/**
	 * When this substring appears in an IllegalStateException message, the reactor is rebuilt and
	 * the send is retried.
	 */
	public static final String SHUT_DOWN_KEY = "shut down";
}
