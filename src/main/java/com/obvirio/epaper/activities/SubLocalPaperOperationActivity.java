/*
 * Lets the user tick papers in a multi-choice list and then delete or lock them in one batch.
 * onCreate calls initUI, which reads the operation type from the intent extras, attaches one
 * shared ButtonOnClickListener to all three buttons, and binds a BatOperateTaskListAdapter. The
 * operation button shows a confirmation dialog before batchDelete, or calls batchLock directly.
 * Each of these walks the checked positions, hands LocalPaperInfo entries to the paper shelf
 * manager and DownloadXebPaperTask entries to the binder service, refreshes the adapter, sets
 * RESULT_OK and finishes. onDestroy calls cleanFilter on the adapter to restore its list.
 */
package com.obvirio.epaper.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.obvirio.epaper.activities.adapter.BaseTaskListAdapter;
import com.obvirio.epaper.activities.adapter.BatOperateTaskListAdapter;
import com.obvirio.epaper.cache.Cache;
import com.obvirio.epaper.cache.LocalPaperInfo;
import com.obvirio.epaper.download.task.DownloadXebPaperTask;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.service.NotificationManagerImpl;
import com.obvirio.epaper.util.ToastUtil;

import java.util.List;

/**
 * 报纸删除，锁定操作
 */
public class SubLocalPaperOperationActivity extends BasePaperListActivity {

	/**
	 * Intent extra keys; initUI reads KEY_OPT_TYPE with getInt, so a missing value gives 0, which
	 * is the delete operation.
	 */
	public static final String KEY_OPT_TYPE = "operator";
	public static final String KEY_OPT_DATA = "tasks";

	public static final int OPERATION_TYPE_DELETE = 0;
	public static final int OPERATION_TYPE_LOCK = 1;

	/** 0 为 删除 ，1为 加锁 */
	private int type = OPERATION_TYPE_DELETE;

	/**
	 * The check-all button works as a toggle based on its current label: if the label contains the
	 * check-all text every row is checked, and if it contains the cancel text every row is
	 * unchecked. Any other label leaves the rows as they are. The adapter's updateButton then gets
	 * the root view.
	 */
	private void batchCheck() {
		int totalCount = mListView.getAdapter().getCount();

		Button selectButton = (Button) findViewById(R.id.button_check_all);

		String textString = selectButton.getText().toString();

		for (int i = 0; i < totalCount; i++) {
			if (textString
					.contains(getResources().getString(R.string.common_check_all))) {
				mListView.setItemChecked(i, true);
			} else if (textString
					.contains(getResources().getString(R.string.common_check_cancel))) {
				mListView.setItemChecked(i, false);
			}
		}

		BatOperateTaskListAdapter taskListAdapter = (BatOperateTaskListAdapter) mListView
				.getAdapter();
		taskListAdapter.updateButton(mListView.getRootView());
	}

	/**
	 * Checked positions index the adapter's getTotalList, so that list must match the rows shown.
	 * Entries whose value is false (rows ticked and then unticked) are skipped; for example
	 * {0:true, 2:false, 3:true} handles positions 0 and 3. If the shelf manager or binder service
	 * is null the method returns at once, keeping the deletions already made but skipping the
	 * toast, result and finish.
	 */
	final void batchDelete() {

		SparseBooleanArray checkedItems = mListView.getCheckedItemPositions();

		for (int i = 0; i < checkedItems.size(); i++) {

			if (checkedItems.valueAt(i)) {
				int position = checkedItems.keyAt(i);

				// 报纸列表
				List<?> papers = ((BaseTaskListAdapter) mListView
						.getAdapter()).getTotalList();

				Cache cache = (Cache) papers.get(position);

				if (cache instanceof LocalPaperInfo) {

					if (mPaperShelfManager == null) {
						Log.w("Unexcepted PaperShelfManager");
						return;
					}

					LocalPaperInfo localPaperInfo = (LocalPaperInfo) cache;

					mPaperShelfManager.deletePaper(localPaperInfo);

					// 记录已删除的报纸
					mPaperShelfManager.addPaperToDeletedPaper(localPaperInfo);
					continue;

				} else if (cache instanceof DownloadXebPaperTask) {

					if (mIBinderService == null) {
						Log.w("Unexcepted IBinder Serivce");
						return;
					}
					DownloadXebPaperTask task = (DownloadXebPaperTask) cache;
					mIBinderService.delTask(task);
				}
			}
		}

		ToastUtil.ToastShort(this, R.string.bat_operator_task_del_success);
		mListView.clearChoices();

		BaseTaskListAdapter taskListAdapter = (BaseTaskListAdapter) mListView
				.getAdapter();
		// updatePaperList runs before refresh so the adapter redraws from the updated list.
		taskListAdapter.updatePaperList();
		taskListAdapter.refresh();

		setResult(Activity.RESULT_OK);
		// 自动删除通知
		NotificationManagerImpl.getInstance(this).clearAllNotification();
		finish();
	}

