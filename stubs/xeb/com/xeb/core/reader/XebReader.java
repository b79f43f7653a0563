/*
 * Stand-in for the XEB library's random-access reader (com.xeb.core.reader.XebReader): a second
 * front end over the same blocks as com.xeb.reader.parser, by id, with the header and a validity check.
 */
package com.xeb.core.reader;

import com.xeb.core.block.XebHeader;
import com.xeb.reader.block.BlockData;
import com.xeb.reader.block.BlockInfo;

import java.io.IOException;

public interface XebReader {

	void open(XebSource source) throws IOException;

	boolean isValid();

	XebHeader getHeader();

	/** The block with this id, or null. */
	BlockInfo getBlockInfo(int id);

	BlockData getBlockData(BlockInfo info) throws IOException;

	void close();
}
