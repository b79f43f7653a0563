/*
 * Shows downloaded papers and magazines together with their still-running download tasks in one
 * list, and lets the user open, sort, search, lock, unlock, delete, stop or restart entries.
 * onCreate builds the list with a TaskListAdapter sorted by the saved preference, registers for
 * storage events, fills popMenus and may show a first-run tip. Task actions go to mIBinderService
 * and paper actions go to mPaperShelfManager. After a paper change, or when the reader or a batch
 * screen returns, the adapter reloads its list and refreshes. The sort choice and the first-run
 * flag are kept in the default SharedPreferences.
 */
package com.obvirio.epaper.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obvirio.epaper.activities.adapter.BaseTaskListAdapter;
import com.obvirio.epaper.activities.adapter.TaskListAdapter;
import com.obvirio.epaper.cache.Cache;
import com.obvirio.epaper.cache.LocalPaperInfo;
import com.obvirio.epaper.core.IDownloadStatusListener;
import com.obvirio.epaper.core.IUsbListener;
import com.obvirio.epaper.core.UsbBroadCastReceiver;
import com.obvirio.epaper.download.task.DownloadTask;
import com.obvirio.epaper.download.task.DownloadXebPaperTask;
import com.obvirio.epaper.file.FileUtil;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.paper.IUpdateBadge;
import com.obvirio.epaper.paper.PaperShelfManager;
import com.obvirio.epaper.service.NotificationManagerImpl;
import com.obvirio.epaper.util.Common;
import com.obvirio.epaper.util.ToastUtil;

import java.io.File;
import java.util.Hashtable;

/**
 * 本地报纸
 * 本地报纸和本地杂志界面
 * 
 */
