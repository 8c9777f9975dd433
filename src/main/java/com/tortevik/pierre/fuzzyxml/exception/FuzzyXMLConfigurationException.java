package com.tortevik.pierre.fuzzyxml.exception;

/**
 * Thrown when the FuzzyXML environment or one of its files cannot be used.
 */
public class FuzzyXMLConfigurationException extends Exception {
	static final long serialVersionUID = 1L;

	public FuzzyXMLConfigurationException(String message) {
		super(message);
	}

	public FuzzyXMLConfigurationException(Exception cause) {
		super(cause);
	}
}
