package com.obvirio.epaper.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.obvirio.epaper.market.R;
import com.obvirio.epaper.util.Common;
import com.obvirio.epaper.util.SmileyParser;
import com.obvirio.epaper.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;

/** Rules of the shared helpers that the request and account flows rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CoreUtilTest {

	@Test
	public void printInputStreamLogsAndLeavesTheBodyReadable() throws Exception {
		String body = "<page lastModify=\"7\"><block/></page>";
		InputStream in = Common.printInputStream(new ByteArrayInputStream(body.getBytes("UTF-8")));
		assertEquals(body, Utils.getString(in));
		assertNull(Common.printInputStream(null));
	}

	@Test
	public void paserXmlMapsFlatReplyAndGivesNullOnBrokenXml() {
		HashMap<String, String> map = Utils.paserXml(new ByteArrayInputStream(
				"<epaper><result>0</result><user_id>u42</user_id><show_info></show_info></epaper>".getBytes()));
		assertEquals("0", map.get("result"));
		assertEquals("u42", map.get("user_id"));
		assertEquals("", map.get("show_info"));
		assertNull(Utils.paserXml(new ByteArrayInputStream("<epaper><result>0".getBytes())));
		assertNull(Utils.paserXml(new ByteArrayInputStream("".getBytes())));
	}

	@Test
	public void smileyTextsBecomeTheirImages() {
		SmileyParser.init(RuntimeEnvironment.getApplication());
		SmileyParser.init(RuntimeEnvironment.getApplication());
		Spanned text = (Spanned) SmileyParser.getInstance().addSmileySpans("hi :-) and O:-) :-");
		ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
		assertEquals(2, spans.length);
		assertEquals(3, text.getSpanStart(spans[0]));
		assertEquals(R.drawable.emo_im_happy, shadowOf(spans[0].getDrawable()).getCreatedFromResId());
		assertEquals(11, text.getSpanStart(spans[1]));
		assertEquals(R.drawable.emo_im_angel, shadowOf(spans[1].getDrawable()).getCreatedFromResId());
	}
}
