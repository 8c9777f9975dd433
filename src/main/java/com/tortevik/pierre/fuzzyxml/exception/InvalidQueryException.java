package com.tortevik.pierre.fuzzyxml.exception;

/**
 * Thrown when a query document does not have the shape of a query.
 */
public class InvalidQueryException extends Exception {
	static final long serialVersionUID = 1L;

	public InvalidQueryException(String message) {
		super(message);
	}

	public InvalidQueryException(Exception cause) {
		super(cause);
	}
}