	/**
	 * Same walk as batchDelete, but an entry that is already locked ends the method at once. Later
	 * checked items then stay unlocked, and there is no toast, no result and no finish.
	 */
	private void batchLock() {
		SparseBooleanArray checkedItems = mListView.getCheckedItemPositions();
		for (int i = 0; i < checkedItems.size(); i++) {
			if (checkedItems.valueAt(i)) {
				int position = checkedItems.keyAt(i);

				// 报纸列表
				List<?> papers = ((BaseTaskListAdapter) mListView
						.getAdapter()).getTotalList();

				Cache cache = (Cache) papers.get(position);
				if (cache instanceof LocalPaperInfo) {
					if (mPaperShelfManager == null) {
						Log.w("Unexcepted PaperShelfManager");
						return;
					}
					LocalPaperInfo localPaperInfo = (LocalPaperInfo) cache;
					if (localPaperInfo.isLock()) {
						return; // 已经是锁定状态，直接返回
					}

					mPaperShelfManager.lockPaper(localPaperInfo);
				} else if (cache instanceof DownloadXebPaperTask) {
					if (mIBinderService == null) {
						Log.w("Unexcepted IBinder Serivce");
						return;
					}

					DownloadXebPaperTask task = (DownloadXebPaperTask) cache;
					if (task.isLock()) {
						return; // 已经是锁定状态，直接返回
					}

					mIBinderService.lockTask(task);
				}
			}
		}

		ToastUtil.ToastShort(this, R.string.bat_operator_task_lock_success);
		mListView.clearChoices();

		BaseTaskListAdapter taskListAdapter = (BaseTaskListAdapter) mListView
				.getAdapter();
		taskListAdapter.updatePaperList();
		taskListAdapter.refresh();

		setResult(Activity.RESULT_OK);

		finish();
	}

	private void initUI() {

		View root = View.inflate(this, R.layout.local_paper_operation, null);
		setContentView(root);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		type = bundle.getInt(KEY_OPT_TYPE);

		Button cancel, optButton;
		((Button) root.findViewById(R.id.button_check_all))
				.setOnClickListener(new ButtonOnClickListener());

		cancel = (Button) root.findViewById(R.id.button_cancel);
		cancel.setOnClickListener(new ButtonOnClickListener());

		optButton = (Button) root.findViewById(R.id.button_operation);
		optButton.setOnClickListener(new ButtonOnClickListener());
		optButton.setEnabled(false);

		// Any type other than delete gets the lock labels, but ButtonOnClickListener acts only on
		// types 0 and 1.
		if (type == OPERATION_TYPE_DELETE) {
			setTitle(R.string.sub_local_paper_delete);
			optButton.setText(R.string.common_delete);
		} else {
			setTitle(R.string.sub_local_paper_lock);
			optButton.setText(R.string.common_lock);
		}

		BatOperateTaskListAdapter adapter = new BatOperateTaskListAdapter(
				getBaseContext(), null, type);
		adapter.addFilterPaperLocked();

		mListView = (ListView) root.findViewById(R.id.paper_task_list);
		mListView.setAdapter(adapter);
		// The adapter also handles row clicks, while the ListView keeps the checked state in
		// multiple-choice mode; the batch methods read that state with getCheckedItemPositions.
		mListView.setOnItemClickListener(adapter);
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

	}

	private void showDeleteConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog cannot be dismissed by backing out, so it closes only through its buttons,
		// and only the positive button runs batchDelete.
		builder.setTitle(R.string.dialog_title_tip)
				.setMessage(R.string.common_confirm_delete).setCancelable(false)
				.setPositiveButton(R.string.common_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								batchDelete();
							}
						})
				.setNegativeButton(R.string.common_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
		builder.create().show();
	}

	/**
	 * Picks the action from the clicked button's id: cancel returns RESULT_CANCELED, the operation
	 * button starts delete or lock, and check-all runs batchCheck.
	 */
	class ButtonOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			if (v instanceof Button) {
				Button button = (Button) v;
				if (button.getId() == R.id.button_cancel) {
					setResult(Activity.RESULT_CANCELED);
					finish();
				} else if (button.getId() == R.id.button_operation) {
					if (type == OPERATION_TYPE_DELETE) {
						showDeleteConfirmDialog();
					} else if (type == OPERATION_TYPE_LOCK) {
						// Lock runs straight away with no confirmation dialog, unlike delete.
						batchLock();
					}
				} else if (button.getId() == R.id.button_check_all) {
					batchCheck();
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUI();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Relies on initUI having set mListView and its adapter during onCreate.
		BatOperateTaskListAdapter adapter = (BatOperateTaskListAdapter) mListView
				.getAdapter();
		// 退出界面时，还原数据列表
		adapter.cleanFilter();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
