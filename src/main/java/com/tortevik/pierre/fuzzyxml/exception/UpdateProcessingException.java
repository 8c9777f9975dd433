package com.tortevik.pierre.fuzzyxml.exception;

/**
 * Thrown when an update fails while it is run.
 */
public class UpdateProcessingException extends Exception {
	static final long serialVersionUID = 1L;

	public UpdateProcessingException(Exception cause) {
		super(cause);
	}
}
