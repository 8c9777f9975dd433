package com.tortevik.pierre.fuzzyxml;

public class FuzzyXML {
	public final static String NAMESPACE_URI = "http://pierre.tortevik.com/software/fuzzyxml/";
	public final static String XUPDATE_NAMESPACE_URI = "http://www.xmldb.org/xupdate";
	public final static String SCHEMA_URI = NAMESPACE_URI+"xsd/FuzzyXML.xsd";
}
