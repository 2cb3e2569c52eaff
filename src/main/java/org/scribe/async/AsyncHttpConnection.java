package org.scribe.async;

import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.SocketAddress;
import java.net.URL;
import java.util.Map;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestFactory;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpRequestFactory;
import org.apache.http.impl.nio.DefaultClientIOEventDispatch;
import org.apache.http.impl.nio.reactor.DefaultConnectingIOReactor;
import org.apache.http.nio.NHttpClientHandler;
import org.apache.http.nio.protocol.BufferingHttpClientHandler;
import org.apache.http.nio.reactor.ConnectingIOReactor;
import org.apache.http.nio.reactor.IOEventDispatch;
import org.apache.http.nio.reactor.IOReactorException;
import org.apache.http.nio.reactor.IOReactorStatus;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.RequestConnControl;
import org.apache.http.protocol.RequestContent;
import org.apache.http.protocol.RequestExpectContinue;
import org.apache.http.protocol.RequestTargetHost;
import org.apache.http.protocol.RequestUserAgent;
import org.scribe.model.Response;
import org.scribe.model.Verb;

/**
 * AsyncHttpConnection supports a non-blocking HTTP connection.
 * 
 * It uses HttpCore NIO features of the Apache HttpComponents Project.
 * 
 */
public class AsyncHttpConnection {

	private static final AsyncHttpConnection singleton = new AsyncHttpConnection();

	protected ConnectingIOReactor reactor = null;
	protected Thread reactorThread = null;
	protected final HttpRequestFactory requestFactory = new DefaultHttpRequestFactory();
	private static final String THREAD_NAME = "AsyncHttpConnectionSelector"; 

	/**
	 * Get the singleton instance for non-blocking AsyncHttpConnection.
	 * 
	 * @return AsyncHttpConnection
	 */
	public static AsyncHttpConnection get() {
		return singleton;
	}

	/**
	 * Initialize IOReactor.
	 */
	protected AsyncHttpConnection() {
		initReactor();
	}

