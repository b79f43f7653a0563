/*
 * Hosts five tab screens inside one window: each bottom radio button starts its screen through the
 * LocalActivityManager and swaps that screen's decor view into the container. On creation it
 * builds the layout, then either shows an exit-only dialog when no UID is stored and the network
 * is unusable, or requests a new UID in the background. Only after a UID arrives does it pick the
 * first tab: the local shelf if the intent asks for it or papers exist, otherwise the subscription
 * home. Back is intercepted to close the local-paper search panel first, and otherwise to confirm
 * exit and report the quit. A thread started in onCreate waits ten seconds before posting a
 * version check to the UI thread.
 */
package com.obvirio.epaper.activities;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obvirio.epaper.ConfigureManager;
import com.obvirio.epaper.activities.adapter.TaskListAdapter;
import com.obvirio.epaper.cache.Cache;
import com.obvirio.epaper.core.VersionChecker;
import com.obvirio.epaper.db.DatabaseHelper;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.net.ConnectionException;
import com.obvirio.epaper.net.NetConnection;
import com.obvirio.epaper.paper.PaperShelfManager;
import com.obvirio.epaper.paper.PaperSubscribeManager;
import com.obvirio.epaper.util.Common;
import com.obvirio.epaper.util.MagStatReportManager;
import com.obvirio.epaper.util.PaperSharePreference;
import com.obvirio.epaper.xmlparser.IXmlParser;
import com.obvirio.epaper.xmlparser.ResponseTypeXmlParser;
import com.obvirio.epaper.xmlparser.data.XmlResponse;

import java.io.IOException;
import java.io.InputStream;

/**
 * 底部按钮控制显示的内容
 */
public class MainActivity extends ActivityGroup {
	/**
	 * Owns the embedded tab activities; dispatchKeyEvent reads its current id, which is the simple
	 * class name that updateView passed as the id.
	 */
	private LocalActivityManager mActivityManager;

	/**
	 * Selects which badge notifyUnread updates; any value other than TYPE_INTERACTIVE_LIST falls
	 * back to the local-paper badge.
	 */
	protected static final int TYPE_LOCAL_PAPER = 0x01;
	protected static final int TYPE_INTERACTIVE_LIST = 0x02;

	private ViewGroup mContainer;
	RadioButton mBtnStand;
	RadioButton mBtnPaper;
	RadioButton mBtnOnline;
	RadioButton mBtnInteractive;
	RadioButton mBtnMore;
	/**
	 * Must equal the simple class name of ViewLocalPaperActivity, because updateView uses
	 * getSimpleName() as the embedded activity id and dispatchKeyEvent compares against this
	 * string.
	 */
	private final String ACTIVITY_NAME_NEWS_BOX = "ViewLocalPaperActivity";
	private ConfigureManager mConfigureManager;
	private PaperShelfManager mPaperShelfManager;
	private PaperSharePreference prefs;

	/**
	 * Each branch lets updateView uncheck every button first and then checks the tapped one, so
	 * exactly one tab ends up checked; clicks from any other view fall through with no effect.
	 */
	View.OnClickListener onClickHandler = new View.OnClickListener() {
		public void onClick(View v) {
			if (v.getId() == R.id.main_bottom_stand) {
				updateView(ViewSubscribeHomeActivity.class);
				mBtnStand.setChecked(true);
			} else if (v.getId() == R.id.main_bottom_paper) {
				updateView(ViewLocalPaperActivity.class);
				mBtnPaper.setChecked(true);
			} else if (v.getId() == R.id.main_bottom_online) {
				updateView(ViewOnlineNewsActivity.class);
				mBtnOnline.setChecked(true);
			} else if (v.getId() == R.id.main_bottom_interact) {
				updateView(ViewInteractiveListActivity.class);
				mBtnInteractive.setChecked(true);
			} else if (v.getId() == R.id.main_bottom_more) {
				updateView(ViewMoreSettingsActivity.class);
				mBtnMore.setChecked(true);
			}

			return;
		}
	};

