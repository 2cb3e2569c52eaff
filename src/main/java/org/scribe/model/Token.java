/*
 * Holds a token string and its secret as an immutable pair, the value built by the request and
 * access token extractors.
 */
package org.scribe.model;

/**
 * A token and its secret.
 *
 */
public class Token {

	private final String token;
	private final String secret;

	public Token(String token, String secret) {
		this.token = token;
		this.secret = secret;
	}

	public String getToken() {
		return token;
	}

	public String getSecret() {
		return secret;
	}
}
