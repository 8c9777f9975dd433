package com.tortevik.pierre.fuzzyxml.document;

import org.w3c.dom.Document;

/**
 * An abstract representation of a FuzzyXML document as used by the DocumentManager
 */
public abstract class FXMLDocument {

	/**
	 * Return a new node ID that is not being used in the document yet
	 */
	public abstract String getNewId();

	/**
	 * Adds the event to the document and return its ID.
	 * @param confidence The confidence in the event (between 0 and 1)
	 * @param origin A justification for the event (this is a free
	 * text field, for human consideration)
	 */
	public abstract String addEvent(double confidence, String origin);

	/**
	 * Load the document and return a DOM representation of it
	 */
	public abstract Document getDOM();

}
