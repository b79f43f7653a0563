/*
 * Holds the show flag, button type, link and name of a button element, typed as TYPE_BUTTON.
 */
package com.obvirio.epaper.xmlparser.data;

/**
 * A button element.
 */
public class XmlButton extends XmlObject {
	private boolean show;
	private int buttonType;
	private String href;
	private String name;

	public XmlButton() {
		super(XmlObject.TYPE_BUTTON);
	}

	public void setShow(boolean show) {
		this.show = show;
	}

	public void setButtonType(int buttonType) {
		this.buttonType = buttonType;
	}

	public void setHref(String href) {
		this.href = href;
	}

	public void setName(String name) {
		this.name = name;
	}
}
