/*
 * Holds the provider's path patterns, its authority suffix and its match codes, plus column names
 * and a projection for clients reading local papers. In paper/#, the # is UriMatcher's wildcard
 * for one numeric path segment.
 */
package com.obvirio.epaper.db.provider;

public class LocalPaperProviderConstant {
	public static final String PAPER = "paper";
	public static final String PAPER_SIGN = "paper/#";
	public static final String PROVIDER_NAME = "LocalPaperProvider";

	protected static final int CODE_PAPER = 0;
	protected static final int CODE_PAPER_SIGN = 1;

	public static final class LocalPaperColumns {
		public static final String ID = "msgId";

		public static final String TITLE = "paperTitle";

		public static final String COVER = "thumbnailFilePath";

		public static final String LASTREADTIME = "lastReadTime";

		public static final String[] LOCAL_PAPER_PROJECTIONS = {
				"msgId",
				"paperTitle",
				"thumbnailFilePath",
				"lastReadTime" };
	}
}
