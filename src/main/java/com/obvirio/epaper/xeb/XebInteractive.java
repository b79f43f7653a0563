/*
 * Plain holder for one page interaction link, with its type, aid and xref set and read through
 * accessors. Nothing here checks the type code.
 */
package com.obvirio.epaper.xeb;

/**
 * One interaction link of a paper page, as XebUtil builds and parses it: its type (2 topic, 4-8
 * media, 10 text, 11 picture, 12 outside link, 13 jump to a block), the block or topic id (aid) and,
 * for outside links, the address (xref).
 */
public class XebInteractive {

	private int type;

	private String aid;

	private String xref;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getAid() {
		return aid;
	}

	public void setAid(String aid) {
		this.aid = aid;
	}

	public String getXref() {
		return xref;
	}

	public void setXref(String xref) {
		this.xref = xref;
	}
}
