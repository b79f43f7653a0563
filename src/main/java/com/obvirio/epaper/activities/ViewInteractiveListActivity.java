/*
 * Loads and shows a list of interactive topics and keeps an unread count on the parent screen.
 * onCreate creates the topic manager and layout, then loadTopicList shows a progress dialog and
 * runs LoadTopicAsyncTask with the mShowAllTopic flag. The task reports to handleResult, which
 * either shows a network-error toast or passes the XmlPage to renderView. renderView turns the
 * XmlPage into InteractiveTopic objects for the adapter. The options menu switches between all
 * topics and the user's own topics and reloads the list, and onStart recounts unread topics after
 * returning from a topic's detail screen. Both renderView and onStart cast getParent() to
 * MainActivity and call it, so this activity must run inside a MainActivity.
 */
package com.obvirio.epaper.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvirio.epaper.InitAppParams;
import com.obvirio.epaper.activities.adapter.InteractTopicListAdapter;
import com.obvirio.epaper.common.InteractiveTopic;
import com.obvirio.epaper.core.AsyncTaskResult;
import com.obvirio.epaper.core.IAsyncTaskHandler;
import com.obvirio.epaper.core.LoadTopicAsyncTask;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.net.NetworkConnectionException;
import com.obvirio.epaper.paper.IInteractiveTopicManager;
import com.obvirio.epaper.paper.InteractiveTopicManagerImpl;
import com.obvirio.epaper.xmlparser.data.XmlBlock;
import com.obvirio.epaper.xmlparser.data.XmlItem;
import com.obvirio.epaper.xmlparser.data.XmlObject;
import com.obvirio.epaper.xmlparser.data.XmlPage;
import com.obvirio.epaper.xmlparser.data.XmlText;

import java.util.ArrayList;
import java.util.List;

