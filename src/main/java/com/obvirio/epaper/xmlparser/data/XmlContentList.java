/*
 * XmlObject of type TYPE_CONTENT_LIST holding one URL, set through setUrl.
 */
package com.obvirio.epaper.xmlparser.data;

/**
 * A content_list element: the URL of a content list.
 */
public class XmlContentList extends XmlObject {
	private String url;

	public XmlContentList() {
		super(XmlObject.TYPE_CONTENT_LIST);
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
