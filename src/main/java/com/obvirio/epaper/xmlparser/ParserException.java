/*
 * Checked failure of parsing; it carries no message and no cause.
 */
package com.obvirio.epaper.xmlparser;

/**
 * Thrown when a document cannot be parsed.
 */
public class ParserException extends Exception {

	private static final long serialVersionUID = 1L;

	public ParserException() {
		super();
	}
}
