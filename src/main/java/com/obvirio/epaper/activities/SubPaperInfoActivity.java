/*
 * Product detail screen whose state is driven by NetworkRequestAsyncTask results arriving in
 * handleResult. onCreate requests the page, and the result is rendered into the views. The price
 * is stored for subclasses, and the icon's image fetch is queued under the pid key. The subscribe
 * and unsubscribe buttons open confirmation dialogs whose OK sends a response request, and the
 * reply code picks a toast from parallel tables. Every request shows a cancelable progress dialog,
 * which the next non-image result closes.
 */
package com.obvirio.epaper.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvirio.epaper.InitAppParams;
import com.obvirio.epaper.core.AsyncTaskResult;
import com.obvirio.epaper.core.CacheImgAsyntaskQueue;
import com.obvirio.epaper.core.IAsyncTaskHandler;
import com.obvirio.epaper.core.NetworkRequestAsyncTask;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.net.NetworkRequest;
import com.obvirio.epaper.util.ToastUtil;
import com.obvirio.epaper.xmlparser.data.XmlBlock;
import com.obvirio.epaper.xmlparser.data.XmlClass;
import com.obvirio.epaper.xmlparser.data.XmlImage;
import com.obvirio.epaper.xmlparser.data.XmlItem;
import com.obvirio.epaper.xmlparser.data.XmlObject;
import com.obvirio.epaper.xmlparser.data.XmlOrder;
import com.obvirio.epaper.xmlparser.data.XmlPage;
import com.obvirio.epaper.xmlparser.data.XmlResponse;
import com.obvirio.epaper.xmlparser.data.XmlText;

import java.util.List;

/**
 * 报纸详情: loads the product page (extra url), shows its icon, name, category, price, update
 * time and introduction, and subscribes or unsubscribes the product (extra pid) after a
 * confirmation. A successful subscribe asks the download service for the new papers.
 */
public class SubPaperInfoActivity extends BasePaperInfoActivity implements IAsyncTaskHandler {

	/**
	 * Protected so the magazine screen can open the same confirmation for priced issues.
	 */
	protected static final int DIALOG_CONFIRM_SUBSCRIBE = 1;
	private static final int DIALOG_CONFIRM_UNSUBSCRIBE = 2;

	/** Reply codes of sub.do / unsub.do and their toasts for a paper and for a magazine. */
	private static final int[] CODES = { XmlResponse.RESPONSE_SUB_SUCCESS, XmlResponse.RESPONSE_SUB_EXIST,
			XmlResponse.RESPONSE_SUB_FAILURE, XmlResponse.RESPONSE_UNSUB_SUCCESS, XmlResponse.RESPONSE_UNSUB_EXIST,
			XmlResponse.RESPONSE_UNSUB_NOSUB, XmlResponse.RESPONSE_UNSUB_FAILURE };
	private static final int[] PAPER_TOASTS = { R.string.response_sub_success, R.string.response_sub_exist,
			R.string.response_sub_failure, R.string.response_unsub_success, R.string.response_unsub_exist,
			R.string.response_unsub_nosub, R.string.response_unsub_failure };
	private static final int[] MAGAZINE_TOASTS = { R.string.response_sub_mag_success,
			R.string.response_sub_mag_exist, R.string.response_sub_mag_failure,
			R.string.response_unsub_mag_success, R.string.response_unsub_mag_exist,
			R.string.response_unsub_mag_nosub, R.string.response_unsub_mag_failure };

	protected String pid;
	/** The product's price from the page's order/class; 0 is free. */
	protected float price;
	private ProgressDialog mProgressDialog;
	/** Set once the product page is shown. */
	private boolean loaded;

