/*
 * Receives each finished request: a response, or an empty response together with the exception
 * that ended it.
 */
package org.scribe.async;

import org.scribe.model.Response;

public interface AsyncCallback {

	public void execute(Response response, Exception exception);
}
