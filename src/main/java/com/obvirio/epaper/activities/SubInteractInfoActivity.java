/*
 * Shows one interactive topic with its title, brief text and a paged list of comments fetched from
 * the network. onCreate sets the layout and calls initUI, which takes the topic from the launching
 * intent, builds a default comment URL if the topic has none, and requests page 1 through
 * NetworkRequestAsyncTask, whose result comes back in handleResult. Later pages are fetched by
 * LoadInteractInfoTask when the list footer is tapped. Both paths end in renderView, which appends
 * the parsed comments to the shared adapter and puts the footer back only while fewer comments
 * have loaded than the server's total. Posting a comment or choosing refresh restarts the activity
 * with the same intent, which resets all paging state.
 */
package com.obvirio.epaper.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obvirio.epaper.InitAppParams;
import com.obvirio.epaper.activities.adapter.InteractInfoListAdapter;
import com.obvirio.epaper.common.InteractiveTopic;
import com.obvirio.epaper.common.TopicComment;
import com.obvirio.epaper.core.AsyncTaskResult;
import com.obvirio.epaper.core.IAsyncTaskHandler;
import com.obvirio.epaper.core.NetworkRequestAsyncTask;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.net.NetworkRequest;
import com.obvirio.epaper.paper.InteractiveTopicManagerImpl;
import com.obvirio.epaper.util.ToastUtil;
import com.obvirio.epaper.xmlparser.IXmlParser;
import com.obvirio.epaper.xmlparser.PageTypeXmlParser;
import com.obvirio.epaper.xmlparser.data.XmlBlock;
import com.obvirio.epaper.xmlparser.data.XmlItem;
import com.obvirio.epaper.xmlparser.data.XmlObject;
import com.obvirio.epaper.xmlparser.data.XmlPage;
import com.obvirio.epaper.xmlparser.data.XmlText;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SubInteractInfoActivity extends Activity implements
		IAsyncTaskHandler {
	/**
	 * Request code for opening SubPostCommentActivity; onActivityResult reloads only when this
	 * code returns together with POST_RESULT_OK.
	 */
	public static final int POST_COMMENT_REQUEST = 1;
	public static final int POST_RESULT_OK = 2;
	public static final int POST_RESULT_CANCEL = 3;

	private ListView interactDetailListView = null;
	private View mFooterView = null;
	InteractInfoListAdapter mAdapter = null;
	// 互动主题
	InteractiveTopic mTopic;

	/**
	 * Number of the last page requested; the first load in initUI uses page 1.
	 */
	int mCurrentPageNum = 1;
	/**
	 * Running count of loaded comments: renderView adds each block's getNum(), and the footer
	 * click compares it with the last comment's sequence number.
	 */
	int totalComments = 0;

	/**
	 * 初始化参数
	 */
	private void initUI() {
		Intent it = getIntent();
		Bundle bundle = it.getExtras();
		// initUI expects the launching intent's extras to hold an InteractiveTopic under this key;
		// every later step reads mTopic.
		mTopic = (InteractiveTopic) bundle
				.getSerializable("key_interact_topic_info");

		// With no href on the topic, a comment-list URL is built from the topic id, so every
		// request can append "&pageNum=" to it.
		if (TextUtils.isEmpty(mTopic.getTopicHref())) {
			final String topicId = mTopic.getTopicId();
			mTopic.setTopicHref("http://msg.news-portal.example/sjbmsg/mncp/iapwis/review.do?topicId="
					+ topicId);
		}

		InteractiveTopicManagerImpl manager = new InteractiveTopicManagerImpl(this);
		manager.readTopic(mTopic.getTopicId());

		interactDetailListView = (ListView) findViewById(R.id.interact_detail_list);
		mAdapter = new InteractInfoListAdapter(this);
		mFooterView = LayoutInflater.from(this).inflate(
				R.layout.list_item_topic_detail_foot, interactDetailListView,
				false);
		mFooterView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Takes the newest comment in the adapter; if its sequence number equals the count
				// loaded so far, a toast reports the last page and nothing is requested.
				TopicComment currentComment = (TopicComment) mAdapter
						.getItem(mAdapter.getCount() - 1);
				if (currentComment.getSequenceNumber().equals(totalComments)) {
					// Last page , Do nothing
					ToastUtil.ToastShort(getBaseContext(),
							R.string.inter_tip_lastpage);
				} else {
					// get the next page comments
					LoadInteractInfoTask task = new LoadInteractInfoTask(
							SubInteractInfoActivity.this);
					// Pages start at 1, which the first load in initUI uses. The counter advances
					// before the request, so the first footer click fetches page 2. A failed request
					// steps it back, so the next click asks for the same page again.
					mCurrentPageNum++;
					// LoadInteractInfoTask shows a progress dialog and delivers its page to its
					// own onPostExecute, not to handleResult.
					task.execute(mTopic.getTopicHref() + "&pageNum="
							+ String.valueOf((mCurrentPageNum)));
				}
			}
		});

		// footer 在 setAdapter 之前加入，随后移除，需要更多页时再加回
		interactDetailListView.addFooterView(mFooterView, null, true);
		// setAdapter is called while the footer is attached, so the list is set up to take a
		// footer; removing it right away means renderView decides whether it shows.
		interactDetailListView.setAdapter(mAdapter);
		interactDetailListView.removeFooterView(mFooterView);

		// 加载界面
		TextView topicTitleView = (TextView) findViewById(R.id.interact_info_topic);
		String htmlSource = mTopic.getTopicTitle();
		topicTitleView.setText(htmlSource);

		// The activity title starts as the topic title from the intent; renderView later replaces
		// it, and the topic view, with the block title from the server.
		setTitle(htmlSource);

		TextView topicBriefView = (TextView) findViewById(R.id.interact_list_item_tittle);
		htmlSource = mTopic.getTopicText();
		topicBriefView.setText(htmlSource);

		// load comments
		NetworkRequestAsyncTask task = new NetworkRequestAsyncTask(this, this,
				true, NetworkRequestAsyncTask.TYPE_PAGE);

		// The first page goes through NetworkRequestAsyncTask with this activity as handler, so
		// its result arrives in handleResult.
		task.execute(mTopic.getTopicHref() + "&pageNum="
				+ String.valueOf((mCurrentPageNum)));
	}

	/**
	 * Finishing and restarting with the same intent rebuilds the adapter from page 1 and resets
	 * mCurrentPageNum and totalComments.
	 */
	private void refreshCommentsList() {
		Intent it = getIntent();
		finish();
		startActivity(it);
	}

	/**
	 * A null page, which LoadInteractInfoTask returns on any failure, is only logged; the list and
	 * footer stay as they were. Otherwise only the first element is read, and it must be a
	 * comment-list XmlBlock.
	 */
	private void renderView(XmlPage xmlPage) {

		if (xmlPage == null) {
			Log.w("Error occurs when load the interactive info");

		} else {

			List<XmlObject> xmlElements = xmlPage.getElements();

			if (xmlElements == null || xmlElements.isEmpty()
					|| xmlElements.size() <= 0) {
				Log.w("The interactive topic info xml template is not supported");
				return;
			}

			XmlBlock block = (XmlBlock) xmlElements.get(0);

			if (block.getBlockType() != XmlBlock.BLOCK_TYPE_COMMENT_LIST) {
				Log.w("The interactive topic info xml template is not supported");
				return;
			}

			setTitle(block.getTitle());

			TextView topicTextView = (TextView) findViewById(R.id.interact_info_topic);
			topicTextView.setText(block.getTitle());

			TextView topicBriefView = (TextView) findViewById(R.id.interact_list_item_tittle);
			topicBriefView.setText(block.getTopicBrief());

			// The block's own item count drives both loops and the running total, so the block
			// must hold at least that many elements.
			int blockNum = block.getNum();

			List<XmlObject> items = block.getElements();

			List<TopicComment> comments = new ArrayList<TopicComment>();

			List<XmlItem> xmlComments = new ArrayList<XmlItem>();
			for (int i = 0; i < blockNum; ++i) {
				xmlComments.add((XmlItem) items.get(i));
			}

			for (int i = 0; i < blockNum; ++i) {
				TopicComment comment = new TopicComment();

				XmlItem commentItem = (XmlItem) items.get(i);

				List<XmlObject> contents = commentItem.getElements();

				// An item with fewer than four children is skipped, yet it still counts toward
				// totalComments through block.getNum().
				if (contents == null || contents.isEmpty() || contents.size() < 4) {
					continue ;
				}

				// get the comment content
				XmlObject commentContentObject = contents.get(0);
				// Content, date, mobile and sequence number come from children 0 to 3 in that
				// order; each is set only when that child is an XmlText.
				if (commentContentObject instanceof XmlText) {
					comment.setComment(((XmlText) commentContentObject)
							.getText());
				}

				// get the date time object
				XmlObject dateTimeObject = contents.get(1);
				if (dateTimeObject instanceof XmlText) {
					comment.setDateTime(((XmlText) dateTimeObject).getText());
				}

				// get the mobile object
				XmlObject mobileObject = contents.get(2);
				if (mobileObject instanceof XmlText) {
					comment.setMobile(((XmlText) mobileObject).getText());
				}

				// get the xmlSequence number
				XmlObject xmlSequenceNumber = contents.get(3);
				if (xmlSequenceNumber instanceof XmlText) {
					comment.setSequenceNumber(((XmlText) xmlSequenceNumber)
							.getText());
				}

				comments.add(comment);
			}

			// binding the comments list
			// 每次改变list之前,都要把footer去掉
			if (interactDetailListView.getFooterViewsCount() > 0) {
				interactDetailListView.removeFooterView(mFooterView);
			}

			mAdapter.append(comments);
			mAdapter.notifyDataSetChanged();

			// Example with 10 comments per page and a total of 25: after page 1 the count is 10
			// and the footer returns, after page 2 it is 20, and after page 3 it is 25, so the
			// footer stays removed.
			totalComments += block.getNum();
			if (totalComments < block.getTotalnum()) {
				interactDetailListView.addFooterView(mFooterView, null, true);
			}
		}
	}

	/**
	 * 查看互动详情异步刷新
	 * 
	 * @see com.obvirio.epaper.core.IAsyncTaskHandler#handleResult(com.obvirio.epaper.core.AsyncTaskResult)
	 */
	@Override
	public void handleResult(AsyncTaskResult result) {

		if (result == null) {
			Log.w("Unexcepted async task null result object");
			return;
		}

		boolean success = result.isSuccess();

		// Failures are passed to InitAppParams.handleExceptionResult unless the activity is
		// finishing; this path leaves mCurrentPageNum alone because only the page-1 request
		// reports here.
		if (!success) {

			if (isFinishing()) {
				return;
			}

			new InitAppParams(getApplicationContext())
					.handleExceptionResult(result);

			return;
		}

		XmlObject interactInfoObject = result.getXmlObject();

		// Only an XmlPage result is rendered; any other object is logged and dropped.
		if (interactInfoObject == null
				|| !(interactInfoObject instanceof XmlPage)) {
			Log.w("Unexcepted async task result object");
			return;
		}

		renderView((XmlPage) interactInfoObject);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other request code or result, including a cancelled post, leaves the list unchanged.
		if (requestCode == POST_COMMENT_REQUEST
				&& resultCode == POST_RESULT_OK) {
			refreshCommentsList();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sub_interact_info);

		initUI();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.sub_interact_info, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if (item.getItemId() == R.id.menuItem_PostComment) {

			if (mTopic == null) {
				return false;
			}

			Intent interactsIntent = new Intent(this,
					SubPostCommentActivity.class);

			Bundle bundle = new Bundle();
			bundle.putSerializable("key_interact_topic_info", mTopic);
			interactsIntent.putExtras(bundle);

			// Waits for a result so that a successful post reloads the comment list through
			// onActivityResult.
			startActivityForResult(interactsIntent, POST_COMMENT_REQUEST);
		} else if (item.getItemId() == R.id.menuItem_Refresh) {
			refreshCommentsList();
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Fetches and parses a later comment page off the main thread. The constructor shows the
	 * dialog at once, so the task must be built on the UI thread. The dialog's cancel listener is
	 * empty, so backing out of it only closes the dialog and the request keeps running.
	 */
	class LoadInteractInfoTask extends AsyncTask<String, Void, XmlPage> {
		ProgressDialog pDialog = null;

		public LoadInteractInfoTask(Context context) {
			pDialog = new ProgressDialog(context);
			pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});

			pDialog.setCancelable(true);
			pDialog.setMessage(getResources().getString(R.string.loading));
			pDialog.show();
		}

		@Override
		protected XmlPage doInBackground(String... args) {
			InputStream input = null;
			NetworkRequest request = new NetworkRequest(
					SubInteractInfoActivity.this);

			try {
				// A thrown exception, a null stream, a failed parse or a page whose isResponse()
				// is false all return null, which onPostExecute treats as a failed load.
				input = request.buildRequestInputStream(args[0], "GET", null);
			} catch (Exception e) {
				Log.w("Exception occurs when execute the load interactive info!");
				return null;
			}

			if (input == null) {
				Log.w("Exception occurs when execute the load interactive info!");
				return null;
			}

			XmlPage xmlPage = null;

			IXmlParser parser = new PageTypeXmlParser();

			try {
				xmlPage = (XmlPage) parser.parse(input);
			} catch (Exception e) {
				Log.w("Parser the xml failure when load the interact topic info");
				return null;
			}

			if (xmlPage == null || !xmlPage.isResponse()) {
				Log.w("Parser the xml failure when execute the load interactive info task");
				return null;
			}

			return xmlPage;
		}

		@Override
		protected void onCancelled() {
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
			}

			SubInteractInfoActivity.this.finish();
		}

		@Override
		protected void onPostExecute(XmlPage xmlPage) {

			// Returns before closing the dialog and without rendering when the activity is already
			// finishing.
			if (SubInteractInfoActivity.this.isFinishing()) {
				Log.w(getClass().getName() + " is finishing.");
				return;
			}

			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
			}

			if (xmlPage == null) {
				mCurrentPageNum--;
			}
			// renderView only logs a null page, so a failed load leaves the list and footer in
			// place for another click.
			renderView(xmlPage);
		}
	}
}
