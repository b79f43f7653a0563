/*
 * Stand-in for the XEB library's parser (com.xeb.reader.parser.XebBlockParser). It reads this
 * project's own container, not the real XEB format. All numbers are big-endian (java.io.DataInput):
 *
 *   header, 16 bytes:   "XEB1", int blockCount, long fileSize (the whole file's length)
 *   table, 24 bytes a block, blockCount entries:
 *                       int id, int type, int kind (0 HTML/XML text, 1 binary), long offset, int length
 *   data:               the blocks' bytes, at the offsets the table gives
 *
 * A file is valid when its real length equals the header's fileSize and every block lies inside it.
 */
package com.xeb.reader.parser;

import com.xeb.reader.block.BlockData;
import com.xeb.reader.block.BlockInfo;
import com.xeb.reader.block.HtmlBlockData;
import com.xeb.reader.block.ImageBlockData;
import com.xeb.reader.util.BlockList;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class XebBlockParser implements IXebParser {

	public static final int MAGIC = 0x58454231; // "XEB1"

	private File file;
	private int blockCount;
	private long fileSize;
	private boolean valid;
	private BlockList blocks = new BlockList();
	private int cursor = -1;

	public void open(DataSource source) throws IOException {
		file = new File(source.getPath());
		if (!file.isFile()) {
			throw new IOException("no such file: " + source.getPath());
		}
	}

	public void parse() throws IOException {
		long realLength = file.length();
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
		try {
			if (in.readInt() != MAGIC) {
				throw new IOException("not a paper file");
			}
			blockCount = in.readInt();
			fileSize = in.readLong();
			valid = fileSize == realLength;
			blocks = new BlockList();
			for (int i = 0; i < blockCount; i++) {
				int id = in.readInt();
				int type = in.readInt();
				int kind = in.readInt();
				long offset = in.readLong();
				int length = in.readInt();
				boolean inside = offset >= 0 && length >= 0 && offset + length <= realLength;
				valid &= inside;
				blocks.add(new BlockInfo(id, type, kind, offset, length, inside && length > 0));
			}
		} finally {
			in.close();
		}
		cursor = -1;
	}

	public BlockList getBlockList() {
		return blocks;
	}

	public BlockInfo getBlockInfo(int id) {
		for (BlockInfo info : blocks) {
			if (info.getId() == id) {
				return info;
			}
		}
		return null;
	}

	public BlockData getBlockData(BlockInfo info) throws IOException {
		if (info == null || !info.isAvailable()) {
			return null;
		}
		byte[] bytes = new byte[info.getLength()];
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		try {
			raf.seek(info.getOffset());
			raf.readFully(bytes);
		} finally {
			raf.close();
		}
		return info.getKind() == BlockInfo.KIND_HTML ? new HtmlBlockData(bytes) : new ImageBlockData(bytes);
	}

	public BlockInfo next() {
		if (cursor + 1 >= blocks.size()) {
			return null;
		}
		return blocks.get(++cursor);
	}

	public BlockInfo previous() {
		if (cursor <= 0) {
			return null;
		}
		return blocks.get(--cursor);
	}

	public int getBlockCount() {
		return blockCount;
	}

	public long getFileSize() {
		return fileSize;
	}

	public boolean isValid() {
		return valid;
	}
}
