/* Stand-in for the XEB library's text block (com.xeb.reader.block.HtmlBlockData): HTML or XML bytes in GBK. */
package com.xeb.reader.block;

public class HtmlBlockData extends BlockData {

	public HtmlBlockData(byte[] bytes) {
		super(bytes);
	}
}
