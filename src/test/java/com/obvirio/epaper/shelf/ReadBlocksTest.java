package com.obvirio.epaper.shelf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.obvirio.epaper.cache.LocalPaperInfo;
import com.obvirio.epaper.html.DefaultHtmlFetcherImpl;
import com.obvirio.epaper.html.XebNaviNode;
import com.obvirio.epaper.xeb.XebInteractive;
import com.obvirio.epaper.xeb.XebParser;
import com.obvirio.epaper.xeb.XebUtil;
import com.xeb.reader.block.BlockInfo;
import com.xeb.reader.block.HtmlBlockData;
import com.xeb.reader.block.ImageBlockData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Job 3: reading a shelf paper's blocks: cover, contents table, pages, images through the provider, links. */
@RunWith(RobolectricTestRunner.class)
public class ReadBlocksTest {

	private static final String PROVIDER = "content://com.obvirio.epaper.market.htmlfileprovider";

	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		ShelfPapers.closeDatabase(context);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void readsCoverContentsPagesImagesAndLinks() throws Exception {
		LocalPaperInfo paper = ShelfPapers.shelve(context, "10010001");
		XebParser parser = new XebParser(context, paper);
		parser.init();

		BlockInfo cover = parser.loadCoverBlockInfo();
		ImageBlockData coverData = (ImageBlockData) parser.loadBlockData(cover);
		assertArrayEquals(source("cover.png"), coverData.getBytes());

		// contents table: categories in order, headlines as navigation nodes
		HtmlBlockData table = (HtmlBlockData) parser.loadBlockData(parser.loadContentTableBlockInfo());
		DefaultHtmlFetcherImpl fetcher = new DefaultHtmlFetcherImpl();
		fetcher.init(table.getBytes(), "GBK");
		List<XebNaviNode> nodes = fetcher.fetch();
		assertEquals(Arrays.asList("要闻", "经济", "图片"), fetcher.getCategoryList());
		List<XebNaviNode> news = fetcher.fetchByCategroy("要闻");
		assertEquals(2, news.size());
		assertEquals("地铁三号线今日通车", news.get(1).getText());
		assertEquals("全线十二站，早六点到晚十一点", news.get(1).getDescription());
		assertEquals(2, fetcher.fetchByCategroy("图片").size());
		assertEquals(1, fetcher.getVideoXebList().size());
		String photoIndexImage = (String) fetcher.getIndexImgIdList().get("图片");

		// pages: the first headline's page, then the next and back
		BlockInfo first = parser.getBlockInfo(nodes.get(0).getBlockId());
		assertEquals(0, first.getType());
		BlockInfo second = parser.getNextBlock(first);
		assertEquals(0, second.getType());
		assertEquals(news.get(1).getBlockId(), second.getId());
		assertEquals(first.getId(), parser.getPreviousBlock(second).getId());

		// the cached page: images served through the provider, links rewritten to the interaction protocol
		parser.saveCacheBlock(first);
		String html = XebUtil.getHtmlText(context, first, paper);
		assertTrue(html.contains("<title>市政府公布新年十项计划</title>"));
		Matcher img = Pattern.compile("src=\"(content://[^\"]+)\"").matcher(html);
		assertTrue(img.find());
		assertEquals(PROVIDER + parser.getCachePath() + photoIndexImage, img.group(1));
		assertArrayEquals(source("photo1.png"), read(Uri.parse(img.group(1))));

		List<String> links = new ArrayList<String>();
		Matcher href = Pattern.compile("href=\"(" + PROVIDER + "[^\"]+)\"").matcher(html);
		while (href.find()) {
			XebInteractive link = XebUtil.parseInteractUrlProtocol(href.group(1));
			links.add(link.getType() + " " + (link.getType() == 12 ? link.getXref() : link.getAid()));
		}
		int economy = ((XebNaviNode) fetcher.fetchByCategroy("经济").get(0)).getBlockId();
		assertEquals(Arrays.asList("10 12", "13 " + second.getId(), "13 " + economy, "12 http://news.example/city/plan", "2 1"), links);
		assertEquals("计划全文", title(parser.getTextBlock(12)));
	}

	private static String title(String html) {
		return html.substring(html.indexOf("<title>") + 7, html.indexOf("</title>"));
	}

	private byte[] read(Uri uri) throws Exception {
		InputStream in = context.getContentResolver().openInputStream(uri);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0; ) {
			out.write(b, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	private static byte[] source(String name) throws Exception {
		return Files.readAllBytes(new File("stubs/server/data/papers/morning-daily", name).toPath());
	}
}
