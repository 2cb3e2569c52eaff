/*
 * Starts one plain and one TLS JDK HttpServer on loopback, both echoing what they receive, and
 * sends requests through the shared dispatcher to check what reaches each callback. Each test
 * hands a latch-backed Result, or a token callback that feeds one, to send and then blocks in
 * await until the single callback fires. Failures such as malformed URLs, refused connections and
 * certificate mismatches are expected to arrive at the callback as the exception with a bodiless
 * Response, not to be thrown. The servers are shared static state, started once before and stopped
 * once after all tests.
 */
package org.scribe.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.http.nio.reactor.ConnectingIOReactor;
import org.apache.http.nio.reactor.IOReactorException;
import org.apache.http.params.HttpParams;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class AsyncHttpConnectionDispatcherTest {

	private static final String LATIN_1 = "ISO-8859-1";
	private static final String TOKEN_BODY = "oauth_token=abc&oauth_token_secret=xyz";

	private static HttpServer http;
	private static HttpsServer https;

	/**
	 * Answers with what it received: method, X-Test header, content length and content.
	 */
	private static final HttpHandler ECHO = new HttpHandler() {
		public void handle(HttpExchange exchange) throws IOException {
			InputStream in = exchange.getRequestBody();
			byte[] content = new byte[4096];
			int length = 0;
			// Reads until end of stream or until the 4096-byte buffer is full, when the remaining
			// space is 0 and read returns 0, so at most 4096 bytes are echoed.
			for (int n; (n = in.read(content, length, content.length - length)) > 0;) {
				length += n;
			}
			// Requests to /token get a fixed form body for the extractor tests; any other path
			// gets "METHOD header length content", e.g. "POST hello 4 café", and an absent X-Test
			// header prints as "null".
			String body = exchange.getRequestURI().getPath().equals("/token") ? TOKEN_BODY
					: exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Test")
					+ " " + length + " " + new String(content, 0, length, LATIN_1);
			byte[] bytes = body.getBytes(LATIN_1);
			// Naming Latin-1 here matters because Response decodes with the charset from
			// Content-Type, falling back to UTF-8 only when none is given, so "é" survives the
			// round trip.
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=" + LATIN_1);
			exchange.sendResponseHeaders(200, bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		}
	};

	@BeforeClass
	public static void startServers() throws Exception {
		// Port 0 lets the system pick a free port, read back later through getAddress.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ECHO);
		http.start();
		https = startHttps("localhost.p12");
	}

	/**
	 * Starts an echoing HttpsServer whose certificate is the key in the given test keystore.
	 */
	private static HttpsServer startHttps(String keyStoreName) throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		// The PKCS12 keystore is loaded from the root of the test classpath, and its password also
		// unlocks the key for the key manager.
		keyStore.load(AsyncHttpConnectionDispatcherTest.class.getResourceAsStream("/" + keyStoreName), password);
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, password);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		// A server only presents its own certificate, so key managers are given and trust managers
		// and randomness are left to the defaults.
		sslContext.init(keyManagers.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		server.createContext("/", ECHO);
		server.start();
		return server;
	}

	@AfterClass
	public static void stopServers() {
		http.stop(0);
		https.stop(0);
	}

	private static String httpUrl(String path) {
		return "http://127.0.0.1:" + http.getAddress().getPort() + path;
	}

	private static String refusedUrl() throws Exception {
		// Binding and closing a socket yields a local port with nothing listening, so a connection
		// to it is expected to be refused.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return "http://127.0.0.1:" + socket.getLocalPort() + "/";
	}

	private static <C extends AsyncCallback> C send(String url, Verb verb, String content, C callback) {
		// Every send adds the X-Test header and uses Latin-1 for content, which the echo then
		// reports back.
		AsyncHttpConnectionDispatcher.get().send(url, verb, Collections.singletonMap("X-Test", "hello"), LATIN_1,
				content, callback);
		return callback;
	}

	private static Token formToken(String body) {
		// Splitting "oauth_token=abc&oauth_token_secret=xyz" on '=' and '&' gives [oauth_token,
		// abc, oauth_token_secret, xyz], so indexes 1 and 3 are the token and secret, relying on
		// that fixed field order.
		String[] parts = body.split("[=&]");
		return new Token(parts[1], parts[3]);
	}

	/**
	 * Records what the callback got.
	 */
	private static class Result implements AsyncCallback {
		/**
		 * Counted down once by execute; await fails the test with "no callback" if that has not
		 * happened within 20 seconds.
		 */
		final CountDownLatch latch = new CountDownLatch(1);
		Token token;
		Response response;
		Exception exception;

		public void execute(Response response, Exception exception) {
			this.response = response;
			this.exception = exception;
			latch.countDown();
		}

		Result await() throws InterruptedException {
			assertTrue("no callback", latch.await(20, TimeUnit.SECONDS));
			return this;
		}
	}

	/**
	 * Adapts the token callback into a Result so its token, response and exception can be awaited
	 * and asserted alike.
	 */
	private static class RequestTokenResult extends AsyncRequestTokenCallback {
		final Result result = new Result();

		protected void execute(Token token, Response response, Exception exception) {
			result.token = token;
			result.execute(response, exception);
		}
	}

	@Test
	public void httpGetSendsHeaders() throws Exception {
		// a URL with no path asks for "/"
		Result result = send(httpUrl(""), Verb.GET, null, new Result()).await();
		assertNull(result.exception);
		// The trailing space comes from the empty content after the length 0.
		assertEquals("GET hello 0 ", result.response.getBody());
	}

	@Test
	public void httpPostSendsContentInCharset() throws Exception {
		Result result = send(httpUrl("/echo"), Verb.POST, "caf\u00e9", new Result()).await();
		assertNull(result.exception);
		// "café" is 4 bytes in Latin-1 (it would be 5 in UTF-8), so the length shows the content
		// was encoded in the given charset.
		assertEquals("POST hello 4 caf\u00e9", result.response.getBody());
	}

	@Test
	public void httpsGetChecksHostAgainstTrustStore() throws Exception {
		Result result = send("https://localhost:" + https.getAddress().getPort() + "/echo", Verb.GET, null, new Result()).await();
		assertNull(result.exception);
		assertEquals("GET hello 0 ", result.response.getBody());
	}

	@Test
	public void httpsToCertificateOfAnotherHostFails() throws Exception {
		// This server presents the key from otherhost.p12 while being reached as localhost, so the
		// handshake is expected to fail.
		HttpsServer otherHost = startHttps("otherhost.p12");
		Result result = send("https://localhost:" + otherHost.getAddress().getPort() + "/echo", Verb.GET, null, new Result()).await();
		otherHost.stop(0);
		assertTrue(result.exception instanceof javax.net.ssl.SSLException);
		// Even on failure the callback receives a Response, only without a body.
		assertNull(result.response.getBody());
	}

	@Test
	public void malformedUrlReachesCallback() throws Exception {
		// "nowhere" has no scheme, and the resulting MalformedURLException is expected at the
		// callback rather than thrown from send.
		Result result = send("nowhere", Verb.GET, null, new Result()).await();
		assertTrue(result.exception instanceof MalformedURLException);
		assertNull(result.response.getBody());
	}

	@Test
	public void refusedConnectionReachesCallback() throws Exception {
		Result result = send(refusedUrl(), Verb.GET, null, new Result()).await();
		assertEquals("failed", result.exception.getMessage());
		assertNull(result.response.getBody());
	}

	@Test
	public void reactorShutDownIsMadeAnew() throws Exception {
		// Shuts down the shared reactor so the next send must get a working one again.
		AsyncHttpConnection.get().shutdownReactor();
		Result result = send(httpUrl("/echo"), Verb.GET, null, new Result()).await();
		assertNull(result.exception);
		assertEquals("GET hello 0 ", result.response.getBody());

		// sends from several threads after a shut down make one new reactor, and every one gets its answer
		final AtomicInteger reactors = new AtomicInteger();
		final AsyncHttpConnection connection = new AsyncHttpConnection() {
			protected ConnectingIOReactor getConnectingIOReactor(HttpParams httpParams) throws IOReactorException {
				// counts the reactors made, and keeps the other sends waiting meanwhile
				reactors.incrementAndGet();
				try {
					// The 200 ms pause keeps reactor creation in progress while the other seven
					// sends arrive, so they contend for it.
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				return super.getConnectingIOReactor(httpParams);
			}
		};
		// Shutting down first forces the concurrent sends below to need a new reactor.
		connection.shutdownReactor();
		Result[] results = new Result[8];
		// The barrier releases all eight threads at the same moment to maximise overlap.
		final CyclicBarrier start = new CyclicBarrier(results.length);
		for (int i = 0; i < results.length; i++) {
			final Result concurrent = results[i] = new Result();
			new Thread(() -> {
				try {
					start.await();
				} catch (Exception e) {
				}
				// Headers, charset and content are all null, hence "GET null 0 " in the echo.
				connection.send(httpUrl("/echo"), Verb.GET, null, null, null, concurrent);
			}).start();
		}
		for (Result concurrent : results) {
			assertEquals("GET null 0 ", concurrent.await().response.getBody());
		}
		// A count of 2 expects one reactor made before the shutdown and just one more shared by
		// all eight sends.
		assertEquals(2, reactors.get());
		connection.shutdownReactor();
	}

	@Test
	public void requestTokenIsReadFromBody() throws Exception {
		RequestTokenResult callback = new RequestTokenResult();
		callback.setRequestTokenExtractor(AsyncHttpConnectionDispatcherTest::formToken);
		send(httpUrl("/token"), Verb.GET, null, callback);
		callback.result.await();
		assertNull(callback.result.exception);
		assertEquals("abc", callback.result.token.getToken());
		assertEquals("xyz", callback.result.token.getSecret());
	}

	@Test
	public void requestTokenFailuresArriveAsException() throws Exception {
		final IllegalArgumentException missing = new IllegalArgumentException("no token");
		RequestTokenResult extractorFails = new RequestTokenResult();
		// The extractor throws on every body, and the very same exception object is expected at
		// the callback with no token.
		extractorFails.setRequestTokenExtractor(body -> {
			throw missing;
		});
		send(httpUrl("/echo"), Verb.GET, null, extractorFails);
		extractorFails.result.await();
		assertSame(missing, extractorFails.result.exception);
		assertNull(extractorFails.result.token);

		RequestTokenResult requestFails = new RequestTokenResult();
		requestFails.setRequestTokenExtractor(AsyncHttpConnectionDispatcherTest::formToken);
		// When the request itself fails, the "failed" exception is expected and no token is
		// produced.
		send(refusedUrl(), Verb.GET, null, requestFails);
		requestFails.result.await();
		assertEquals("failed", requestFails.result.exception.getMessage());
		assertNull(requestFails.result.token);
	}

	@Test
	public void accessTokenIsReadFromBody() throws Exception {
		final Result result = new Result();
		AsyncAccessTokenCallback callback = new AsyncAccessTokenCallback() {
			protected void execute(Token token, Response response, Exception exception) {
				result.token = token;
				result.execute(response, exception);
			}
		};
		// Same form body and extractor as the request token case, through the access token
		// callback.
		callback.setAccessTokenExtractor(AsyncHttpConnectionDispatcherTest::formToken);
		send(httpUrl("/token"), Verb.GET, null, callback);
		result.await();
		assertNull(result.exception);
		assertEquals("abc", result.token.getToken());
		assertEquals("xyz", result.token.getSecret());
	}
}
