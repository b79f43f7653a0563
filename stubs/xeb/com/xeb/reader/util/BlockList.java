/* Stand-in for the XEB library's block list (com.xeb.reader.util.BlockList): the blocks of a file in table order. */
package com.xeb.reader.util;

import com.xeb.reader.block.BlockInfo;

import java.util.ArrayList;

public class BlockList extends ArrayList<BlockInfo> {

	private static final long serialVersionUID = 1L;
}
