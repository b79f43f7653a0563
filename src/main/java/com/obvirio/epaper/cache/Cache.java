/*
 * Serializable so that subclasses can be passed whole in intent extras.
 */
package com.obvirio.epaper.cache;

import java.io.Serializable;

/**
 * Base of every stored bean: the uuid is its key in the database.
 */
public class Cache implements Serializable {

	/**
	 * Fixed id for Java serialization.
	 */
	private static final long serialVersionUID = 1L;

	public String uuid;

	public Cache() {
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
}