public class ViewInteractiveListActivity extends Activity implements
		IAsyncTaskHandler {

	private ListView topicListView = null;
	private TextView customTitleBar;
	private IInteractiveTopicManager mInteractiveTopicManager;
	/**
	 * Selects which list LoadTopicAsyncTask fetches: true for all topics, false for the user's
	 * own. The options menu flips it, and onPrepareOptionsMenu reads it to offer only the other
	 * choice.
	 */
	private boolean mShowAllTopic = true;
	/**
	 * Kept so handleResult can dismiss the dialog that the latest loadTopicList opened; each
	 * reload replaces the reference.
	 */
	private ProgressDialog reloadProgressDialog;
	/**
	 * Raw list of InteractiveTopic built by renderView. It stays null until the first successful
	 * render, which is how onStart knows whether there is anything to recount.
	 */
	private List mTopicList;
	private static final int DIALOG_TOPIC_DATA_NONE = 1;

	private void initComponent() {
		View v = View.inflate(this, R.layout.view_interactive_list, null);
		setContentView(v);
		
		customTitleBar = (TextView) v.findViewById(R.id.custom_title_bar);
		customTitleBar.setText(R.string.sub_interact_info);

		// The adapter starts empty and is filled later by renderView through initList.
		topicListView = (ListView) v.findViewById(R.id.interact_topic_item_list);
		topicListView.setAdapter(new InteractTopicListAdapter(this));
		topicListView.setOnItemClickListener(new InteractTopicOnItemClickListener());
		
		// Loading starts straight away, so the list is requested as soon as the layout exists.
		loadTopicList();
	}

	private void loadTopicList() {
		// The last two arguments make the dialog indeterminate and cancelable; cancelling it only
		// hides the dialog and does not stop the task.
		reloadProgressDialog = ProgressDialog.show(
				this,
				getResources().getString(R.string.common_alart),
				getResources().getString(R.string.loading),
				true,
				true);

		// This activity is passed as the IAsyncTaskHandler, so the task's outcome comes back
		// through handleResult.
		new LoadTopicAsyncTask(this, this).execute(mShowAllTopic);
	}
	
	private void renderView(XmlPage page) {
		if (page == null) {
			Log.w("Error occurs when load the interactive list");
		} else {
			List xml_elements = page.getElements();

			// A null or empty element list is logged and nothing is rendered, leaving the previous
			// list on screen.
			if (xml_elements == null || xml_elements.isEmpty()
					|| xml_elements.size() <= 0) {
				Log.w("The interactive topic list xml template is not supported");
			} else {

				// 第一个必定是包含了所有主题列表的块
				XmlBlock topic_list_blk = (XmlBlock) xml_elements.get(0);

				// 4 = 主题列表块
				if (topic_list_blk.getBlockType() != XmlBlock.BLOCK_TYPE_TEXT_LINK_LIST) {
					Log.w("The interactive topic list xml template is not supported");
					return;
				}

				// The loop is driven by the block's declared count rather than the list size, so
				// getNum() must not exceed the element count or get(i) throws.
				int topic_num = topic_list_blk.getNum();
				List elements = topic_list_blk.getElements();
				InteractiveTopic interactive_topic;
				mTopicList = new ArrayList();
				int unread_topic_num = 0;
				for (int i = 0; i < topic_num; i++) {
					interactive_topic = new InteractiveTopic();
					XmlItem item = (XmlItem) elements.get(i);
					interactive_topic.setTopicId(item.getId());
					interactive_topic.setTopicHref(item.getHref());
					List item_elements = item.getElements();
					// The first three children are read as title, text and latest comment time. An
					// item with only two children is skipped before it is added, so it neither
					// appears in the list nor counts as unread.
					if (item_elements == null
							|| item_elements.isEmpty()
							|| item_elements.size() < 3) {
						continue;
					}

					XmlObject xml_obj = (XmlObject) item_elements.get(0);
					if (xml_obj instanceof XmlText) { // 主题标题
						interactive_topic.setTopicTitle(((XmlText) xml_obj)
								.getText());
					}

					xml_obj = (XmlObject) item_elements.get(1);
					if (xml_obj instanceof XmlText) { // 主题内容
						interactive_topic.setTopicText(((XmlText) xml_obj)
								.getText());
					}

					xml_obj = (XmlObject) item_elements.get(2);
					if (xml_obj instanceof XmlText) { // 最新评论时间
						interactive_topic.setLatestCommentTime(((XmlText) xml_obj)
								.getText());

						// A topic counts as unread only when the manager exists and has no read
						// record for its id; with a null manager nothing is marked or counted
						// unread. Only items whose third child is XmlText reach this check.
						boolean is_unread = mInteractiveTopicManager != null
								&& !mInteractiveTopicManager
										.hasReadTopic(interactive_topic.getTopicId());
						
						if (is_unread) {
							interactive_topic.setRead(false);
							unread_topic_num++;
						}
					}
					
					mTopicList.add(interactive_topic);
				}
				
				// Reports the unread total to the hosting MainActivity, for example 3 when three
				// of the parsed topics have no read record.
				MainActivity parent_activity = (MainActivity) getParent();
				parent_activity.notifyUnread(MainActivity.TYPE_INTERACTIVE_LIST, unread_topic_num);

				((InteractTopicListAdapter) topicListView.getAdapter())
						.initList(mTopicList);
				((InteractTopicListAdapter) topicListView.getAdapter()).notifyDataSetChanged();
				
				// 给没有评论的情况做下提示
				if (mTopicList.size() == 0)
					showDialog(DIALOG_TOPIC_DATA_NONE);

				requestFocus();
			}
		}
	}

	/**
	 * Makes the window's decor view focusable, including in touch mode, and gives it focus. It
	 * runs after rendering, after each task result and on resume.
	 */
	private void requestFocus() {
		if (getWindow().getDecorView() != null) {
			getWindow().getDecorView().setFocusable(true);
			getWindow().getDecorView().setFocusableInTouchMode(true);
			getWindow().getDecorView().requestFocus();
		}
	}

	/**
	 * Opens SubInteractInfoActivity for the tapped topic and passes the whole InteractiveTopic as
	 * a Serializable extra under "key_interact_topic_info".
	 */
	class InteractTopicOnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView parent, View view, int position,
				long id) {

			InteractiveTopic topic_item = (InteractiveTopic) parent.getAdapter().getItem(
					position);

			if (topic_item == null)
				Log.w("Unexcepted click topic item when view interactive list");
			else {
				Intent i = new Intent(ViewInteractiveListActivity.this,
						SubInteractInfoActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("key_interact_topic_info",
						topic_item);
				i.putExtras(bundle);
				startActivity(i);
			}

		}

	}
	
	/************************************** Asnchronize callback ******************************************/
	@Override
    public void handleResult(AsyncTaskResult asyncResult) {
		Log.d("------------------------handle result------------------------");
		// Focus is taken and the progress dialog dismissed before branching, so both happen on
		// success, failure and null results alike.
		requestFocus();
		
		if (reloadProgressDialog != null && reloadProgressDialog.isShowing())
			reloadProgressDialog.dismiss();
		
		if (asyncResult == null) {
			Log.w("Unexcepted async task null result object");
		} else if (!asyncResult.isSuccess()) {
			// No toast is raised once the activity is finishing. A NetworkConnectionException
			// supplies its own message type, and any other exception uses message type 0.
			if (!isFinishing()) {
				// 处理网络错误
				InitAppParams init_params = new InitAppParams(
						getApplicationContext());
				Exception e = asyncResult.getException();

				if (e instanceof NetworkConnectionException)
					init_params.handleMessageByToast(((NetworkConnectionException) e)
							.getMsgType());
				else {
					init_params.handleMessageByToast(0);
					Log.w("Network connection");
				}
			}
		} else {
			//成功结果
			
			XmlObject obj = asyncResult.getXmlObject();
			// Only an XmlPage is rendered; any other result object is logged and ignored.
			if (obj == null || !(obj instanceof XmlPage))
				Log.w("Unexcepted async task result object");
			else
				renderView((XmlPage) obj);
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created before initComponent starts the load, so renderView can check read state when
		// the result arrives.
		mInteractiveTopicManager = new InteractiveTopicManagerImpl(this);
		
		initComponent();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;

		switch (id) {
		case DIALOG_TOPIC_DATA_NONE:
			result = new AlertDialog.Builder(this)
					.setTitle(R.string.common_alart)
					.setMessage(R.string.interactive_data_none)
					.setPositiveButton(R.string.common_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create();
			break;
		default:
			// Any other dialog id falls back to the platform's default handling.
			result = super.onCreateDialog(id);
		}

		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Both menus are always inflated; onPrepareOptionsMenu hides whichever item matches the
		// current mode.
		inflater.inflate(R.menu.view_interactive_list, menu);
		inflater.inflate(R.menu.view_user_interactive_list, menu);
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Any selected item triggers a reload, even one that matches neither id, in which case the
		// mode and title stay unchanged.
		if (item.getItemId() == R.id.all_topic_list) {
    		mShowAllTopic = true;
    		customTitleBar.setText(R.string.sub_interact_info);
    		
    	} else if (item.getItemId() == R.id.user_topic_list) {
    		mShowAllTopic = false;
    		customTitleBar.setText(R.string.sub_user_interact_info);
    	}
		loadTopicList();
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Only the item that switches away from the current mode is visible. For example, while
		// all topics are shown, only the user-topic item appears.
		menu.findItem(R.id.all_topic_list).setVisible(!mShowAllTopic);
		menu.findItem(R.id.user_topic_list).setVisible(mShowAllTopic);
		
		return true;
	}
	
	@Override
    protected void onResume() {
		super.onResume();
		requestFocus();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Recounts unread topics each time the activity becomes visible, for example after a topic
		// was opened in SubInteractInfoActivity. Topics now recorded as read get setRead(true),
		// and the new total goes to the parent. With 5 topics of which 2 were just read, 3 is
		// reported. Nothing happens before the first successful render.
		if (mTopicList != null) {
			int unread_num = 0;
			for (InteractiveTopic topic : (List<InteractiveTopic>) mTopicList) {
				boolean is_unread = mInteractiveTopicManager != null
						&& !mInteractiveTopicManager.hasReadTopic(topic.getTopicId());
				if (is_unread)
					unread_num++;
				else
					topic.setRead(true);
				
			}
			
			if (topicListView != null)
				((InteractTopicListAdapter) topicListView.getAdapter()).notifyDataSetChanged();
	
			MainActivity parent_activity = (MainActivity) getParent();
			parent_activity.notifyUnread(MainActivity.TYPE_INTERACTIVE_LIST, unread_num);
	
			requestFocus();
		}
	}
}
