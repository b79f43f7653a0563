/*
 * Tests network jobs against the stub server: a device uid that is fetched again after a failure,
 * failure messages toasted by App, POSTs that give up on a server that never accepts, white-list
 * checks without a device id, a page cache blocked by a folder, and XML page parsing that skips an
 * unknown element. Outages are made with StubControl.down, and StubControl.up always follows in a
 * finally so later tests see the server up. The class runs with a plain Application; only the
 * toast test switches to App.
 */
package com.obvirio.epaper.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.obvirio.epaper.App;
import com.obvirio.epaper.StubControl;
import com.obvirio.epaper.core.AsyncTaskResult;
import com.obvirio.epaper.core.CacheXmlAsynTask;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.paper.PaperSubscribeManager;
import com.obvirio.epaper.xmlparser.PageTypeXmlParser;
import com.obvirio.epaper.xmlparser.data.XmlBlock;
import com.obvirio.epaper.xmlparser.data.XmlPage;
import com.obvirio.epaper.xmlparser.data.XmlText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Issue 2's network jobs: the device uid, failures as messages, POSTs, cached pages and their parsing. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetJobsTest {
	/**
	 * A page address the stub serves no page for.
	 */
	private static final String MISSING = "http://paper-server.example/core/missing.xml";

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void uidIsAskedAgainAfterAFailure() {
		StubControl.down();
		try {
			// While the server is down the uid request returns null.
			assertNull(new PaperSubscribeManager(app).getNewUID());
		} finally {
			StubControl.up();
		}
		// A new manager gets a uid once the server is up, so the earlier failure is not
		// remembered.
		assertNotNull(new PaperSubscribeManager(app).getNewUID());
	}

	@Test
	@Config(application = App.class)
	public void requestFailuresShowTheirMessages() {
		// With the server up, the absent page gives the HTTP client message; with it down, the
		// connection-failure message.
		assertEquals(app.getString(R.string.msg_http_client_exception), toastOfFailure());
		StubControl.down();
		try {
			assertEquals(app.getString(R.string.msg_network_connected_fail), toastOfFailure());
		} finally {
			StubControl.up();
		}
	}

	@Test
	public void postsGiveUpOnAServerThatTakesNoConnection() throws Exception {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		List<Socket> queued = new ArrayList<Socket>();
		// Port 0 picks a free port. The backlog of 1 on loopback lets the queue fill after very
		// few connections.
		try (ServerSocket server = new ServerSocket(0, 1, loopback)) {
			// It never accepts: once its queue is full, further connection attempts go unanswered.
			for (int i = 0; i < 10; i++) {
				// Each client socket is kept open in queued, so its slot in the backlog stays
				// taken until the finally block.
				Socket s = new Socket();
				queued.add(s);
				try {
					// The first attempt that times out after 1 second shows the queue is full, and
					// filling stops.
					s.connect(server.getLocalSocketAddress(), 1000);
				} catch (SocketTimeoutException full) {
					break;
				}
			}
			String url = "http://" + loopback.getHostAddress() + ":" + server.getLocalPort() + "/post";
			// Both kinds of POST must fail within 40 seconds, which bounds the connect and read
			// timeouts they use.
			long start = System.nanoTime();
			try {
				// The raw request reports the failure as an IOException.
				new NetworkRequest(app).buildConnectionPost(url, "a=1".getBytes(StandardCharsets.UTF_8));
				fail();
			} catch (IOException e) {
				assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(40));
			}
			// NetConnection reports the same failure as a ConnectionException.
			NetConnection connection = new NetConnection(app);
			start = System.nanoTime();
			try {
				connection.requestPostInputStream(url, "a=1");
				fail();
			} catch (ConnectionException e) {
				assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(40));
			}
		} finally {
			for (Socket s : queued) {
				s.close();
			}
		}
	}

	@Test
	public void aDeviceWithoutIdIsNoWhiteListUser() {
		// The test device provides no line id, so the user is not white-listed and no id is
		// returned.
		assertFalse(HttpUtil.isWhiteListUser(app));
		assertNull(HttpUtil.getUpCallingLineID(app));
	}

	@Test
	public void aCachedPageThatCannotBeWrittenIsAFailure() throws Exception {
		// A folder stands where the page's cache file goes.
		assertTrue(new File(app.getCacheDir(), "blocked.xml/taken").mkdirs());
		// The page is cached under this name in the cache directory; the empty listener ignores
		// the result.
		CacheXmlAsynTask task = new CacheXmlAsynTask(app, result -> { }, "blocked.xml", false);
		task.execute("http://update.example/update/mncp/sds/ver_inp.do");
		// Writing fails because a folder occupies the file's path, and the task returns an
		// unsuccessful result.
		assertFalse(task.get(30, TimeUnit.SECONDS).isSuccess());
	}

	@Test
	public void anUnknownElementLeavesItsBlockOpen() throws Exception {
		// note is not a known element; the text after it must still be added to the block.
		String xml = "<page result=\"0\"><block title=\"News\"><note/><text value=\"First\"/></block></page>";
		XmlPage page = new PageTypeXmlParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		// Only the block sits at page level, so the text went into the block rather than to the
		// page.
		assertEquals(1, page.getElements().size());
		XmlBlock block = (XmlBlock) page.getElements().get(0);
		assertEquals("First", ((XmlText) block.getElements().get(0)).getText());
	}

	/** The text the app toasts for a failed GET of a missing page. */
	private String toastOfFailure() {
		try {
			// The call must throw; the exception is handed to App as an unsuccessful result, and
			// App toasts its message.
			new NetworkRequest(app).buildRequestInputStream(MISSING, "GET", null);
			fail();
		} catch (NetworkConnectionException e) {
			((App) app).handleExceptionResult(new AsyncTaskResult(false, e));
		}
		return ShadowToast.getTextOfLatestToast();
	}
}
