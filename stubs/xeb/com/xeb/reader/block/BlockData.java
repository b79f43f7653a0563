/* Stand-in for the XEB library's block content (com.xeb.reader.block.BlockData): the raw bytes of one block. */
package com.xeb.reader.block;

public class BlockData {

	private final byte[] bytes;

	public BlockData(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] getBytes() {
		return bytes;
	}
}
