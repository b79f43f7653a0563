/*
 * Holds pricing factors, a fee type, a base price and a content-list URL, plus a child element
 * list that is created on the first addElement. The object is tagged TYPE_CLASS.
 */
package com.obvirio.epaper.xmlparser.data;

import java.util.ArrayList;
import java.util.List;

public class XmlClass extends XmlObject {
	private int buy_factor;
	private int fee_factor;
	private int fee_type;
	/**
	 * Float here and in the setter, while the constructor's base_price is an int widened on
	 * assignment, so 3 becomes 3.0f.
	 */
	private float base_price;
	private String content_list_url;
	
	/**
	 * Stays null until addElement or setElements, so getElements returns null for a class with no
	 * children.
	 */
	private List elements = null;

	public XmlClass() {
		super(XmlObject.TYPE_CLASS);
	}

	public XmlClass(int buy_factor, int fee_factor, int fee_type,
			int base_price, String content_list_url) {
		this();
		this.buy_factor = buy_factor;
		this.fee_factor = fee_factor;
		this.fee_type = fee_type;
		this.base_price = base_price;
		this.content_list_url = content_list_url;
	}
	
	public void addElement(XmlObject element) {
		if (this.elements == null) {
			this.elements = new ArrayList();
		}

		this.elements.add(element);
	}

	public float getBase_price() {
		return base_price;
	}

	public int getBuy_factor() {
		return buy_factor;
	}

	public String getContent_list_url() {
		return content_list_url;
	}

	public List getElements() {
		return elements;
	}
	
	public int getFee_factor() {
		return fee_factor;
	}

	public int getFee_type() {
		return fee_type;
	}

	public void setBase_price(float basePrice) {
		base_price = basePrice;
	}

	public void setBuy_factor(int buyFactor) {
		buy_factor = buyFactor;
	}

	public void setContent_list_url(String contentListUrl) {
		content_list_url = contentListUrl;
	}

	public void setElements(List elements) {
		this.elements = elements;
	}
	
	public void setFee_factor(int feeFactor) {
		fee_factor = feeFactor;
	}

	public void setFee_type(int feeType) {
		fee_type = feeType;
	}
}
