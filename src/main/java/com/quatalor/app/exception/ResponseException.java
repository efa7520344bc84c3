/*
 * Checked exception that carries the web response which caused it, read back with getResponse; it
 * sets no message.
 */
package com.quatalor.app.exception;

import com.quatalor.app.service.webservice_domain.AbstractWebResult;

public class ResponseException extends Exception {

	private AbstractWebResult.Response response;

	public ResponseException(AbstractWebResult.Response response) {
		this.response = response;
	}

	public AbstractWebResult.Response getResponse() {return response;}
}
