/*
 * Variant of the plain connection that wraps the reactor's I/O in TLS, overriding only the event
 * dispatch and the thread name. The base constructor calls these overrides while building the
 * reactor, so this singleton gets its own TLS reactor and selector thread.
 */
package org.scribe.async;

import java.net.SocketAddress;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;

import org.apache.http.impl.nio.SSLClientIOEventDispatch;
import org.apache.http.impl.nio.reactor.SSLIOSessionHandler;
import org.apache.http.nio.NHttpClientHandler;
import org.apache.http.nio.reactor.IOEventDispatch;
import org.apache.http.params.HttpParams;

public class AsyncHttpsConnection extends AsyncHttpConnection {

	private static final AsyncHttpsConnection singleton = new AsyncHttpsConnection();
	private static final String THREAD_NAME = "AsyncHttpsConnectionSelector";

	/**
	 * Get the singleton instance for non-blocking AsyncHttpsConnection.
	 * 
	 * @return AsyncHttpsConnection
	 */
	public static AsyncHttpsConnection getHttpsInstance() {
		return singleton;
	}

	@Override
	protected IOEventDispatch getIOEventDispatch(NHttpClientHandler nHttpClientHandler, HttpParams httpParams) throws Exception {
		SSLContext context = SSLContext.getInstance("SSL");
		// Null arguments make the context use the JVM's default key managers, trust managers and
		// random source.
		context.init(null, null, null);
		return new SSLClientIOEventDispatch(
				nHttpClientHandler,
				context,
				new SSLIOSessionHandler() {
					public void initalize(SSLEngine sslengine, HttpParams params) throws SSLException {
						SSLParameters sslParameters = sslengine.getSSLParameters();
						// Requests HTTPS-style host name checking of the server certificate on
						// this engine.
						sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
						sslengine.setSSLParameters(sslParameters);
					}

					public void verify(SocketAddress remoteAddress, SSLSession session) throws SSLException {
					}
				},
				httpParams
				);
	}

	@Override
	protected String getThreadName() {
		return AsyncHttpsConnection.THREAD_NAME;
	}

	/**
	 * Get the singleton instance for non-blocking AsyncHttpsConnection.
	 * 
	 * @return AsyncHttpsConnection
	 */
	public static AsyncHttpConnection get() {
		// Hides the base static get, so calling get through this class yields the TLS singleton,
		// not the plain one.
		return getHttpsInstance();
	}

}
