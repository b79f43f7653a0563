/*
 * Case-insensitive suffix filter for File.list; the suffix is lowered and given its dot once. For
 * example suffix "XEB" accepts "Daily.xeb" and rejects "dailyxeb".
 */
package com.obvirio.epaper.paper;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the files of the shelf folder whose name ends in "." plus the given suffix, in any case.
 */
public class XebFileNameFilter implements FilenameFilter {

	private final String suffix;

	public XebFileNameFilter(String suffix) {
		this.suffix = "." + suffix.toLowerCase();
	}

	@Override
	public boolean accept(File dir, String name) {
		return name.toLowerCase().endsWith(suffix);
	}
}