public class ViewLocalPaperActivity extends BasePaperListActivity implements
        IDownloadStatusListener, IUsbListener, IUpdateBadge {

    /**
     * Request codes for startActivityForResult. onActivityResult reloads the list after the reader
     * returns, whatever the result code, but after the batch lock and delete screens only on
     * RESULT_OK.
     */
    private final int REQUEST_CODE_BAT_LOCK = 1;
    private final int REQUEST_CODE_BAT_DELETE = 2;
    private final int REQUEST_CODE_READ_XEB_PAPER = 3;

    /**
     * Key in the default SharedPreferences for the chosen sort type. initComponent and
     * showSortMenu read it, and SortOnClickListener writes it.
     */
    private final String KEY_SORT_SHARED_PREFERENCE = "sort_by";

    /**
     * Sort type values are stored under the key and passed to TaskListAdapter.sort. They are not
     * the sort dialog's positions: position 0 is value 1, position 1 is value 2 and position 2 is
     * value 3.
     */
    private final int SORT_TYPE_RECEIVE_TIME = 1;
    private final int SORT_TYPE_READ_TIME_RECENTLY = 2;
    private final int SORT_TYPE_PAPER_NAME = 3;

    /**
     * Ids handled by onCreateDialog. Any other id goes to the base class's onCreateDialog.
     */
    private final int DIALOG_SUBSCRIBE_LOADING = 1;
    private final int DIALOG_SUBSCRIBE_FALURE = 2;
    private final int DIALOG_DOWNLOAD_PAPER = 3;
    private final int DIALOG_SDCARD_INVALID = 4;
    private final int DIALOG_FIRST_ENTER = 5;
    private final int DIALOG_FIRST_ENTER_FREE_NET = 6;

    /**
     * Maps each OperatorType name to its localized menu label, filled once in initData. The
     * long-press menus show these labels, and their click handlers compare the chosen label with
     * these values to pick the action, so the label strings must differ from one another.
     */
    Hashtable popMenus;

    /**
     * Builds the view and list before initData registers the storage listener, so mListView
     * already exists when onSdEject or onSdConnect touches it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 初始化组件
        initComponent();
        // 初始化数据
        initData();
    }

    /**
     * Returning true keeps the inflated menu so it can be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.view_local_paper, menu);
        return true;
    }

    /**
     * Dispatches the five menu items by id: search, batch delete, sort, re-query tasks and batch
     * lock. The base handler runs afterwards for every item, and its result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menuitem_localpaper_search) {
            this.search();
        } else if (item.getItemId() == R.id.menuitem_localpaper_delete) {
            batchDelete();
        } else if (item.getItemId() == R.id.menuitem_localpaper_sort) {
            showSortMenu();
        } else if (item.getItemId() == R.id.menuitem_localpaper_request) {
            // The toast shows even when refresh then finds no usable network and shows the warning
            // dialog instead.
            ToastUtil.ToastShort(this, R.string.msg_query_task_now);
            refresh();
        } else if (item.getItemId() == R.id.menuitem_localpaper_lock) {
            batchLock();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Keeps the options menu closed while the search bar is visible, and otherwise clears search
     * mode before the menu opens.
     */
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {

        // 还在搜索模式，就不弹菜单
        View searchPanel =
                this.getWindow().getDecorView().findViewById(R.id.search_plate);
        // Returning false here stops the menu from opening. Any other visibility, including GONE
        // after a cancel, lets it open.
        if (searchPanel.getVisibility() == View.VISIBLE) {
            return false;
        } else {
            isSearchMode = false;
            return super.onMenuOpened(featureId, menu);
        }
    }

    /**
     * Builds the dialog for each local id. Managed dialogs are cached by Activity after they are
     * first created, so each one is built once and shown again on later showDialog calls.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog _dialog;
        switch (id) {
        case DIALOG_SUBSCRIBE_LOADING: {
            _dialog =
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.dialog_title_tip)
                            .setMessage(R.string.dialog_subscribe_loading)
                            .create();
            break;
        }
        // DIALOG_DOWNLOAD_PAPER and DIALOG_SUBSCRIBE_FALURE build identical dialogs with the same
        // retry message.
        case DIALOG_DOWNLOAD_PAPER: {
            _dialog =
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.dialog_title_tip)
                            .setMessage(R.string.dialog_conn_falure_retry)
                            .create();
            break;
        }
        case DIALOG_SUBSCRIBE_FALURE: {
            _dialog =
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.dialog_title_tip)
                            .setMessage(R.string.dialog_conn_falure_retry)
                            .create();
            break;
        }
        case DIALOG_SDCARD_INVALID: {
            _dialog =
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.dialog_title_tip)
                            .setMessage(R.string.dialog_sdcard_invalid)
                            .setPositiveButton(R.string.common_ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                int which) {
                                            dialog.dismiss();
                                        }
                                    })
                            .create();
            break;
        }
        // First-run tip built on the dialog_tip layout, with the dialog_first_enter text and a
        // "don't show again" checkbox.
        case DIALOG_FIRST_ENTER: {

            LayoutInflater _inflater =
                    (LayoutInflater) this
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View _layout =
                    _inflater.inflate(R.layout.dialog_tip,
                            (ViewGroup) this.findViewById(R.id.layout_root));

            final CheckBox box =
                    (CheckBox) _layout.findViewById(R.id.chk_not_show_again);
            TextView _tv = (TextView) _layout.findViewById(R.id.txt_content);
            _tv.setText(R.string.dialog_first_enter);

            _dialog =
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.dialog_title_tip)
                            .setView(_layout)
                            .setPositiveButton(R.string.common_ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                int which) {
                                            // Only a ticked box stores first_time=false. Pressing
                                            // OK without ticking leaves the key unset, and
                                            // firstTime reads its default true, so the tip shows
                                            // again on the next launch.
                                            if (box.isChecked()) {

                                                SharedPreferences.Editor _se =
                                                        PreferenceManager
                                                                .getDefaultSharedPreferences(ViewLocalPaperActivity.this)
                                                                .edit();
                                                _se.putBoolean("first_time", false);
                                                _se.commit();
                                            }
                                            dialog.dismiss();
                                        }
                                    }).create();
            break;
        }

        // The same tip with two buttons. The OK button is set as the negative button and saves the
        // flag like DIALOG_FIRST_ENTER. The set button saves it the same way and then opens the
        // settings screen.
        case DIALOG_FIRST_ENTER_FREE_NET: {
            LayoutInflater _inflater =
                    (LayoutInflater) this
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View _layout =
                    _inflater.inflate(R.layout.dialog_tip,
                            (ViewGroup) this.findViewById(R.id.layout_root));
            TextView _tv = (TextView) _layout.findViewById(R.id.txt_content);
            _tv.setText(R.string.dialog_first_enter_free_net);
            final CheckBox box =
                    (CheckBox) _layout.findViewById(R.id.chk_not_show_again);

            // Both button handlers repeat the same checkbox rule, so the flag is saved identically
            // whichever button is pressed.
            _dialog =
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.dialog_title_tip)
                            .setView(_layout)
                            .setNegativeButton(R.string.common_ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                int which) {
                                            if (box.isChecked()) {

                                                SharedPreferences.Editor _se =
                                                        PreferenceManager
                                                                .getDefaultSharedPreferences(ViewLocalPaperActivity.this)
                                                                .edit();
                                                _se.putBoolean("first_time", false);
                                                _se.commit();
                                            }
                                            dialog.dismiss();
                                        }
                                    })
                            .setPositiveButton(R.string.common_set,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                int which) {

                                            if (box.isChecked()) {

                                                SharedPreferences.Editor _se =
                                                        PreferenceManager
                                                                .getDefaultSharedPreferences(ViewLocalPaperActivity.this)
                                                                .edit();
                                                _se.putBoolean("first_time", false);
                                                _se.commit();
                                            }

                                            // The tip is dismissed before jumpToPrefs starts the
                                            // settings activity.
                                            dialog.dismiss();
                                            jumpToPrefs();
                                        }
                                    }).create();
            break;
        }
        // Ids not handled here, such as the network warning from refresh, are built by the base
        // class.
        default:
            _dialog = super.onCreateDialog(id);
            break;
        }

        return _dialog;
    }

    /**
     * Starts SubMoreSettingsActivity with FLAG_ACTIVITY_NEW_TASK set on the intent. It is called
     * from the set button of the free-network tip.
     */
    final void jumpToPrefs() {
        Intent intent = new Intent(this, SubMoreSettingsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Inflates the layout, installs a TaskListAdapter, applies the saved sort type
     * (SORT_TYPE_RECEIVE_TIME when none is stored), hides the search bar and wires the click,
     * long-click, cancel and search-text handlers.
     */
    private void initComponent() {
        final View root = View.inflate(this, R.layout.view_local_paper, null);
        this.setContentView(root);

        mListView = (ListView) root.findViewById(R.id.list_task);

        // onSdConnect builds an adapter with the same arguments, so the two constructions should
        // be changed together.
        mListView.setAdapter(new TaskListAdapter(this.getBaseContext(), null,
                this, this));
        ((TaskListAdapter) mListView.getAdapter()).sort(PreferenceManager
                .getDefaultSharedPreferences(this).getInt(KEY_SORT_SHARED_PREFERENCE, SORT_TYPE_RECEIVE_TIME));
        mListView.setOnItemClickListener(new TaskOnItemClickListener());
        mListView.setOnItemLongClickListener(new TaskOnItemLongClickListener());

        // 搜索栏默认隐藏
        root.findViewById(R.id.search_plate).setVisibility(View.GONE);
        ((Button) root.findViewById(R.id.search_cancel_btn))
                .setOnClickListener(new View.OnClickListener() {

                    // Cancel clears the adapter's filter and refreshes the full list, then asks
                    // the host MainActivity to hide the bar. Search mode is cleared only when that
                    // parent exists.
                    public void onClick(View v) {

                        ((TaskListAdapter) mListView.getAdapter()).clearFilter();
                        ((TaskListAdapter) mListView.getAdapter()).refresh();

                        MainActivity gActivity =
                                (MainActivity) ViewLocalPaperActivity.this
                                        .getParent();

                        // getParent is null when this activity is not hosted inside another. Then
                        // the filter is still cleared, but the bar and isSearchMode stay as they
                        // are.
                        if (gActivity != null) {
                            gActivity.toggleSearchPanel(root, false);
                            isSearchMode = false;
                        }
                    }
                });
        // Live search: every text change re-filters the list at once.
        EditText et = (EditText) root.findViewById(R.id.search_src_text);
        et.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            // onUserInteraction is called on each keystroke. The whole current text, not only the
            // typed part, goes to addFilter, and the list is refreshed.
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                onUserInteraction();
                if (s != null && !s.equals("")) {
                    ((TaskListAdapter) mListView.getAdapter()).addFilter(s.toString());
                    ((TaskListAdapter) mListView.getAdapter()).refresh();
                }
            }
        });

    }

    /**
     * Only logs MENU key presses. Every event, MENU included, still goes through the default
     * dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            Log.v("test");
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * When the starting intent carries key_new_paper_update=true, asks the service for a fresh
     * task list. The unread badge is recomputed on every start, before super.onStart.
     */
    @Override
    protected void onStart() {
        Bundle b = this.getIntent().getExtras();
        if (b != null) {
            boolean newPaperUpdated =
                    b.getBoolean("key_new_paper_update");
            if (newPaperUpdated) {
                refresh();
            }
        }
        // updateBadge also creates mPaperShelfManager when it is missing, which the lock, unlock
        // and delete actions for papers depend on.
        this.updateBadge();
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Undoes the addListener call made in initData and lets the adapter recycle its bitmaps.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        UsbBroadCastReceiver.removeListener(this);

        // The adapter can be null here, for example after onSdEject detached it, so both checks
        // are needed before calling bitmapRecycle.
        if (this.mListView != null) {
            TaskListAdapter tAdapter =
                    ((TaskListAdapter) this.mListView.getAdapter());
            if (tAdapter != null) {
                tAdapter.bitmapRecycle();
            }
        }
    }

    /**
     * Reloads the adapter data from its source and refreshes after a reader or batch screen
     * returns. The list is hidden while updatePaperList and refresh run and is shown again
     * afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reading can change paper state, so the reader's return reloads the list even when it was
        // cancelled.
        if (requestCode == REQUEST_CODE_READ_XEB_PAPER) {
            mListView.setVisibility(View.GONE);
            BaseTaskListAdapter adapter =
                    (BaseTaskListAdapter) mListView.getAdapter();
            adapter.updatePaperList();
            adapter.refresh();
            mListView.setVisibility(View.VISIBLE);
        } else if (requestCode == REQUEST_CODE_BAT_DELETE
                || requestCode == REQUEST_CODE_BAT_LOCK) {
            // A batch screen that ends with any other result leaves the list untouched.
            if (resultCode == Activity.RESULT_OK) {
                mListView.setVisibility(View.GONE);
                BaseTaskListAdapter adapter =
                        (BaseTaskListAdapter) mListView.getAdapter();
                adapter.updatePaperList();
                adapter.refresh();
                mListView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 初始化业务数据
     */
    private void initData() {
        // The activity registers for storage events, until onDestroy, so the list can be dropped
        // on eject and rebuilt on connect.
        UsbBroadCastReceiver.addListener(this);

        // Fills popMenus from the string resources, one label per operator.
        Resources res = getResources();
        popMenus = new Hashtable();
        // Each of the five OperatorType constants matches exactly one branch, so every constant
        // gets a label. The names are compared as strings.
        for (OperatorType type : OperatorType.values()) {
            if (type.toString().equals(OperatorType.DELETE.toString())) {
                popMenus.put(type.toString(), res.getString(R.string.dialog_delete_paper));
            } else if (type.toString().equals(OperatorType.LOCK.toString())) {
                popMenus.put(type.toString(), res.getString(R.string.dialog_lock_paper));
            } else if (type.toString().equals(OperatorType.RESTART.toString())) {
                popMenus.put(type.toString(), res.getString(R.string.dialog_restart_download));
            } else if (type.toString().equals(OperatorType.STOP.toString())) {
                popMenus.put(type.toString(), res.getString(R.string.dialog_stop_download));
            } else if (type.toString().equals(OperatorType.UNLOCK.toString())) {
                popMenus.put(type.toString(), res.getString(R.string.dialog_unlock_paper));
            }
        }

        // Runs last, after the listener and menu table are ready, because it may show a dialog
        // straight away.
        this.firstTime();
    }

    /**
     * 通知IBinderService发送查询任务列表的请求
     */
    private void refresh() {
        // A query is sent only when a network is up and isCMMMDefaultAPNAvailable returns false.
        // In every other case the network warning dialog is shown.
        if (Common.checkNetWorkState(this)
                && !Common.isCMMMDefaultAPNAvailable(this)) {
            // If the service is not bound yet, the request is dropped without any message or
            // dialog.
            if (mIBinderService != null) {
                mIBinderService.refreshQueryTask(true, "0,1,2,3");
            }
        } else {
            // onCreateDialog passes this id on to the base class, which builds the dialog.
            this.showDialog(DIALOG_NETWORK_INVALID_AND_WARN);
        }

    }

    /**
     * Shows the storage warning or the first-run tip, never both on the same launch.
     */
    private void firstTime() {

        // Missing external storage takes precedence, so the first-run tip is skipped until a
        // launch where storage is available.
        if (!Common.isExternalStorageAvailable()) {
            showDialog(DIALOG_SDCARD_INVALID);
        } else {
            SharedPreferences _sp =
                    PreferenceManager.getDefaultSharedPreferences(this);
            // A missing key counts as true, so the tip shows until a dialog saves
            // first_time=false.
            if (_sp.getBoolean("first_time", true)) {
                this.showDialog(DIALOG_FIRST_ENTER);
            }
        }
    }

    /**
     * Toggles a task between running and stopped from a status callback, but only while the bytes
     * on disk are at most 90 percent of the expected size. Beyond that the request is ignored.
     */
    @Override
    public void onDownloadStatusChanged(DownloadXebPaperTask task, boolean downloading) {
        long totalSize = task.getFileSize();
        // A size of 0 is replaced by 1 to avoid dividing by zero. With an unknown size, any file
        // of at least one byte gives 100 percent or more, so it is ignored, while an empty or
        // absent file gives 0 percent and is toggled.
        long totalLength = totalSize == 0L ? 1L : totalSize;
        File file = new File(task.getFilePath());
        long currentLength = file.length();
        // Example: 450 bytes of 1000 gives 45, which is toggled. 950 bytes of 1000 gives 95, which
        // is ignored. The product is computed in long, so it does not overflow for normal file
        // sizes.
        int percent = (int) (currentLength * 100 / totalLength);
        // downloading=true stops the task and false starts it. stopTask and startTask add their
        // own checks for the already-stopped or already-running case.
        if (percent <= 90) {
            if (downloading) {
                this.stopTask(task);
            } else {
                this.startTask(task);
            }
        }
    }

    /**
     * Detaches the adapter so the list is empty while storage is gone. Until onSdConnect,
     * getAdapter() returns null, which onDestroy checks for.
     */
    @Override
    public void onSdEject() {
        mListView.setAdapter(null);
    }

    /**
     * Builds a new adapter with the same arguments initComponent uses. sort is not called here,
     * and no filter is applied here.
     */
    @Override
    public void onSdConnect() {
        mListView.setAdapter(new TaskListAdapter(this.getBaseContext(), null,
                this, this));
    }

    /**
     * Counts unread papers through the shelf manager and reports the number to the host
     * MainActivity under TYPE_LOCAL_PAPER.
     */
    @Override
    public void updateBadge() {
    	if (mPaperShelfManager == null) {
    		mPaperShelfManager = new PaperShelfManager(this);
    	}
        // The manager is created just before the count if needed. Because onStart calls this
        // method, it exists from the first start onward.
        int number = mPaperShelfManager.statisticsUnreadPaper();
    	MainActivity gActivity =
            (MainActivity) ViewLocalPaperActivity.this.getParent();
    	gActivity.notifyUnread(MainActivity.TYPE_LOCAL_PAPER, number);
    }

    // 排序
    private void showSortMenu() {
        // Opens a single-choice dialog with the saved sort type already ticked.
        AlertDialog.Builder builder =
                new AlertDialog.Builder(ViewLocalPaperActivity.this);

        builder.setTitle(R.string.alert_dialog_title);
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);
        int sortType =
                sharedPreferences.getInt(KEY_SORT_SHARED_PREFERENCE, SORT_TYPE_RECEIVE_TIME);
        // Maps the stored type to a dialog position: 1 becomes 0, 2 becomes 1 and 3 becomes 2.
        int checkedItem = 1;
        switch (sortType) {
        case SORT_TYPE_RECEIVE_TIME:
            checkedItem = 0;
            break;

        case SORT_TYPE_READ_TIME_RECENTLY:
            checkedItem = 1;
            break;

        case SORT_TYPE_PAPER_NAME:
            checkedItem = 2;
            break;

        // An unknown stored value leaves checkedItem at its initial 1, so the second entry is
        // shown as ticked.
        default:
            break;
        }
        // 排序
        builder.setSingleChoiceItems(R.array.sort_by, checkedItem,
                new SortOnClickListener());
        // The choice is handled by SortOnClickListener, which saves it, re-sorts the list and
        // closes the dialog.
        builder.create().show();
    }

    // 搜索
    private void search() {
        // Asks the host MainActivity to show the search bar over this window's decor view and
        // keeps its returned flag in isSearchMode.
        MainActivity gActivity =
                (MainActivity) ViewLocalPaperActivity.this.getParent();
        if (gActivity == null) {
            Log.w("Unexcepted parent activity type");
        } else {
            isSearchMode =
                    gActivity.toggleSearchPanel(
                            this.getWindow().getDecorView(), true);
        }
    }

    /**
     * Only resets the flag. The bar's visibility and the adapter's filter stay as they are.
     */
    public void exitSearchMode() {
        isSearchMode = false;
    }

    /**
     * Opens SubLocalPaperOperationActivity in lock mode. When it returns RESULT_OK,
     * onActivityResult reloads the list.
     */
    private void batchLock() {
        Intent intent = new Intent(this, SubLocalPaperOperationActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt(SubLocalPaperOperationActivity.KEY_OPT_TYPE, SubLocalPaperOperationActivity.OPERATION_TYPE_LOCK);
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_CODE_BAT_LOCK);
    }

    /**
     * Same as batchLock but in delete mode, with its own request code so onActivityResult can tell
     * the two apart.
     */
    private void batchDelete() {
        Intent intent = new Intent(this, SubLocalPaperOperationActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt(SubLocalPaperOperationActivity.KEY_OPT_TYPE, SubLocalPaperOperationActivity.OPERATION_TYPE_DELETE);
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_CODE_BAT_DELETE);
    }

    /**
     * Used by the long-press task menu and onDownloadStatusChanged. An already-stopped task only
     * gets a toast and a warning, and with no bound service nothing happens.
     */
    final void stopTask(DownloadTask task) {
        if (task == null) {
            Log.w("The task is null");
        } else {
            if (task.isStop()) {
                ToastUtil.ToastShort(this, R.string.operator_task_stop_duplicate);
                Log.w("the task is stop already!");
            } else {
                if (mIBinderService != null) {
                    mIBinderService.stopTask(task);
                }
            }
        }
    }

    /**
     * Mirror of stopTask: a task that is already downloading gets a long toast. Otherwise the
     * start goes to the service when it is bound.
     */
    final void startTask(DownloadTask task) {
        if (task == null) {
            Log.w("The task is null");
        } else {
            if (task.isDownloading()) {
                ToastUtil.ToastLong(getBaseContext(),
                        R.string.operator_task_start_duplicate);
                Log.w("The task is start downloading already!");
            } else {
                if (mIBinderService != null) {
                    mIBinderService.startTask(task);
                }
            }
        }
    }

    /**
     * Only DownloadXebPaperTask carries a lock flag, so null and other task types are only logged.
     * A task that is already locked gets a toast instead of a service call.
     */
    final void lockTask(DownloadTask task) {
        if (task != null && task instanceof DownloadXebPaperTask) {
            if (((DownloadXebPaperTask) task).isLock()) {
                ToastUtil.ToastLong(getBaseContext(),
                        R.string.operator_task_lock_duplicate);
                Log.w("The task is lock already");
            } else {
                if (mIBinderService != null) {
                    mIBinderService.lockTask(task);
                }
            }
        } else {
            Log.w("The unexcepted task type");
        }
    }

    /**
     * Rejects a task that is already unlocked, then passes the cast DownloadXebPaperTask to the
     * service.
     */
    final void unLockTask(DownloadTask task) {
        if (task != null && task instanceof DownloadXebPaperTask) {
            if (!((DownloadXebPaperTask) task).isLock()) {
                ToastUtil.ToastLong(getBaseContext(),
                        R.string.operator_task_unlock_duplicate);
                Log.w("The task is unlock already");
            } else {
                if (mIBinderService != null) {
                    mIBinderService.unlockTask((DownloadXebPaperTask) task);
                }
            }
        } else {
            Log.w("The unexcepted task type");
        }
    }

    /**
     * Checks run in this order: null or wrong type, then downloading, then locked. Only an idle,
     * unlocked task reaches the confirm dialog.
     */
    final void deleteTask(final DownloadTask task) {
        if (task != null && task instanceof DownloadXebPaperTask) {
            // A downloading task is refused whatever its lock state, so the user sees the
            // downloading message first.
            if (task.isDownloading()) {
                ToastUtil.ToastLong(getBaseContext(),
                        R.string.operator_task_delete_downloading_privileges);
            } else {
                if (((DownloadXebPaperTask) task).isLock()) {
                    ToastUtil.ToastShort(getBaseContext(), R.string.can_not_delete_unlocak_paper);
                } else {
                    // With no bound service no dialog opens, so the press has no visible effect.
                    if (mIBinderService != null) {
                        AlertDialog.Builder builder =
                                new AlertDialog.Builder(this);
                        builder.setTitle(R.string.dialog_title_tip);
                        // The dialog cannot be cancelled with Back, so it closes only through OK,
                        // which deletes through the service, or Cancel.
                        builder.setMessage(R.string.common_confirm_delete)
                                .setCancelable(false)
                                .setPositiveButton(R.string.common_ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                mIBinderService.delTask(task);
                                                dialog.dismiss();
                                            }
                                        })
                                .setNegativeButton(R.string.common_cancel,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        builder.create().show();
                    }
                }

            }
        } else {
            Log.w("The unexcepted task type");
        }
    }

    /**
     * Locks a finished paper through the shelf manager. It needs updateBadge to have created the
     * manager first, otherwise it only logs.
     */
    final void lockPaper(LocalPaperInfo paper) {
        if (this.mPaperShelfManager == null) {
            Log.w("non init paper manager");
        } else {
            if (paper.isLock()) {
                ToastUtil.ToastShort(this, R.string.operator_task_lock_duplicate);
            } else {
                // Only a successful lock reloads and refreshes the list. A false result leaves the
                // list unchanged and shows no message.
                if (this.mPaperShelfManager.lockPaper(paper)) {
                    TaskListAdapter _adapter =
                            (TaskListAdapter) mListView.getAdapter();
                    _adapter.updatePaperList();
                    _adapter.refresh();
                }
            }
        }
    }

    /**
     * Mirror of lockPaper: an already-unlocked paper gets a toast, and a successful unlock reloads
     * the list.
     */
    final void unlockPaper(LocalPaperInfo paper) {
        if (this.mPaperShelfManager == null) {
            Log.w("non init paper manager");
        } else {
            if (!paper.isLock()) {
                ToastUtil.ToastShort(this, R.string.operator_task_unlock_duplicate);
            } else {
                if (this.mPaperShelfManager.unlockPaper(paper)) {
                    TaskListAdapter _adapter =
                            (TaskListAdapter) mListView.getAdapter();
                    _adapter.updatePaperList();
                    _adapter.refresh();
                }
            }
        }
    }

    /**
     * Locked papers cannot be deleted. An unlocked one is deleted only after a confirm dialog that
     * Back cannot cancel.
     */
    final void deletePaper(final LocalPaperInfo paper) {
        if (this.mPaperShelfManager == null) {
            Log.w("non init paper manager");
        } else {
            if (paper.isLock()) {
                ToastUtil.ToastShort(this, R.string.can_not_delete_unlocak_paper);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setMessage(R.string.common_confirm_delete);

                // The user must choose OK or Cancel, since setCancelable(false) ignores Back and
                // outside taps.
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        // On a successful delete the paper is also recorded with
                        // addPaperToDeletedPaper, the list reloads and every notification of
                        // NotificationManagerImpl is cleared. A failed delete skips all of that
                        // and only closes the dialog.
                        if (mPaperShelfManager.deletePaper(paper)) {
                            mPaperShelfManager.addPaperToDeletedPaper(paper);
                            TaskListAdapter adapter = (TaskListAdapter) mListView.getAdapter();
                            adapter.updatePaperList();
                            adapter.refresh();
                            NotificationManagerImpl.getInstance(
                                    ViewLocalPaperActivity.this).clearAllNotification();
                        }
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.create().show();
            }
        }
    }

    /**
     * Opens a tapped finished paper in a reader. Entries that are not LocalPaperInfo, and papers
     * whose file is missing, produce only a log line or a toast.
     */
    private class TaskOnItemClickListener implements AdapterView.OnItemClickListener {

        public void onItemClick(AdapterView<?> av, View v, int index, long id) {

            TaskListAdapter _adapter =
                    (TaskListAdapter) av.getAdapter();

            // The tapped position is looked up in the adapter's getTotalList.
            Cache detail = (Cache) _adapter.getTotalList().get(index);

            if (detail == null) {
                Log.w("the local paper is not exist");
            } else {
                if (!(detail instanceof LocalPaperInfo)) {
                    Log.w("the file is not dowload complete");
                } else {
                    LocalPaperInfo info = (LocalPaperInfo) detail;
                    if (!FileUtil.isExist(info.getFilePath())) {
                        ToastUtil.ToastShort(ViewLocalPaperActivity.this,
                                R.string.common_paper_file_not_exist);
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(ViewLocalPaperActivity.this,
                                XebMagazineReaderActivity.class);
                        // vType "1" picks the magazine reader. Any other value, null included,
                        // picks the paper reader, replacing the class set just above.
                        if ("1".equals(info.getvType())) {
                            intent.setClass(ViewLocalPaperActivity.this,
                                    XebMagazineReaderActivity.class);
                        } else {
                            intent.setClass(ViewLocalPaperActivity.this,
                                    XebPaperReaderActivity.class);
                        }

                        Bundle bundle = new Bundle();
                        bundle.putSerializable("key_read_paper", info);
                        intent.putExtras(bundle);

                        // Started for result so that onActivityResult reloads the list when the
                        // reader closes.
                        startActivityForResult(intent, REQUEST_CODE_READ_XEB_PAPER);

                    }
                }
            }
        }

    }

    /**
     * A long press on a download task opens the task menu. Any other entry is treated as a
     * finished paper.
     */
    private class TaskOnItemLongClickListener implements AdapterView.OnItemLongClickListener {

        public boolean onItemLongClick(AdapterView parent, View view, int index, long id) {

            TaskListAdapter _adapter = (TaskListAdapter) parent.getAdapter();

            // Looked up by position in getTotalList, the same way the tap handler does.
            Cache detail = (Cache) _adapter.getTotalList().get(index);

            // A null entry fails the instanceof check and then passes the cast as null, so
            // buildPaperOptionMenu logs it.
            if (detail instanceof DownloadXebPaperTask) {
                buildTaskOptionMenu((DownloadXebPaperTask) detail);
            } else {
                buildPaperOptionMenu((LocalPaperInfo) detail);
            }

            // The long press is consumed, so it does not also open the paper.
            return true;
        }

    }

    /**
     * Saves the chosen position as a sort type, then sorts the list by comparing the chosen label
     * in R.array.sort_by with the three sort label strings.
     */
    private class SortOnClickListener implements DialogInterface.OnClickListener {

        public void onClick(final DialogInterface dialog, final int id) {
            Resources res = ViewLocalPaperActivity.this.getResources();
            String[] sortBy = res.getStringArray(R.array.sort_by);

            SharedPreferences sharedPreferences =
                    PreferenceManager
                            .getDefaultSharedPreferences(ViewLocalPaperActivity.this);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Position 0 is saved as 1, position 1 as 2 and position 2 as 3. Any other position
            // falls back to SORT_TYPE_RECEIVE_TIME.
            editor.putInt(KEY_SORT_SHARED_PREFERENCE,
                    ((id == 0) ? SORT_TYPE_RECEIVE_TIME :
                            ((id == 1) ? SORT_TYPE_READ_TIME_RECENTLY :
                                    ((id == 2) ? SORT_TYPE_PAPER_NAME : SORT_TYPE_RECEIVE_TIME))));
            editor.commit();
            // Example: the entry whose label equals sort_by_paper_name calls
            // sort(SORT_TYPE_PAPER_NAME) and refresh. A label that matches none of the three still
            // has its preference saved, but the list is not re-sorted.
            if (sortBy[id].equals(res.getString(R.string.sort_by_paper_name))) {
                ((TaskListAdapter) mListView.getAdapter()).sort(SORT_TYPE_PAPER_NAME);
                ((TaskListAdapter) mListView.getAdapter()).refresh();
            } else if (sortBy[id].equals(res.getString(R.string.sort_by_read_time_recently))) {
                ((TaskListAdapter) mListView.getAdapter()).sort(SORT_TYPE_READ_TIME_RECENTLY);
                ((TaskListAdapter) mListView.getAdapter()).refresh();
            } else if (sortBy[id].equals(res.getString(R.string.sort_by_receive_time))) {
                ((TaskListAdapter) mListView.getAdapter()).sort(SORT_TYPE_RECEIVE_TIME);
                ((TaskListAdapter) mListView.getAdapter()).refresh();
            }
            // Tapping an item in a single-choice dialog does not close it, so it is dismissed
            // here.
            dialog.dismiss();
        }
    }

    /**
     * Builds a three-item menu for a download task. Its labels depend on the task's state, and the
     * chosen label is turned back into an action through popMenus.
     */
    private void buildTaskOptionMenu(final DownloadXebPaperTask task) {
        if (task == null) {
            Log.w("unexcepted task");
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(task.getPaperTitle());

            final CharSequence[] sequences = new CharSequence[3];

            // Slot 0 offers restart for a stopped or waiting task and stop for any other state.
            // Slot 1 offers unlock or lock by lock state, and slot 2 is always delete.
            if (task.isStop() || task.isWaiting()) {
                sequences[0] = (CharSequence) popMenus.get(OperatorType.RESTART.toString());
            } else {
                sequences[0] = (CharSequence) popMenus.get(OperatorType.STOP.toString());
            }

            if (task.isLock()) {
                sequences[1] = (CharSequence) popMenus.get(OperatorType.UNLOCK.toString());
            } else {
                sequences[1] = (CharSequence) popMenus.get(OperatorType.LOCK.toString());
            }

            sequences[2] = (CharSequence) popMenus.get(OperatorType.DELETE.toString());

            // The labels are picked by array slot, so the order of the OperatorType constants does
            // not affect the menu.
            builder.setItems(sequences, new DialogInterface.OnClickListener() {

                // The picked label is compared with the popMenus values in a fixed order, and the
                // first equal one selects the action.
                public void onClick(DialogInterface dialog, int which) {
                    CharSequence c = sequences[which];
                    if (c.equals(popMenus.get(OperatorType.RESTART.toString()))) {
                        startTask(task);
                    } else if (c.equals(popMenus.get(OperatorType.STOP.toString()))) {
                        stopTask(task);
                    } else if (c.equals(popMenus.get(OperatorType.UNLOCK.toString()))) {
                        unLockTask(task);
                    } else if (c.equals(popMenus.get(OperatorType.LOCK.toString()))) {
                        lockTask(task);
                    } else if (c.equals(popMenus.get(OperatorType.DELETE.toString()))) {
                        deleteTask(task);
                    } else {
                        Log.w("unexcepted operation type");
                    }
                }
            }).create().show();
        }
    }

    /**
     * Builds the long-press menu for a finished paper. The actions it offers follow the checks in
     * lockPaper, unlockPaper and deletePaper.
     */
    private void buildPaperOptionMenu(final LocalPaperInfo paper) {
        if (paper == null) {
            Log.w("unexcepted paper");
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(paper.getPaperTitle());

            final CharSequence[] sequences;
            // A locked paper offers only unlock, since deletePaper refuses locked papers. An
            // unlocked one offers lock and delete.
            if (paper.isLock()) {
                sequences =
                        new CharSequence[] { (CharSequence) popMenus.get(OperatorType.UNLOCK
                                .toString()) };
            } else {
                sequences =
                        new CharSequence[] {
                                (CharSequence) popMenus.get(OperatorType.LOCK.toString()),
                                (CharSequence) popMenus.get(OperatorType.DELETE.toString())
                        };
            }

            // The click maps the label back to the paper action. A label that matches none of the
            // three is ignored without a log line.
            builder.setItems(sequences, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    CharSequence c = sequences[which];
                    if (c.equals(popMenus.get(OperatorType.UNLOCK.toString()))) {
                        unlockPaper(paper);
                    } else if (c.equals(popMenus.get(OperatorType.LOCK.toString()))) {
                        lockPaper(paper);
                    } else if (c.equals(popMenus.get(OperatorType.DELETE.toString()))) {
                        deletePaper(paper);
                    }
                }
            }).create().show();
        }
    }

    /**
     * Operator kinds whose toString names are the keys of popMenus. The menus compare labels with
     * the popMenus values, not with these constants.
     */
    enum OperatorType {
        LOCK, UNLOCK, DELETE, STOP, RESTART
    }
}