	/**
	 * 初始化页面
	 */
	private void initUI() {

		// Enable the indeterminate progress bar in the title.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		// The requestWindowFeature call above has to come before this, since Android rejects
		// window features once content has been set.
		setContentView(R.layout.main);
		setProgressBarIndeterminateVisibility(false);
		mContainer = (ViewGroup) this.findViewById(R.id.main_container);
		mActivityManager = this.getLocalActivityManager();
		mConfigureManager = new ConfigureManager(this);

		mBtnStand = (RadioButton) findViewById(R.id.main_bottom_stand);
		mBtnStand.setOnClickListener(onClickHandler);
		// The stand tab starts checked, though no screen is loaded into the container until a UID
		// has been obtained.
		mBtnStand.setChecked(true);
		mBtnPaper = (RadioButton) findViewById(R.id.main_bottom_paper);
		mBtnPaper.setOnClickListener(onClickHandler);
		mBtnOnline = (RadioButton) findViewById(R.id.main_bottom_online);
		mBtnOnline.setOnClickListener(onClickHandler);
		mBtnInteractive = (RadioButton) findViewById(R.id.main_bottom_interact);
		mBtnInteractive.setOnClickListener(onClickHandler);
		mBtnMore = (RadioButton) findViewById(R.id.main_bottom_more);
		mBtnMore.setOnClickListener(onClickHandler);

		prefs = new PaperSharePreference(this);
		mPaperShelfManager = new PaperShelfManager(this);
	}

	/**
	 * Ids passed to showDialog and resolved in onCreateDialog.
	 */
	private final int DIALOG_NETWORK_INVALID_AND_UID_NULL = 0x01;
	private final int DIALOG_NETWORK_GET_UID_FAIL = 10001;



	/**
	 * The menu key on the local-paper tab opens that embedded activity's options menu. Back on
	 * key-down first tries to hide that tab's search panel; only when nothing was hidden does it
	 * show an exit confirmation, whose OK button reports the quit and finishes. Every other key,
	 * including back key-up, goes to the default dispatch, and true is returned whenever the event
	 * was handled here.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean res = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_MENU
				&& ACTIVITY_NAME_NEWS_BOX.equals(
						mActivityManager.getCurrentId())) {
			mActivityManager.getCurrentActivity().openOptionsMenu();
			res = true;
		} else if (event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// toggleSearchPanel returns true only when a visible plate was actually hidden, so
			// exitSearchMode runs just when a search was really closed.
			if (ACTIVITY_NAME_NEWS_BOX.equals(mActivityManager.getCurrentId())
					&& toggleSearchPanel(mActivityManager.getCurrentActivity()
							.findViewById(R.id.search_plate), false)) {
				((ViewLocalPaperActivity) mActivityManager.getCurrentActivity())
						.exitSearchMode();
				res = true;
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.common_alart);
				builder.setMessage(R.string.common_exit_message);
				builder.setNegativeButton(R.string.common_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				builder.setPositiveButton(R.string.common_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								reportClientQuit();
								MainActivity.this.finish();
							}
						});
				builder.show();
				res = true;
			}

		} else {
			res = super.dispatchKeyEvent(event);
		}

		return res;
	}

	/**
	 * Clears the image loader's memory cache and all tab checks, then starts the target under its
	 * simple class name, forwarding this activity's intent extras. The returned window's decor
	 * view replaces whatever the container held, so one tab screen is attached at a time; callers
	 * check the matching button afterwards.
	 */
	final void updateView(Class clazz) {
		ImageLoader.getInstance().clearMemoryCache();
		mBtnStand.setChecked(false);
		mBtnPaper.setChecked(false);
		mBtnOnline.setChecked(false);
		mBtnInteractive.setChecked(false);
		mBtnMore.setChecked(false);
		Bundle bundle = getIntent().getExtras();
		Intent i = new Intent(this, clazz);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (bundle != null) {
			i.putExtras(bundle);
		}
		Window w = mActivityManager.startActivity(clazz.getSimpleName(), i);
		View view = w.getDecorView();
		mContainer.removeAllViews();
		mContainer.addView(view);
	}

	/**
	 * Queues a quit statistics report whose cache uuid is the current time in milliseconds as
	 * text, e.g. 1700000000000 becomes "1700000000000".
	 */
	final void reportClientQuit() {
		MagStatReportManager mgrMagStat = new MagStatReportManager(this);
		Cache cache = new Cache();
		cache.setUuid("" + System.currentTimeMillis());
		mgrMagStat.addReportTask(cache, 0, 2);
	}

