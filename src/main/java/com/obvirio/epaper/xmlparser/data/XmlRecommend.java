/*
 * A container only: a list of child objects, created on the first addElement and tagged
 * TYPE_RECOMMEND.
 */
package com.obvirio.epaper.xmlparser.data;

import java.util.ArrayList;
import java.util.List;

// 推荐栏目
public class XmlRecommend extends XmlObject {

	/**
	 * Stays null until addElement or setElements, so getElements may return null.
	 */
	private List elements = null;

	public XmlRecommend() {
		super(XmlObject.TYPE_RECOMMEND);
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

	public void setElements(List elements) {
		this.elements = elements;
	}
}
