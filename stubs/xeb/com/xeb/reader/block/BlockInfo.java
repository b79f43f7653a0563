/*
 * Stand-in for the XEB library's block table entry (com.xeb.reader.block.BlockInfo), reading this
 * project's own container format (see com.xeb.reader.parser.XebBlockParser).
 */
package com.xeb.reader.block;

public class BlockInfo {

	/** Kind of data a block holds: HTML/XML text (HtmlBlockData) or binary (ImageBlockData). */
	public static final int KIND_HTML = 0;
	public static final int KIND_IMAGE = 1;

	private final int id;
	private final int type;
	private final int kind;
	private final long offset;
	private final int length;
	private final boolean available;

	public BlockInfo(int id, int type, int kind, long offset, int length, boolean available) {
		this.id = id;
		this.type = type;
		this.kind = kind;
		this.offset = offset;
		this.length = length;
		this.available = available;
	}

	public int getId() {
		return id;
	}

	public int getType() {
		return type;
	}

	public int getKind() {
		return kind;
	}

	public long getOffset() {
		return offset;
	}

	public int getLength() {
		return length;
	}

	/** True when the block has data and lies wholly inside the file. */
	public boolean isAvailable() {
		return available;
	}
}
