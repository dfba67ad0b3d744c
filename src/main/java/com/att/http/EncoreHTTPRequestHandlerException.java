/*
 * A checked exception with an optional description message and no fields of its own.
 */
package com.att.http;

public class EncoreHTTPRequestHandlerException extends Exception {
	public EncoreHTTPRequestHandlerException() {
		super();
	}
	
	public EncoreHTTPRequestHandlerException(String description) {
		super(description);
	}
	
	
}
