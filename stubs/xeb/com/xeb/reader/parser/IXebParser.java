/* Stand-in for the XEB library's parser interface (com.xeb.reader.parser.IXebParser). */
package com.xeb.reader.parser;

import com.xeb.reader.block.BlockData;
import com.xeb.reader.block.BlockInfo;
import com.xeb.reader.util.BlockList;

import java.io.IOException;

public interface IXebParser {

	void open(DataSource source) throws IOException;

	/** Reads the header and the block table; IOException when the file is not a paper. */
	void parse() throws IOException;

	BlockList getBlockList();

	/** The data of a block, null for null or an unavailable block. */
	BlockData getBlockData(BlockInfo info) throws IOException;

	/** Moves the cursor to the next block in table order; null past the end. */
	BlockInfo next();

	/** Moves the cursor to the previous block in table order; null before the start. */
	BlockInfo previous();
}
