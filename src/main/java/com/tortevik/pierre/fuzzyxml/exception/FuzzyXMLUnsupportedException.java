package com.tortevik.pierre.fuzzyxml.exception;

/**
 * Thrown where an operation fails in a way that the caller cannot handle (unchecked).
 */
public class FuzzyXMLUnsupportedException extends RuntimeException {
	static final long serialVersionUID = 1L;

	public FuzzyXMLUnsupportedException(String message) {
		super(message);
	}

	public FuzzyXMLUnsupportedException(Exception cause) {
		super(cause);
	}
}
