/* Stand-in for the XEB library's input (com.xeb.reader.parser.DataSource): where a paper file is read from. */
package com.xeb.reader.parser;

public interface DataSource {

	void setPath(String path);

	String getPath();
}
