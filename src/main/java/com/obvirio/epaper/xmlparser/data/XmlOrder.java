/*
 * Holds a class count and a list of child elements. The list is created on the first addElement
 * and is null before that, and the object is tagged TYPE_ORDER.
 */
package com.obvirio.epaper.xmlparser.data;

import java.util.ArrayList;
import java.util.List;

public class XmlOrder extends XmlObject {
	private int classNum;

	private List elements = null;

	public XmlOrder() {
		super(XmlObject.TYPE_ORDER);
	}

	/**
	 * classNum is stored as given, and the element list still starts null.
	 */
	public XmlOrder(int classNum) {
		this();
		this.classNum = classNum;
	}

	public void addElement(XmlObject element) {
		if (this.elements == null) {
			this.elements = new ArrayList();
		}
		this.elements.add(element);
	}

	public int getClassNum() {
		return classNum;
	}


	public List getElements() {
		return elements;
	}


	public void setClassNum(int classNum) {
		this.classNum = classNum;
	}

	public void setElements(List elements) {
		this.elements = elements;
	}
	
}
