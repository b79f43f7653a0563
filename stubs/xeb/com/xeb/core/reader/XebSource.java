/* Stand-in for the XEB library's reader input (com.xeb.core.reader.XebSource); the same as the parser's DataSource. */
package com.xeb.core.reader;

import com.xeb.reader.parser.DataSource;

public interface XebSource extends DataSource {
}
