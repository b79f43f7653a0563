/* Stand-in for the XEB library's file header (com.xeb.core.block.XebHeader): block count and file size. */
package com.xeb.core.block;

public class XebHeader {

	private final int blockCount;
	private final long fileSize;

	public XebHeader(int blockCount, long fileSize) {
		this.blockCount = blockCount;
		this.fileSize = fileSize;
	}

	public int getBlockCount() {
		return blockCount;
	}

	public long getFileSize() {
		return fileSize;
	}
}