	/**
	 * Reads the "tabname" extra: only the value "local" opens the local-paper tab and returns
	 * true; a missing or other value returns false so the caller chooses the default tab.
	 */
	boolean initExtraBarView() {
		boolean shown = false;

		// 检查tab名字
		String tabName = getIntent().getStringExtra("tabname");
		if (tabName != null) {
			if (tabName.equals("local")) {
				updateView(ViewLocalPaperActivity.class);
				mBtnPaper.setChecked(true);
				shown = true;
			}
		}
		return shown;
	}

	/**
	 * 检查书架中的报纸是否过期？
	 */
	class CheckPaperOverdueTask extends
			AsyncTask<String, Integer, XmlResponse> {
		/**
		 * Requests params[0], passes the stream through Common.printInputStream and parses it as
		 * an XmlResponse. A network or other error leaves the stream null and yields null; a parse
		 * failure also yields null, and the stream is closed in either case.
		 */
		@Override
		protected XmlResponse doInBackground(String... params) {
			final String url = params[0];
			NetConnection conn = new NetConnection(MainActivity.this);
			InputStream in = null;
			try {
				in = conn.requestGetInputStream(url);
				in = Common.printInputStream(in);
			} catch (ConnectionException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (in == null) {
				Log.w("Check Paper Overdue input stream is null.");
				return null;
			}

			IXmlParser parser = new ResponseTypeXmlParser();
			XmlResponse response = null;
			try {
				response = (XmlResponse) parser.parse(in);
			} catch (Exception e) {
				Log.w("Parser xml failure when check the paper overdue");
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			return response;
		}

		@Override
		protected void onPostExecute(XmlResponse response) {
			// Skips the result when the activity is finishing or no response was parsed.
			if (isFinishing() || response == null) {
				return;
			}

			if (response.getResponse_code() != 0) {
				return;
			}
		}
	}

	/**
	 * 显示或隐藏搜索栏；状态未改变时返回false
	 */
	protected boolean toggleSearchPanel(View view, boolean show) {
		// A null view, or one without a search plate, counts as no change and returns false.
		if (view == null) {
			return false;
		}

		View plate = view.findViewById(R.id.search_plate);
		if (plate == null) {
			return false;
		}

		// Showing is a no-op when the plate is already VISIBLE, hiding only when it is already
		// GONE; an INVISIBLE plate is therefore both shown and hidden as a change.
		if (show) {
			if (plate.getVisibility() == View.VISIBLE) {
				return false;
			}

			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(plate.getWindowToken(), 0);
			plate.setVisibility(View.VISIBLE);
			plate.requestFocus();
		} else {
			if (plate.getVisibility() == View.GONE) {
				return false;
			}

			// Hides the input method
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(plate.getWindowToken(), 0);
			plate.setVisibility(View.GONE);
			((EditText) view.findViewById(R.id.search_src_text)).setText("");
			if (view instanceof ListView) {
				TaskListAdapter adapter = (TaskListAdapter) ((ListView) view)
						.getAdapter();
				adapter.clearFilter();
				adapter.refresh();
			}
		}

		return true;
	}

	/**
	 * Shows a cancelable loading dialog as soon as it is constructed, so it must be built on the
	 * UI thread; cancelling only dismisses the dialog and leaves the UID request running.
	 */
	class RequestUID extends AsyncTask<String, Integer, String> {
		ProgressDialog mProgressDialog;
		private Context mContext;
		private PaperSubscribeManager mPaperSubscribeManager;

		public RequestUID(Context context) {
			this.mContext = context;
			mPaperSubscribeManager = new PaperSubscribeManager(mContext);
			mProgressDialog = new ProgressDialog(context);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					mProgressDialog.dismiss();
				}
			});
			mProgressDialog.setCancelable(true);
			mProgressDialog.setMessage(MainActivity.this.getResources()
					.getString(R.string.loading));
			mProgressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			return mPaperSubscribeManager.getNewUID();
		}

