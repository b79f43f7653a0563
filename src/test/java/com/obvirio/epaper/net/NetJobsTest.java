package com.obvirio.epaper.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.obvirio.epaper.App;
import com.obvirio.epaper.ConfigureManager;
import com.obvirio.epaper.StubControl;
import com.obvirio.epaper.core.AsyncTaskResult;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.paper.PaperSubscribeManager;
import com.obvirio.epaper.xmlparser.PageTypeXmlParser;
import com.obvirio.epaper.xmlparser.ResponseTypeXmlParser;
import com.obvirio.epaper.xmlparser.data.XmlBlock;
import com.obvirio.epaper.xmlparser.data.XmlImage;
import com.obvirio.epaper.xmlparser.data.XmlItem;
import com.obvirio.epaper.xmlparser.data.XmlPage;
import com.obvirio.epaper.xmlparser.data.XmlResponse;
import com.obvirio.epaper.xmlparser.data.XmlResponseItem;
import com.obvirio.epaper.xmlparser.data.XmlText;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Issue 2's network jobs: the device uid, page and response documents, failures as messages. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetJobsTest {
	private static final String MISSING = "http://paper-server.example/core/missing.xml";

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void uidIsFetchedOnceThenKept() {
		String uid = new PaperSubscribeManager(app).getNewUID();
		assertTrue(uid, uid.startsWith("U"));
		assertEquals(uid, new ConfigureManager(app).getUID());
		assertEquals(uid, new PaperSubscribeManager(app).getNewUID());
	}

	@Test
	public void uidIsAskedAgainAfterAFailure() {
		StubControl.down();
		try {
			assertNull(new PaperSubscribeManager(app).getNewUID());
		} finally {
			StubControl.up();
		}
		assertNotNull(new PaperSubscribeManager(app).getNewUID());
	}

	@Test
	public void pageFromServerParsesIntoTree() throws Exception {
		XmlPage page = new PageTypeXmlParser().parse(new NetworkRequest(app)
				.buildRequestInputStream("http://paper-server.example/core/list.xml", "GET", null));
		assertTrue(page.isResponse());
		assertEquals("7", page.getLastModify());
		XmlBlock block = (XmlBlock) page.getElements().get(0);
		assertEquals(22, block.getBlockType());
		assertEquals("Recommended", block.getTitle());
		assertEquals(2, block.getNum());
		XmlItem magazine = (XmlItem) block.getElements().get(1);
		assertEquals("2001", magazine.getId());
		assertEquals(1, magazine.getMediaType());
		List details = magazine.getElements();
		assertEquals("http://paper-server.example/img/2001.png", ((XmlImage) details.get(0)).getSrc());
		assertEquals("City Magazine", ((XmlText) details.get(1)).getText());
		assertEquals("4", ((XmlText) details.get(1)).getSize());
	}

	@Test
	public void responseParsesIntoItems() throws Exception {
		String xml = "<response result=\"0\" show_info=\"ok\"><time value=\"3600\"/>"
				+ "<item msgId=\"m1\" name=\"Morning Daily 07-22\" href=\"http://mobile.epaper.example/req/xeb/m1.xeb\""
				+ " productId=\"1001\" time=\"2013-07-22\" filesize=\"2048\" SkinId=\"2\" repeat=\"3\"/>"
				+ "<item msgId=\"m2\" href=\"http://mobile.epaper.example/req/xeb/m2.xeb\"/></response>";
		XmlResponse response = new ResponseTypeXmlParser().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		assertEquals(XmlResponse.RESPONSE_SUCCESS, response.getResponse_code());
		assertEquals(3600, response.getInterval());
		XmlResponseItem first = (XmlResponseItem) response.getElements().get(0);
		assertEquals("Morning Daily 07-22", first.getPaperTitle());
		assertEquals(first.getPaperUrl(), first.getDownloadUrl());
		assertEquals(2048, first.getFileSize());
		assertEquals(2, first.getSkinId());
		assertEquals(3, first.getRepeat());
		XmlResponseItem second = (XmlResponseItem) response.getElements().get(1);
		assertEquals(1, second.getRepeat());
		assertEquals(0, second.getSkinId());
	}

	@Test
	@Config(application = App.class)
	public void requestFailuresShowTheirMessages() {
		assertEquals(app.getString(R.string.msg_http_client_exception), toastOfFailure());
		StubControl.down();
		try {
			assertEquals(app.getString(R.string.msg_network_connected_fail), toastOfFailure());
		} finally {
			StubControl.up();
		}
	}

	@Test
	public void connectionFailuresCarryTheirCodes() {
		assertEquals(1001, connectionFailure());
		StubControl.down();
		try {
			assertEquals(1000, connectionFailure());
		} finally {
			StubControl.up();
		}
	}

	/** The text the app toasts for a failed GET of a missing page. */
	private String toastOfFailure() {
		try {
			new NetworkRequest(app).buildRequestInputStream(MISSING, "GET", null);
			fail();
		} catch (NetworkConnectionException e) {
			((App) app).handleExceptionResult(new AsyncTaskResult(false, e));
		}
		return ShadowToast.getTextOfLatestToast();
	}

	private int connectionFailure() {
		try {
			new NetConnection(app).requestGetInputStream(MISSING);
			fail();
		} catch (ConnectionException e) {
			return e.getMsgType();
		}
		return 0;
	}
}
