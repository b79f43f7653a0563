package com.obvirio.epaper.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.obvirio.epaper.util.Common;
import com.obvirio.epaper.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
}
