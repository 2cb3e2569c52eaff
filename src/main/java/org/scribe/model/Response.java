package org.scribe.model;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * The response to a request: its body, or none when the request failed.
 *
 */
public class Response {

	private static final String DEFAULT_CHARSET = "UTF-8";

	private final String body;

	/**
	 * A response to a request that failed: it has no body.
	 */
	public Response() {
		this.body = null;
	}

	/**
	 * Reads the body of the given response, in the charset that its
	 * Content-Type names, UTF-8 when none.
	 *
	 * @param response HTTP response
	 * @throws UncheckedIOException when the body can't be read
	 */
	public Response(HttpResponse response) {
		HttpEntity entity = response.getEntity();
		try {
			this.body = entity == null ? null : EntityUtils.toString(entity, DEFAULT_CHARSET);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Get the body of the response.
	 *
	 * @return body, or null when there is none
	 */
	public String getBody() {
		return body;
	}
}
