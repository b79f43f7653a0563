/*
 * XmlObject of type TYPE_IMAGE holding an image source and a link target.
 */
package com.obvirio.epaper.xmlparser.data;

/**
 * An image element: src is the image URL.
 */
public class XmlImage extends XmlObject {
	private String src;
	private String href;

	public XmlImage() {
		super(XmlObject.TYPE_IMAGE);
	}

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public void setHref(String href) {
		this.href = href;
	}
}
