package com.tortevik.pierre.fuzzyxml;

import org.w3c.dom.Node;

public class FuzzyXML {
	public final static String NAMESPACE_URI = "http://pierre.tortevik.com/software/fuzzyxml/";
	public final static String XUPDATE_NAMESPACE_URI = "http://www.xmldb.org/xupdate";
	public final static String SCHEMA_URI = NAMESPACE_URI+"xsd/FuzzyXML.xsd";

	/**
	 * Whether the node is the element of the fuzzyxml namespace with that local name
	 */
	public static boolean isFXML(Node node, String localName) {
		return node.getNodeType() == Node.ELEMENT_NODE
			&& NAMESPACE_URI.equals(node.getNamespaceURI())
			&& localName.equals(node.getLocalName());
	}
}
