/*
 * Sends one GET per command-line URL through the shared dispatcher, each with its own callback
 * that reads a token using the shared form extractor. Every callback prints its outcome and counts
 * down a latch sized to the number of URLs, so main waits for all answers before exiting.
 */
package org.scribe.examples;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.scribe.async.AsyncHttpConnectionDispatcher;
import org.scribe.async.AsyncRequestTokenCallback;
import org.scribe.extractors.RequestTokenExtractor;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;

/**
 * Sends a GET to each URL on the command line and prints the request token
 * read from its form-encoded body, or the exception.
 *
 */
public class AsyncRequestTokenExample {

	/**
	 * Reads oauth_token and oauth_token_secret from a form-encoded body.
	 */
	private static final RequestTokenExtractor FORM_EXTRACTOR = new RequestTokenExtractor() {
		public Token extract(String response) {
			Map<String, String> fields = new HashMap<String, String>();
			try {
				// Surrounding whitespace is trimmed, and splitting each pair with limit 2 keeps
				// any '=' in the value, e.g. "a=b%3D&c" gives a="b=" and c="".
				for (String pair : response.trim().split("&")) {
					String[] nameValue = pair.split("=", 2);
					fields.put(URLDecoder.decode(nameValue[0], "UTF-8"),
							nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
				}
			} catch (UnsupportedEncodingException e) {
				// UTF-8 support is required of every Java platform, so this is not expected to
				// happen.
				throw new IllegalStateException(e);
			}
			// A body lacking either field becomes an IllegalArgumentException, which reaches the
			// callback as its exception.
			if (!fields.containsKey("oauth_token") || !fields.containsKey("oauth_token_secret")) {
				throw new IllegalArgumentException("no oauth_token and oauth_token_secret in: " + response);
			}
			return new Token(fields.get("oauth_token"), fields.get("oauth_token_secret"));
		}
	};

	public static void main(String[] args) throws InterruptedException {
		// One count per URL; with no arguments the latch starts at zero and await returns at once.
		final CountDownLatch done = new CountDownLatch(args.length);
		for (final String url : args) {
			AsyncRequestTokenCallback callback = new AsyncRequestTokenCallback() {
				protected void execute(Token token, Response response, Exception exception) {
					if (exception == null) {
						System.out.println(url + "\n  body: " + response.getBody()
								+ "\n  token: " + token.getToken() + "\n  secret: " + token.getSecret());
					} else {
						System.out.println(url + "\n  body: " + response.getBody() + "\n  exception: " + exception);
					}
					// Counted down on both branches, so a failed URL still lets main finish.
					done.countDown();
				}
			};
			callback.setRequestTokenExtractor(FORM_EXTRACTOR);
			AsyncHttpConnectionDispatcher.get().send(url, Verb.GET, null, "UTF-8", null, callback);
		}
		done.await();
		// the reactor and worker threads never end by themselves
		System.exit(0);
	}
}
