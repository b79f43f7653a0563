/*
 * Three Robolectric tests of the paper reader's page menu. Each starts from the first headline of
 * Morning Daily via ReadPaperTest and reaches the page WebView through PageLinksTest.pageView. The
 * font menu must change the WebView text size and store the setting. Forwarding must start
 * ShareActivity with the headline, a share link and the page image path. A long press on an image
 * must copy its file into the image folder. Results that may arrive later are awaited with
 * Shelf.until, and tearDown closes the shelf database.
 */
package com.obvirio.epaper.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.obvirio.epaper.ConfigureManager;
import com.obvirio.epaper.activities.ShareActivity;
import com.obvirio.epaper.file.LocalFileManager;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.shelf.ShelfPapers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Job 4: font size, forward to the share screen, saving a page's image. */
@RunWith(RobolectricTestRunner.class)
public class FontForwardImageTest {

	@After
	public void tearDown() {
		ShelfPapers.closeDatabase();
	}

	@Test
	public void fontReRendersThePage() throws Exception {
		Activity a = ReadPaperTest.openContents().get();
		ReadPaperTest.openFirstHeadline(a);
		WebView web = PageLinksTest.pageView(a);
		// The page starts at LARGER, so the later LARGEST can only come from the menu choice.
		assertEquals(WebSettings.TextSize.LARGER, web.getSettings().getTextSize());

		shadowOf(a).clickMenuItem(R.id.font);
		// Choice 0 of the font dialog must give LARGEST and be stored as the string "0".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(WebSettings.TextSize.LARGEST, web.getSettings().getTextSize());
		assertEquals("0", new ConfigureManager(a).getFontSettingValue());
	}

	@Test
	public void forwardSendsTitleLinkAndImageToShare() throws Exception {
		Activity a = ReadPaperTest.openContents().get();
		ReadPaperTest.openFirstHeadline(a);

		shadowOf(a).clickMenuItem(R.id.send_message);
		Intent share = shadowOf(a).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		String content = share.getStringExtra("content");
		// The content extra must begin with the title, the share link carrying the news id, and a
		// space. The content itself is the assertion message, so a failure shows the actual text.
		assertTrue(content, content.startsWith("市政府公布新年十项计划 http://share.example/s.do?tl=7176&newsID=N1001 "));
		// The image path must end in the paper id folder and file 9 beneath it.
		assertTrue(share.getStringExtra("img").endsWith("/10010001/9"));
		// the share screen shows the page's image
		ShareActivity screen = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
		ImageView image = (ImageView) screen.findViewById(R.id.imageview);
		// The test waits for a BitmapDrawable rather than asserting at once, since the image may
		// be set after setup returns.
		Shelf.until(() -> image.getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void longPressSavesTheImage() throws Exception {
		Activity a = ReadPaperTest.openContents().get();
		ReadPaperTest.openFirstHeadline(a);
		WebView web = PageLinksTest.pageView(a);
		// The hit URL joins the provider authority with the absolute path of the page image, the
		// same file that is compared byte for byte at the end.
		String image = "content://com.obvirio.epaper.market.htmlfileprovider" + a.getFilesDir() + "/10010001/9";
		WebView.HitTestResult hit = new WebView.HitTestResult();
		hit.setType(WebView.HitTestResult.IMAGE_TYPE);
		hit.setExtra(image);
		// The shadow reports this hit to the long click handler, so the handler sees an image
		// under the finger.
		shadowOf(web).setHitTestResult(hit);

		shadowOf(web).getOnLongClickListener().onLongClick(web);
		// Item 0 of the long-press dialog saves the image.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		File folder = new File(new LocalFileManager(a).getPath("key_image"));
		// The test waits for both the single saved file and the success toast instead of assuming
		// the save is already done.
		Shelf.until(() -> folder.list() != null && folder.list().length == 1
				&& a.getString(R.string.image_save_success).equals(ShadowToast.getTextOfLatestToast()));
		assertArrayEquals(Files.readAllBytes(new File(a.getFilesDir(), "10010001/9").toPath()),
				Files.readAllBytes(folder.listFiles()[0].toPath()));
	}
}