	/**
	 * Supply HTTP communication parameter.
	 * 
	 * The current implementation is as follows:
	 * http.socket.timeout = 30000
	 * http.connection.timeout = 30000
	 * http.socket.buffer-size = 8192
	 * http.connection.stalecheck = false
	 * http.tcp.nodelay = true
	 * 
	 * @return HttpParams
	 */
	protected HttpParams getHttpParams() {
		HttpParams params = new BasicHttpParams();
		params.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, AsyncHttpConnectionParam.SOCKET_TIMEOUT);
		params.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, AsyncHttpConnectionParam.CONNECTION_TIMEOUT);
		params.setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, AsyncHttpConnectionParam.BUFFER_SIZE);
		params.setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false);
		params.setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true);
		return params;
	}

	/**
	 * Supply interceptors that handle request and response.
	 * 
	 * The current implementation is as follows:
	 * RequestContent()
	 * RequestTargetHost()
	 * RequestConnControl()
	 * RequestUserAgent()
	 * RequestExpectContinue()
	 * 
	 * @return HttpProcessor
	 */
	protected HttpProcessor getHttpProcessor() {
		BasicHttpProcessor httpproc = new BasicHttpProcessor();
		httpproc.addInterceptor(new RequestContent());
		httpproc.addInterceptor(new RequestTargetHost());
		httpproc.addInterceptor(new RequestConnControl());
		httpproc.addInterceptor(new RequestUserAgent());
		httpproc.addInterceptor(new RequestExpectContinue());
		return httpproc;
	}

	/**
	 * Supply a protocol paradigm as a Client in the framework of the HTTP NIO.
	 * 
	 * The current implementation is as follows:
	 * BufferingHttpClientHandler()
	 * 
	 * @param httpParams
	 * @return BufferingHttpClientHandler
	 */
	protected NHttpClientHandler getNHttpClientHandler(HttpParams httpParams) {
		BufferingHttpClientHandler handler = new BufferingHttpClientHandler(
				getHttpProcessor(),
				new AsyncHttpRequestExecutionHandler(),
				new DefaultConnectionReuseStrategy(),
				httpParams);
		handler.setEventListener(new AsyncHttpConnectionEventListener());
		return handler;
	}

	/**
	 * Supply a IOEventDispatcher for the HTTP NIO framework to execute a
	 * request.
	 * 
	 * The current implementation is as follows:
	 * DefaultClientIOEventDispatch()
	 * 
	 * @param nHttpClientHandler
	 * @param httpParams
	 * @return IOEventDispatch
	 * @throws Exception
	 */
	protected IOEventDispatch getIOEventDispatch(NHttpClientHandler nHttpClientHandler, HttpParams httpParams) throws Exception {
		return new DefaultClientIOEventDispatch(
				nHttpClientHandler,
				httpParams
				);
	}

	/**
	 * Supply an I/O reactor.
	 * 
	 * The current implementation is as follows:
	 * DefaultConnectingIOReactor(2, httpParams);
	 * 
	 * @param httpParams
	 * @return ConnectingIOReactor
	 * @throws IOReactorException
	 */
	protected ConnectingIOReactor getConnectingIOReactor(HttpParams httpParams) throws IOReactorException {
		return new DefaultConnectingIOReactor(
			AsyncHttpConnectionParam.CALLBACK_WORKER_THREADS,
			httpParams);
	}

	protected String getThreadName() {
		return AsyncHttpConnection.THREAD_NAME;
	}

	/**
	 * Ends I/O reactor process.
	 */
	protected void shutdownReactor() {
		if (reactor != null) {
			try {
				reactor.shutdown();
			} catch(Exception e) {
			}
		}
	}

	/**
	 * Waits for the I/O reactor event thread to terminate.
	 */
	protected void joinThread() {
		if (reactorThread != null) {
			try {
				reactorThread.join();
			} catch(Exception e) {
			}
		}
	}

	/**
	 * Initialize I/O reactor and event thread, unless the current I/O reactor
	 * has not been shut down.
	 */
	protected synchronized void initReactor() {
        try {
            if (reactor != null && reactor.getStatus().compareTo(IOReactorStatus.ACTIVE) <= 0) {
                return;
            }
            shutdownReactor();
            joinThread();
            HttpParams httpParams = getHttpParams();
            reactor = getConnectingIOReactor(httpParams);
            final IOEventDispatch ioEventDispatch = getIOEventDispatch(getNHttpClientHandler(httpParams), httpParams);
            reactorThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        reactor.execute(ioEventDispatch);
                    } catch(Exception ignored) {
                    }
                }
            });
            reactorThread.setName(getThreadName());
            reactorThread.start();
        } catch (Exception e) {
        }

		
	}

	/**
	 * Send HTTP request to given path.
	 * 
	 * @param urlStr URL
	 * @param verb HTTP method
	 * @param headers HTTP headers
	 * @param charset charset
	 * @param content HTTP entity
	 * @param callback AsyncCallback
	 */
	public void send(String urlStr, Verb verb, Map<String, String> headers, String charset, String content, final AsyncCallback callback) {
		try {
			URL url = new URL(urlStr);
			String host = url.getHost();
			int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
			SocketAddress remote = new InetSocketAddress(host, port);
			HttpRequest request = requestFactory.newHttpRequest(verb.name(), url.getFile().length() == 0 ? "/" : url.getFile());
			request.setHeader("Host", url.getPort() == -1 ? host : host + ":" + port);
			request.setHeader("Connection", "close");
			if (headers != null) {
				for (String key : headers.keySet()) {
					request.setHeader(key, headers.get(key));
				}
			}
			if (content != null) {
				if (request instanceof HttpEntityEnclosingRequest) {
					HttpEntityEnclosingRequest httpEntityEnclosingRequest = (HttpEntityEnclosingRequest)request;
					ByteArrayEntity byteArrayEntity = new ByteArrayEntity(content.getBytes(charset));
					httpEntityEnclosingRequest.setEntity(byteArrayEntity);
				}
			}
			reactor.connect(
					remote,
					null,
					new AsyncHttpConnectionAttachment(request, callback),
					new AsyncHttpRequestCallback());
		} catch(MalformedURLException e) {
			callback.execute(new Response(), e);
		} catch(MethodNotSupportedException e) {
			callback.execute(new Response(), e);
		} catch(Exception e) {
			if(e instanceof IllegalStateException && e.getMessage()!=null){
				if(e.getMessage().indexOf(AsyncHttpConnectionParam.SHUT_DOWN_KEY)!=-1){
					initReactor();
					send(urlStr, verb, headers, charset, content, callback);
				} else {
					callback.execute(new Response(), e);
				}
			} else {
				callback.execute(new Response(), e);
			}
		}
	}
}
