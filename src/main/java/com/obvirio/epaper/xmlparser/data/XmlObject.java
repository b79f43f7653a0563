/*
 * Base of the parsed XML data objects. It holds a single int type code, which each subclass passes
 * to the constructor from the constants below.
 */
package com.obvirio.epaper.xmlparser.data;

public class XmlObject {

	public static final int TYPE_BLOCK = 1;
	public static final int TYPE_BUTTON = 2;
	public static final int TYPE_IMAGE = 3;
	public static final int TYPE_ITEM = 4;
	public static final int TYPE_OBJECT = 5;
	public static final int TYPE_PAGE = 6;
	public static final int TYPE_RATIO = 7;
	public static final int TYPE_RESPONSE = 8;
	public static final int TYPE_RESPONSEITEM = 9;
	public static final int TYPE_TEXT = 10;
	public static final int TYPE_OPFBLOCK = 11;
	public static final int TYPE_CLASS = 12;
	public static final int TYPE_ORDER = 13;
	public static final int TYPE_RECOMMEND = 14;
	public static final int TYPE_CANAL = 15;
	public static final int TYPE_ENTITY = 16;
	public static final int TYPE_CONTENT_LIST = 17;

	protected int type;

	public XmlObject(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	/**
	 * setType can change the code after construction, so getType does not have to match the
	 * runtime class.
	 */
	public void setType(int type) {
		this.type = type;
	}

	@Override
	public String toString() {
		// The hash code is appended in decimal right after the class name. An XmlItem with hash
		// 12345 prints as "...XmlItem12345@ [type = 4]".
		return this.getClass().getName() + this.hashCode() + "@ [type = "
				+ type + "]";
	}

}
