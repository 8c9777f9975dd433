package com.tortevik.pierre.fuzzyxml.exception;

/**
 * Thrown when a path or join expression cannot be parsed.
 */
public class InvalidPathExprException extends Exception {
	static final long serialVersionUID = 1L;

	public InvalidPathExprException(String message) {
		super(message);
	}

	public InvalidPathExprException(Exception cause) {
		super(cause);
	}
}
