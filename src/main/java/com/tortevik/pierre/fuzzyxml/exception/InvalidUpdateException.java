package com.tortevik.pierre.fuzzyxml.exception;

/**
 * Thrown when an update cannot be built.
 */
public class InvalidUpdateException extends Exception {
	static final long serialVersionUID = 1L;

	public InvalidUpdateException(Exception cause) {
		super(cause);
	}
}
