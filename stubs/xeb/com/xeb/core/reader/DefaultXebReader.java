/* Stand-in for the XEB library's reader (com.xeb.core.reader.DefaultXebReader), over XebBlockParser. */
package com.xeb.core.reader;

import com.xeb.core.block.XebHeader;
import com.xeb.reader.block.BlockData;
import com.xeb.reader.block.BlockInfo;
import com.xeb.reader.parser.XebBlockParser;

import java.io.IOException;

public class DefaultXebReader implements XebReader {

	private XebBlockParser parser;

	public void open(XebSource source) throws IOException {
		XebBlockParser p = new XebBlockParser();
		p.open(source);
		p.parse();
		parser = p;
	}

	public boolean isValid() {
		return parser != null && parser.isValid();
	}

	public XebHeader getHeader() {
		return new XebHeader(parser.getBlockCount(), parser.getFileSize());
	}

	public BlockInfo getBlockInfo(int id) {
		return parser.getBlockInfo(id);
	}

	public BlockData getBlockData(BlockInfo info) throws IOException {
		return parser.getBlockData(info);
	}

	public void close() {
		parser = null;
	}
}
