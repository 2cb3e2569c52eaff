package org.scribe.model;

/**
 * HTTP method of a request.
 *
 */
public enum Verb {
	GET, POST, PUT, DELETE
}
