/*
 * The result of XebOpfBlockXmlParser. Each field stays null until the first matching element is
 * read, and the parser checks for null so that later elements are ignored.
 */
package com.obvirio.epaper.xmlparser.data;

/**
 * The metadata of an XEB file's OPF block: identifier (the msgId), title and date (yyyy-MM-dd).
 */
public class XebOpfBlock extends XmlObject {
	private String identifier;
	private String title;
	private String date;

	public XebOpfBlock() {
		super(XmlObject.TYPE_OPFBLOCK);
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getTitle() {
		return title;
	}

	public String getDate() {
		return date;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDate(String date) {
		this.date = date;
	}
}
