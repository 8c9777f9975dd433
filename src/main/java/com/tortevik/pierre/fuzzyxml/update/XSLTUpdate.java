/*
 * Applies the XUpdate modifications built by Update through an XSLT stylesheet held by
 * XSLTUpdateFactory, passing it the document's file name as the document parameter.
 * applyUpdateOperation writes the output over the file under a write lock. executeAndReturn and
 * applyUpdateOperationAndReturn build the result in memory under a read lock and leave the file
 * untouched. Both paths require an XSLTUpdateFactory as the manager's update factory and a
 * file-backed document, and otherwise throw FuzzyXMLUnsupportedException.
 */
package com.tortevik.pierre.fuzzyxml.update;

import com.tortevik.pierre.fuzzyxml.document.DocumentManager;
import com.tortevik.pierre.fuzzyxml.document.FXMLDocument;
import com.tortevik.pierre.fuzzyxml.document.FileFXMLDocument;
import com.tortevik.pierre.fuzzyxml.exception.FuzzyXMLUnsupportedException;
import com.tortevik.pierre.fuzzyxml.exception.InvalidUpdateException;
import com.tortevik.pierre.fuzzyxml.exception.UpdateProcessingException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class XSLTUpdate extends Update {

    /**
     * Create an update from an InputStream
     * @param documentManager Document manager for the update
     * @param source Stream containing the update
     */
	protected XSLTUpdate(DocumentManager documentManager, InputStream source) throws InvalidUpdateException {
		super(documentManager,source);
	}

	protected XSLTUpdate(DocumentManager documentManager, Document source) throws InvalidUpdateException {
		super(documentManager,source);
	}

	/**
	 * Takes the same steps as execute but returns the updated DOM. When there is nothing to apply,
	 * the current DOM from getDOM is returned.
	 */
	public Document executeAndReturn(FXMLDocument fxmlDoc) throws UpdateProcessingException {

		try {
			Document queryResult = query.xQueryExecute(fxmlDoc);
			Document xUpdateOperation = buildXUpdate(queryResult, fxmlDoc);
			if (xUpdateOperation == null)
				return fxmlDoc.getDOM();
			else
				return applyUpdateOperationAndReturn(xUpdateOperation,fxmlDoc);
		} catch (Exception e) {
			throw new UpdateProcessingException(e);
		}
	}

	protected void applyUpdateOperation(Document updateOperation, FXMLDocument fxmlDoc) throws UpdateProcessingException {
		UpdateFactory updateFactory = documentManager.getUpdateFactory();
		if (!(updateFactory instanceof XSLTUpdateFactory))
			throw new FuzzyXMLUnsupportedException("Invalid Update Factory");
		if (!(fxmlDoc instanceof FileFXMLDocument))
			throw new FuzzyXMLUnsupportedException("Invalid Document Manager");
		// The Transformer is one object held by the factory, so the document parameter set here
		// stays on it until the next call sets it again.
		Transformer stylesheet = ((XSLTUpdateFactory) updateFactory).getXUpdateXSLTEngine();
		String fileName = ((FileFXMLDocument) fxmlDoc).getFileName();
		stylesheet.setParameter("document",fileName);
		File temp = null;
		boolean locked = false;
		try {
			// Output goes to a temp file in the environment's temp directory, which then takes the
			// place of the document. The lock, once taken, is released in finally, even when the
			// transform fails.
			temp = File.createTempFile("fxml",".xml",documentManager.getEnvironment().getTempDir());
			((FileFXMLDocument) fxmlDoc).getWriteLock();
			locked = true;
			FileOutputStream out = new FileOutputStream(temp);
			stylesheet.transform(new DOMSource(updateOperation),new StreamResult(out));
			out.close();
			// The file is replaced only after the transform has completed, so a failed transform
			// leaves it as it was.
			Files.move(temp.toPath(), new File(fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			throw new UpdateProcessingException(e);
		} finally {
			if (locked)
				((FileFXMLDocument) fxmlDoc).releaseLock();
		}
	}

	protected Document applyUpdateOperationAndReturn(Document updateOperation, FXMLDocument fxmlDoc) throws UpdateProcessingException {
		UpdateFactory updateFactory = documentManager.getUpdateFactory();
		if (!(updateFactory instanceof XSLTUpdateFactory))
			throw new FuzzyXMLUnsupportedException("Invalid Update Factory");
		if (!(fxmlDoc instanceof FileFXMLDocument))
			throw new FuzzyXMLUnsupportedException("Invalid Document Manager");
		Transformer stylesheet = ((XSLTUpdateFactory) updateFactory).getXUpdateXSLTEngine();
		String fileName = ((FileFXMLDocument) fxmlDoc).getFileName();
		stylesheet.setParameter("document",fileName);
		Document resultDoc = null;
		boolean locked = false;
		try {
			// Only a read lock is taken: the output goes to resultDoc, and the file is not written
			// here.
			resultDoc = documentManager.getEnvironment().getDOMParser().newDocument();
			((FileFXMLDocument) fxmlDoc).getReadLock();
			// locked is set only after getReadLock returns, so finally releases only a lock that
			// is actually held.
			locked = true;
			stylesheet.transform(new DOMSource(updateOperation),new DOMResult(resultDoc));
		} catch (Exception e) {
			throw new UpdateProcessingException(e);
		} finally {
			if (locked)
				((FileFXMLDocument) fxmlDoc).releaseLock();
		}
		return resultDoc;
	}
}
