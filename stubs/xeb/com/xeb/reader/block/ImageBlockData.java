/* Stand-in for the XEB library's binary block (com.xeb.reader.block.ImageBlockData): image or media bytes. */
package com.xeb.reader.block;

public class ImageBlockData extends BlockData {

	public ImageBlockData(byte[] bytes) {
		super(bytes);
	}
}
