/*
 * XmlObject of type TYPE_TEXT holding a name, text, link and size. size stays a string, so any
 * count in it is not parsed here.
 */
package com.obvirio.epaper.xmlparser.data;

/**
 * A text element: its value is the text shown, size an optional count.
 */
public class XmlText extends XmlObject {
	private String name;
	private String text;
	private String href;
	private String size;

	public XmlText() {
		super(XmlObject.TYPE_TEXT);
	}

	public String getText() {
		return text;
	}

	public String getSize() {
		return size;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setHref(String href) {
		this.href = href;
	}

	public void setSize(String size) {
		this.size = size;
	}
}
