/*
 * Routes each send to the plain or the TLS connection singleton by URL prefix. It also owns the
 * shared thread pool on which every connection handler runs user callbacks, which keeps those
 * callbacks off the reactor threads.
 */
package org.scribe.async;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.scribe.model.Verb;

/**
 * The Dispatch class of the asynchronous method call.
 *
 */
public class AsyncHttpConnectionDispatcher {

	private static final AsyncHttpConnectionDispatcher singleton = new AsyncHttpConnectionDispatcher();
	private static final String SSL_HEADER = "https";
	private static final int MIN_POOL_SIZE = 5;
	private static final int MAX_POOL_SIZE = 10;
	private static final long KEEP_ALIVE_TIME = 300L;

	/**
	 * Because the queue is unbounded, extra tasks wait in the queue rather than start new threads,
	 * so at most the five core threads run callbacks at once.
	 */
	private final ExecutorService eventExecutor = new ThreadPoolExecutor(
			MIN_POOL_SIZE, MAX_POOL_SIZE,
			KEEP_ALIVE_TIME, TimeUnit.SECONDS, 
			new LinkedBlockingQueue<Runnable>());

	public static AsyncHttpConnectionDispatcher get() {
		return singleton;
	}

    /**
     * Use Non-Blocking IO via Http Client if HTTP scheme.
     * Use Non-Blocking IO via Https Client if HTTPS scheme.
     */
    public void send(String urlStr, Verb verb, Map<String, String> headers, String charset, String content, final AsyncCallback callback) {
        if(urlStr.startsWith(SSL_HEADER)){
            AsyncHttpsConnection.getHttpsInstance().send(urlStr, verb, headers, charset, content, callback);
        } else {
            AsyncHttpConnection.get().send(urlStr, verb, headers, charset, content, callback);
        }
    }

	public ExecutorService getEventExecutor() {
		return eventExecutor;
	}
}
