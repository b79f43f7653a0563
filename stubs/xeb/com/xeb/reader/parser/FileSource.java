/* Stand-in for the XEB library's file input (com.xeb.reader.parser.FileSource): a paper file on disk. */
package com.xeb.reader.parser;

public class FileSource implements DataSource {

	private String path;

	public void setPath(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}
