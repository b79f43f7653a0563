/*
 * Holds a parsed page: a success flag, display info, a last-modified string and a lazily created
 * list of child elements. It is tagged TYPE_PAGE.
 */
package com.obvirio.epaper.xmlparser.data;

import java.util.ArrayList;
import java.util.List;

public class XmlPage extends XmlObject {

	/**
	 * Labels for the response flag: true marks success and false marks failure. The flag itself
	 * starts false.
	 */
	public static boolean RESPONSE_SUCCESS = true;
	public static boolean RESPONSE_FAILURE = false;

	private boolean response = false;

	private String show_info = null;

	private String lastModify = null;

	private List elements = null;

	public XmlPage() {
		super(XmlObject.TYPE_PAGE);
	}

	/**
	 * Stores all four arguments. When the given list is non-null, later addElement calls append to
	 * that same caller-owned list.
	 */
	public XmlPage(boolean response, String show_info, String lastModify,
			List elements) {
		this();
		this.response = response;
		this.show_info = show_info;
		this.elements = elements;
		this.lastModify = lastModify;
	}

	public void addElement(XmlObject element) {
		if (this.elements == null) {
			this.elements = new ArrayList();
		}

		this.elements.add(element);
	}

	public List getElements() {
		return elements;
	}

	public String getLastModify() {
		return lastModify;
	}

	public String getShow_info() {
		return show_info;
	}

	public boolean isResponse() {
		return response;
	}

	public void setElements(List elements) {
		this.elements = elements;
	}

	public void setLastModify(String lastModify) {
		this.lastModify = lastModify;
	}
	
	public void setResponse(boolean response) {
		this.response = response;
	}

	public void setShow_info(String showInfo) {
		show_info = showInfo;
	}
}
