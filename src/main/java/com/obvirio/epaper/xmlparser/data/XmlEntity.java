/*
 * XmlObject of type TYPE_ENTITY that keeps its ids as one unsplit string.
 */
package com.obvirio.epaper.xmlparser.data;

/**
 * An entity element: the ids it names.
 */
public class XmlEntity extends XmlObject {
	private String ids;

	public XmlEntity() {
		super(XmlObject.TYPE_ENTITY);
	}

	public String getIds() {
		return ids;
	}

	public void setIds(String ids) {
		this.ids = ids;
	}
}