	/** Overridden by the magazine screen. */
	protected boolean isMagazine() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// isMagazine only returns a constant, so it can be called here before the subclass has any
		// state of its own.
		setContentView(isMagazine() ? R.layout.sub_magazine_info : R.layout.sub_paper_info);
		pid = getIntent().getStringExtra("pid");
		findViewById(R.id.btn_subscribe).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_CONFIRM_SUBSCRIBE);
			}
		});
		findViewById(R.id.btn_unsubscribe).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_CONFIRM_UNSUBSCRIBE);
			}
		});
		request(getIntent().getStringExtra("url"), NetworkRequestAsyncTask.TYPE_PAGE, R.string.loading);
	}

	private void request(String url, int type, int message) {
		// Indeterminate and cancelable. Each request replaces the stored dialog, so a result only
		// dismisses the latest one.
		mProgressDialog = ProgressDialog.show(this, null, getString(message), true, true);
		new NetworkRequestAsyncTask(this, this, false, type).execute(url);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Activity keeps the created dialog per id and reuses it, so sub and the message are fixed
		// per id, while pid is read when OK is pressed.
		if (id != DIALOG_CONFIRM_SUBSCRIBE && id != DIALOG_CONFIRM_UNSUBSCRIBE) {
			return super.onCreateDialog(id);
		}
		final boolean sub = id == DIALOG_CONFIRM_SUBSCRIBE;
		int message = sub ? (isMagazine() ? R.string.confirm_subscribe_magazine : R.string.confirm_subscribe_paper)
				: (isMagazine() ? R.string.confirm_unsubscribe_magazine : R.string.confirm_unsubscribe_paper);
		return new AlertDialog.Builder(this).setTitle(R.string.dialog_title_tip).setMessage(message)
				.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						request((sub ? NetworkRequest.URI_SUB : NetworkRequest.URI_UNSUB) + "?pid=" + pid,
								NetworkRequestAsyncTask.TYPE_RESPONSE, R.string.dialog_subscribe_loading);
					}
				}).setNegativeButton(R.string.common_cancel, null).create();
	}

	public void handleResult(AsyncTaskResult result) {
		if (isFinishing() || result == null) {
			return;
		}
		// Bitmap results come from the image queues, not from a request, so they leave the
		// progress dialog alone.
		if (result.getBitmap() != null) {
			renderImage(result.getInfo(), result.getBitmap());
			return;
		}
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		if (!result.isSuccess() && !loaded) {
			// the product page could not be had: warn, and offer to leave
			showDialog(DIALOG_NETWORK_INVALID_AND_WARN);
		} else if (!result.isSuccess()) {
			// A failure once the page is shown, such as a failed subscribe, is passed to
			// InitAppParams instead.
			new InitAppParams(getApplicationContext()).handleExceptionResult(result);
		} else if (result.getXmlObject() instanceof XmlResponse) {
			handleResponse((XmlResponse) result.getXmlObject());
		} else {
			// Any other successful result is taken to be the product page.
			render((XmlPage) result.getXmlObject());
		}
	}

	private void handleResponse(XmlResponse response) {
		int code = response.getResponse_code();
		// A code listed once shows one toast, and a code that is not listed shows none. For
		// example, RESPONSE_UNSUB_NOSUB sits at index 5, so a magazine gets
		// response_unsub_mag_nosub.
		for (int i = 0; i < CODES.length; i++) {
			if (CODES[i] == code) {
				ToastUtil.ToastShort(this, (isMagazine() ? MAGAZINE_TOASTS : PAPER_TOASTS)[i]);
			}
		}
		if (code == XmlResponse.RESPONSE_SUB_SUCCESS || code == XmlResponse.RESPONSE_UNSUB_SUCCESS) {
			// the subscribed list reloads when it shows again
			ViewOnlinePaperActivity.isrefresh = true;
		}
		if (code == XmlResponse.RESPONSE_SUB_SUCCESS) {
			// Only a successful subscribe refreshes; an unsubscribe only marks the list for
			// reload.
			refresh("0,1,2,3");
		}
	}

	/** Shows the type 6 block's item (image, then introduction text) and the order's price. */
	protected void render(XmlPage page) {
		// loaded stays false here, so a later failed request still offers to leave.
		if (page.getElements() == null) {
			ToastUtil.ToastShort(this, R.string.load_data_fail);
			return;
		}
		// Set before parsing, so any failure after a non-empty page counts as a failed later
		// request.
		loaded = true;
		CacheImgAsyntaskQueue queue = new CacheImgAsyntaskQueue(this, this);
		for (Object o : page.getElements()) {
			if (o instanceof XmlOrder && ((XmlOrder) o).getElements() != null) {
				// Takes the base price of the order's first class. With several orders the last
				// one wins, and with none price stays 0 on a fresh screen, shown as 价格：免费. A price
				// of 5 prints as 价格：5.0元, because a float prints with a decimal part.
				price = ((XmlClass) ((XmlOrder) o).getElements().get(0)).getBase_price();
			} else if (o instanceof XmlBlock && ((XmlBlock) o).getBlockType() == XmlBlock.BLOCK_TYPE_BOOK_DETAIL) {
				// Only the first item of the detail block is shown.
				XmlItem item = (XmlItem) ((XmlBlock) o).getElements().get(0);
				((TextView) findViewById(R.id.paper_name)).setText(item.getTitle());
				((TextView) findViewById(R.id.paper_category)).setText(item.getName());
				((TextView) findViewById(R.id.paper_update_time)).setText(item.getPubTime());
				List elements = item.getElements();
				for (int i = 0; elements != null && i < elements.size(); i++) {
					XmlObject e = (XmlObject) elements.get(i);
					if (e instanceof XmlImage) {
						// Images are keyed by pid so that renderImage can tell the product icon
						// apart from other cached images. If there are several texts, the last one
						// stays.
						queue.addCacheImage(pid, ((XmlImage) e).getSrc());
					} else if (e instanceof XmlText) {
						((TextView) findViewById(R.id.txt_intro_content)).setText(((XmlText) e).getText());
					}
				}
			}
		}
		((TextView) findViewById(R.id.paper_price)).setText(price > 0 ? "价格：" + price + "元" : "价格：免费");
		// Fetching starts only after every image has been queued.
		queue.execute((String) null);
	}

	protected void renderImage(String key, Bitmap bitmap) {
		// Other keys are ignored here; the magazine screen passes them on to its grid.
		if (TextUtils.equals(key, pid)) {
			((ImageView) findViewById(R.id.paper_info_icon)).setImageBitmap(bitmap);
		}
	}
}
