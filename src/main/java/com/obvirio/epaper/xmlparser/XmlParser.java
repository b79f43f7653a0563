package com.obvirio.epaper.xmlparser;

/**
 * Base of the document parsers.
 */
public abstract class XmlParser implements IXmlParser {
}
