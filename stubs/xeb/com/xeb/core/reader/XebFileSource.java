/* Stand-in for the XEB library's reader file input (com.xeb.core.reader.XebFileSource). */
package com.xeb.core.reader;

import com.xeb.reader.parser.FileSource;

public class XebFileSource extends FileSource implements XebSource {
}
