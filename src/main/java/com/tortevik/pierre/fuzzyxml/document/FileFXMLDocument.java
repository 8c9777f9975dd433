/*
 * Backs a FuzzyXML document with a file under the environment path and with a separate events file
 * whose name comes from the document itself. On construction, SAX scans the file once to find the
 * highest numeric id and the events attribute. The events file is then parsed and its event
 * elements counted. getNewId and addEvent advance these two counters. The events DOM stays in
 * memory and is rewritten whenever an event is added, while getDOM reparses the main file on every
 * call. A separate read/write lock built on a private mutex is also offered.
 */
package com.tortevik.pierre.fuzzyxml.document;

import com.tortevik.pierre.fuzzyxml.FuzzyXML;
import com.tortevik.pierre.fuzzyxml.FuzzyXMLEnvironment;
import com.tortevik.pierre.fuzzyxml.exception.FuzzyXMLUnsupportedException;

import java.io.File;
import java.io.FileOutputStream;

import javax.xml.parsers.SAXParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An implementation of FXMLDocument that manages a document in
 * a file
 */
public class FileFXMLDocument extends FXMLDocument {

	private DocumentManager documentManager;
	private String fileName;
	private Object mutex;
	/**
	 * 0 when free, a positive count of readers, or -1 while a writer holds the lock.
	 */
	private int locked;
	private String eventsFileName;
	/**
	 * Highest numeric id suffix seen; starting at -1 makes a document without ids hand out n0
	 * first.
	 */
	private int currentId;
	private Document eventsDoc;
	private int nbEvents;

	/**
	 * Internal class to retrieve information on the document using SAX
	 *
	 */
	public static class GetInfoHandler extends DefaultHandler {
		final FileFXMLDocument fileDocument;

		public GetInfoHandler(FileFXMLDocument document) {
			super();
			fileDocument = document;
		}

		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			String id = attributes.getValue(FuzzyXML.NAMESPACE_URI, "id");
			if (id != null)
				fileDocument.currentId = Math.max(Integer.parseInt(id.substring(1)), fileDocument.currentId);
			// Only the first events attribute in document order is kept.
			if (fileDocument.eventsFileName == null)
				fileDocument.eventsFileName = attributes.getValue(FuzzyXML.NAMESPACE_URI, "events");
		}
	}

	public FileFXMLDocument(DocumentManager documentManager, String documentId) {
		this.documentManager = documentManager;
		fileName = documentManager.getEnvironment().getPath() + "/" + documentId;
		mutex = new Object();
		locked = 0;

		FuzzyXMLEnvironment environment = documentManager.getEnvironment();
		
		currentId = -1;
		// Must run before the events file is parsed, because it sets eventsFileName.
		getInfoFromDocument();

		try {
			// The events file is resolved in the same directory as the document file.
			eventsDoc = environment.getDOMParser().parse(
				new File(fileName).getParent() + "/" +
				eventsFileName);
			nbEvents = 0;
			Node n = eventsDoc.getDocumentElement().getFirstChild();
			while (n != null) {
				// Only element children of the root are counted, so text and comments between
				// events are ignored.
				if (n.getNodeType() == Node.ELEMENT_NODE) nbEvents++;
				n = n.getNextSibling();
			}
		} catch (Exception e) {
			throw new FuzzyXMLUnsupportedException(e);
		}
		
	}

	private void getInfoFromDocument() {
		try {
			SAXParser saxParser = documentManager.getEnvironment().getSAXFactory().newSAXParser();
			saxParser.parse(new File(fileName), new GetInfoHandler(this));
		} catch (Exception e) {
			throw new FuzzyXMLUnsupportedException(e);
		}
	}

	/* (non-Javadoc)
	 * @see com.tortevik.pierre.fuzzyxml.document.FXMLDocument#getNewId()
	 */
	public synchronized String getNewId() {
		// Pre-increment: with currentId at 12 the next id is n13.
		return "n"+(++currentId);
	}

	/* (non-Javadoc)
	 * @see com.tortevik.pierre.fuzzyxml.document.FXMLDocument#addEvent(double, java.lang.String)
	 */
	public synchronized String addEvent(double confidence, String origin) {
		FuzzyXMLEnvironment environment = documentManager.getEnvironment();

		// Create and add new event
		Element event=eventsDoc.createElementNS(FuzzyXML.NAMESPACE_URI, "event");
		event.setAttribute("confidence", String.valueOf(confidence));
		if (origin != null)
			event.setAttribute("origin", origin);
		eventsDoc.getDocumentElement().appendChild(event);

		// Save the documents back
		try {
			// The whole events document is rewritten on every added event.
			environment.serialize(eventsDoc, new FileOutputStream(
				new File(fileName).getParent()+"/"+eventsFileName
			));
		} catch (Exception e) {
			throw new FuzzyXMLUnsupportedException(e);
		}

		// Events are numbered from 1; with 3 existing events the new one returns "4".
		return String.valueOf(++nbEvents);
	}

	public String getFileName() {
		return fileName;
	}

	public void getReadLock() throws InterruptedException {
		synchronized (mutex) {
			// Readers share the lock and wait only while a writer holds it.
			while ( locked == -1 )
				mutex.wait(); // We wait until we can get a lock out of it
			locked++;
		}
	}

	public void getWriteLock() throws InterruptedException {
		synchronized (mutex) {
			// A writer waits until there are neither readers nor a writer.
			while ( locked != 0 )
				mutex.wait(); // We wait until we can get an unblocked lock out of it
			locked = -1;
		}
	}

	public void releaseLock() {
		synchronized (mutex) {
			// One method releases either kind of lock, so each acquire must be paired with exactly
			// one call. notifyAll wakes both waiting readers and waiting writers.
			if ( locked == -1 )
				locked = 0;
			else
				locked--;
			// Wake up threads waiting for a lock
			mutex.notifyAll();
		}
	}

	/* (non-Javadoc)
	 * @see com.tortevik.pierre.fuzzyxml.document.FXMLDocument#getDOM()
	 */
	public Document getDOM() {
		try {
			return documentManager.getEnvironment().getDOMParser().parse(fileName);
		} catch (Exception e) {
			throw new FuzzyXMLUnsupportedException(e);
		}
	}

}
