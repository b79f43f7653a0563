/*
 * Contract for parsers that read a whole XML stream into an XmlObject and fail with
 * ParserException.
 */
package com.obvirio.epaper.xmlparser;

import com.obvirio.epaper.xmlparser.data.XmlObject;

import java.io.InputStream;

/**
 * Turns an XML document into its XmlObject tree.
 */
public interface IXmlParser {

	XmlObject parse(InputStream in) throws ParserException;
}
