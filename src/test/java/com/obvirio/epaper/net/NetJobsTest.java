package com.obvirio.epaper.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Application;

import com.obvirio.epaper.App;
import com.obvirio.epaper.StubControl;
import com.obvirio.epaper.core.AsyncTaskResult;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.paper.PaperSubscribeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Issue 2's network jobs: the device uid, failures as messages. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetJobsTest {
	private static final String MISSING = "http://paper-server.example/core/missing.xml";

	private final Application app = RuntimeEnvironment.getApplication();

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
}