		/**
		 * Does nothing if the activity is already finishing. An empty or null UID shows the
		 * failure dialog, which finishes the activity; a non-empty one first loads the starting
		 * tab and is then saved under "uid" in the default shared preferences.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (MainActivity.this.isFinishing()) {
				Log.w(this.getClass().getName() + " is finishing.");
				return;
			}
			// 数据回来后，消失dialog
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			if (TextUtils.isEmpty(result)) {
				showDialog(DIALOG_NETWORK_GET_UID_FAIL);

			} else {
				initBarView();
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
				editor.putString("uid", result);
				editor.commit();
			}

		}
	}

	/**
	 * With no stored UID, a missing network or the CMMM default APN leads to the exit-only dialog;
	 * in every other case, including when a UID is already stored, a new UID request runs.
	 */
	protected void loadUID() {
		// 若无UID且未连接网络 或 处于CMMM 代理接入点，给出DIALOG
		if (TextUtils.isEmpty(mConfigureManager.getUID())
				&& (!Common.checkNetWorkState(this)
						|| Common.isCMMMDefaultAPNAvailable(this))) {
			showDialog(DIALOG_NETWORK_INVALID_AND_UID_NULL);
		} else {
			new RequestUID(this).execute();
		}
	}

	/**
	 * An intent-selected tab wins; otherwise the paper count decides, e.g. a count of 3 opens
	 * ViewLocalPaperActivity and 0 opens ViewSubscribeHomeActivity.
	 */
	private void initBarView() {
		// 通知来激活其他界面
		if (!initExtraBarView()) {
			if (mPaperShelfManager.statisticsPaperCount() > 0) {
				updateView(ViewLocalPaperActivity.class);
				mBtnPaper.setChecked(true);
			} else {
				updateView(ViewSubscribeHomeActivity.class);
				mBtnStand.setChecked(true);
			}
		}
	}

	/**
	 * A positive amount becomes the badge text, e.g. 5 shows "5"; zero or a negative amount hides
	 * the badge.
	 */
	protected void notifyUnread(int type, int amount) {
		TextView unread = null;
		if (type == TYPE_INTERACTIVE_LIST) {
			unread = (TextView) findViewById(R.id.unread_interact);
		} else {
			unread = (TextView) findViewById(R.id.unread_local_paper);
		}

		if (amount > 0) {
			unread.setText("" + amount);
			unread.setVisibility(View.VISIBLE);
		} else {
			unread.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// initUI must run before loadUID, because loadUID reads mConfigureManager and its
		// callbacks use the buttons and container set up there.
		initUI();
		loadUID();
		/* Check the latest version */
		new CheckVersion().start();
	}

	/**
	 * Runs off the UI thread so the ten-second sleep never blocks the screen; an interrupt only
	 * cuts the wait short and the running check still follows.
	 */
	class CheckVersion extends Thread{
		public void run() {
			// 等待10秒，检查升级
			try {
				sleep(1000 * 10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			//判断当前是否处于最上部
			String activityName = MainActivity.class.getName();
			// The upgrade prompt is skipped unless MainActivity is still running. check() is posted
			// to the UI thread.
			if(!Common.isActivityRunning(getApplication(), activityName)){
				return;
			}
			
			/*升级提示*/
			runOnUiThread(new Runnable() {
				public void run() {
					new VersionChecker(MainActivity.this, false, false , false).check();
				}
			});
		}
	}
	
	/**
	 * Both custom dialogs are non-cancelable and their single button finishes the activity, so a
	 * missing UID ends the session either way; other ids go to the default handler.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;
		switch (id) {
		case DIALOG_NETWORK_INVALID_AND_UID_NULL:
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.dialog_title_tip)
					.setMessage(R.string.dialog_network_invaild_and_uid_null)
					.setCancelable(false)
					.setPositiveButton(R.string.common_exit,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									MainActivity.this.finish();
								}
							});
			dialog = builder.create();
			break;
		case DIALOG_NETWORK_GET_UID_FAIL:
			AlertDialog.Builder builderFailed = new AlertDialog.Builder(this)
					.setTitle(R.string.common_alart)
					.setMessage(R.string.can_not_getuid).setCancelable(false)
					.setPositiveButton(R.string.common_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									MainActivity.this.finish();
								}
							});
			dialog = builderFailed.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 关闭数据库连接
		DatabaseHelper helper = new DatabaseHelper(this);
		helper.closeDB();

		// 清楚内存
		if (mContainer != null) {
			mContainer.destroyDrawingCache();
		}
		if (mActivityManager != null) {
			mActivityManager.removeAllActivities();
		}
	}
}
