/*
 * Shows online news as a strip of category titles (a NavView) above a ViewPager that holds one
 * pull-to-refresh list per category, and opens a tapped article in OnlineNewsReaderActivity.
 * onCreate sets up the views and then loads the channel list: a cached XML copy is parsed and
 * rendered first, and a network refresh follows whose result reaches handleResult, which rebuilds
 * the nav and pages only when lastModify changed. Each page's list is read from the local database
 * first; the server is asked only when the database has no rows for that category, and fetched
 * items are written to the database and then read back for display. Nav view i, pager page i and
 * entry i of mNewsTitlePagerViews always describe the same category, and the nav views carry the
 * url and category tags that every loader reads. Thumbnails load through an image queue into the
 * adapter of the page on screen, and one shared flag stops duplicate "load more" requests.
 */
package com.obvirio.epaper.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvirio.epaper.App;
import com.obvirio.epaper.InitAppParams;
import com.obvirio.epaper.activities.adapter.NavBaseAdapter;
import com.obvirio.epaper.activities.adapter.OnlineNewsListAdapter;
import com.obvirio.epaper.activities.adapter.OnlineNewsPagerAdapter;
import com.obvirio.epaper.cache.OnlineNewsInfo;
import com.obvirio.epaper.core.AsyncTaskResult;
import com.obvirio.epaper.core.CacheImgAsyntaskQueue;
import com.obvirio.epaper.core.CacheXmlAsynTask;
import com.obvirio.epaper.core.IAsyncTaskHandler;
import com.obvirio.epaper.db.DatabaseHelper;
import com.obvirio.epaper.file.FileUtil;
import com.obvirio.epaper.file.LocalFileManager;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.net.NetworkConnectionException;
import com.obvirio.epaper.net.NetworkRequest;
import com.obvirio.epaper.paper.OnlineNewsManager;
import com.obvirio.epaper.util.Common;
import com.obvirio.epaper.util.PaperSharePreference;
import com.obvirio.epaper.widget.NavView;
import com.obvirio.epaper.widget.PullToRefreshListView;
import com.obvirio.epaper.xmlparser.PageTypeXmlParser;
import com.obvirio.epaper.xmlparser.ParserException;
import com.obvirio.epaper.xmlparser.ResponseTypeXmlParser;
import com.obvirio.epaper.xmlparser.data.XmlBlock;
import com.obvirio.epaper.xmlparser.data.XmlItem;
import com.obvirio.epaper.xmlparser.data.XmlObject;
import com.obvirio.epaper.xmlparser.data.XmlPage;
import com.obvirio.epaper.xmlparser.data.XmlResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ViewOnlineNewsActivity extends Activity implements IAsyncTaskHandler {

    /**
     * Holds the lastModify of the channel list; it is written each time the nav is rendered and
     * compared in handleResult to decide whether a fresh response needs a rebuild.
     */
    private PaperSharePreference prefs;

    /**
     * Shared by all pages: while one "load more" request runs, footer clicks on any page are
     * ignored. handleOnlineNews and resetListViewFooterView clear it.
     */
    private boolean isFooterOnLoading = false;

    ViewPager mOnlineNewsTitlePager;

    /**
     * One inflated sub_online_news_list layout per category, rebuilt by initNewsTitleViewPager.
     * Every method that indexes by pager position reads from it, so it must hold as many entries
     * as the nav has views.
     */
    List mNewsTitlePagerViews;

    /**
     * Each nav view carries R.id.tag_key_url and R.id.tag_key_category tags, set in
     * renderOnlineNewsTabView and read back by index when a page loads or refreshes.
     */
    NavView mOnlineNewsTitleNav;

    private OnlineNewsManager mOnlineNewsManager;

    /**
     * Image cache directory for this activity instance, created in initUI under the news cache
     * path and named from the time of creation; each image queue downloads into it.
     */
    private String path;

    /**
     * This is used both as pageSize in request URLs and as the limit for database reads (at least
     * that many when a page that shows more rows is read back).
     */
    private final int LOAD_NEWS_MAX_SIZE = 40;

    private final int CACHE_TYPE_ONLINE_TAB = 1;

    /**
     * Set by the LoadOnlineCacheTask constructor and read in its onPostExecute to pick how a
     * cached page is rendered; the online tab is the only type handled.
     */
    private int mCacheType = CACHE_TYPE_ONLINE_TAB;
    /**
     * Shared by every handler. Each LoadOnlineCacheTask replaces it with a new dialog, and
     * whichever result handler runs next dismisses it if it is still showing.
     */
    private ProgressDialog mProgressDialog;

    /**
     * 滚动状态监听器
     * 
     * Used to receive messages about important state changes when ViewPager.
     * 
     * @category viewpager
     */
    private ViewPager.OnPageChangeListener newsTitlePageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        // Keeps the nav in step with the pager. Whether a page is reached by a swipe or by
        // setCurrentItem from moveEnd, the nav view at the same index is scrolled into place, the
        // indicator moves, and the category is loaded again through loadOnlineNewsTitle, which
        // shows the spinner and re-reads the database each time.
        @Override
        public void onPageSelected(int selectItem) {
            Log.d("---------onPageSelected---------");

            View[] navView = mOnlineNewsTitleNav.getNavView();
            if (navView != null) {
                // Relies on the nav and the pager having the same count, which holds because
                // initNewsTitleViewPager is called with navView.length.
                View view = navView[selectItem];

                mOnlineNewsTitleNav.moveToNav(view);
                mOnlineNewsTitleNav.updateIndicator();

                String url = (String) view.getTag(R.id.tag_key_url);
                String category = (String) view.getTag(R.id.tag_key_category);

                if (!TextUtils.isEmpty(url)) {
                    Log.d("nav url = " + url + ", category = " + category);

                    // 滑动到列表新闻显示，首先查询数据库是否存在，如果不存在，才站开网络
                    loadOnlineNewsTitle(url, category);
                }
            }
        }
    };

    /**
     * 监听滑动Nav，滑动到该项后，滚动显示该项对应的内容
     */
    private NavView.MoveListener navMoveListener = new NavView.MoveListener() {

        @Override
        public void moveStart(View v) {
            Log.d("navMoveListener------------moveStart");

        }

        // Finds the index of the nav view that finished moving and shows that page. If v is not in
        // the array, current stays 0 and the pager is left where it was.
        @Override
        public void moveEnd(View v) {
            Log.d("navMoveListener------------moveEnd");
            View[] navView = mOnlineNewsTitleNav.getNavView();
            int current = 0;
            for (int i = 0; i < navView.length; i++) {
                if (navView[i] == v) {
                    current = i;
                    mOnlineNewsTitlePager.setCurrentItem(current);
                    break;
                }
            }

            // Switching to another page also fires onPageSelected, which loads that page. This
            // check covers a tap on the page that is already current, and it loads only when that
            // list is still empty or has no adapter yet.
            View view = (View) mNewsTitlePagerViews.get(current);
            OnlineNewsListAdapter adapter = getOnlineNewsListAdapter(view);
            if (adapter == null || adapter.getCount() <= 0) {
                String url = (String) v.getTag(R.id.tag_key_url);
                String category = (String) v.getTag(R.id.tag_key_category);
                if (!TextUtils.isEmpty(url)) {
                    Log.d("nav url = " + url + ", category = " + category);
                    // 滑动到列表新闻显示，首先查询数据库是否存在，如果不存在，才站开网络
                    loadOnlineNewsTitle(url, category);
                }
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initUI must run first: the tasks started by loadOnlineTab render into the nav, pager and
        // list views that initUI finds and wires up.
        initUI();
        loadOnlineTab();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.view_onlinenews_list, menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Reruns the whole channel load, with its dialog. A readable cached copy is always
        // rendered again, which rebuilds every page; only the network result is skipped when its
        // lastModify is unchanged.
        if (item.getItemId() == R.id.menu_item_online_news_list) {
            loadOnlineTab();
        }
        return super.onMenuItemSelected(featureId, item);
    }

    private void initUI() {
        setContentView(R.layout.view_online_news_title);
        LocalFileManager manager = new LocalFileManager(this);
        prefs = new PaperSharePreference(this);
        mOnlineNewsManager = new OnlineNewsManager(this);
        // The directory name comes from the current time, so each new activity instance gets its
        // own image directory.
        path = mOnlineNewsManager.createDir(manager.getPath(manager.PATH_KEY_NEWS_CACHE), System.currentTimeMillis());
        mNewsTitlePagerViews = new ArrayList();
        mOnlineNewsTitleNav = (NavView) findViewById(R.id.online_news_nav);
        mOnlineNewsTitleNav.setPaddingBarFrame(0, 3, 0, 0);
        mOnlineNewsTitlePager = (ViewPager) findViewById(R.id.online_news_title_view_pager);
        // The listener is attached before any page exists. The pager gets no adapter until the
        // channel list is rendered.
        mOnlineNewsTitlePager.setOnPageChangeListener(newsTitlePageChangeListener);
    }

    /**
     * 处理ListView，在线新闻列表底部异步加载“更多新闻”操作事件
     */
    private class LoadMoreNewsOnClickListener implements View.OnClickListener {

        /**
         * Asks for the next server page of the current category and appends it. The request goes
         * through LoadOnlineNewsTask with the current row count as the start index, so
         * handleOnlineNews appends instead of replacing.
         */
        @Override
        public void onClick(View view) {

            if (!isFooterOnLoading) {

                /*
                 * 点击底部按钮后isFooterOnLoading被置为true，加载结束后重置为false，
                 * 以防止重复加载
                 */
                int current = mOnlineNewsTitlePager.getCurrentItem();
                View curView = (View) mNewsTitlePagerViews.get(current);

                OnlineNewsListAdapter adapter = getOnlineNewsListAdapter(curView);
                if (adapter != null) {
                    // The row count sets both the database start index and the page number. For
                    // example, 40 rows give pageNum 40/40+1 = 2 and start index 40, while 55 rows
                    // also give pageNum 2 because of integer division.
                    int startItemIndex = adapter.getCount();

                    if (mOnlineNewsTitleNav == null) {
                        Log.w("Unexception news title nav");
                    } else {
                        View[] navView = mOnlineNewsTitleNav.getNavView();
                        String url = (String) navView[current].getTag(R.id.tag_key_url);
                        String category = (String) navView[current].getTag(R.id.tag_key_category);

                        StringBuilder sbUrl = new StringBuilder();
                        sbUrl.append(url);
                        // The separator is "&" when the category url already contains "?" after
                        // its first character, and "?" otherwise. For example, ".../list.do?cid=3"
                        // becomes ".../list.do?cid=3&pageSize=40&pageNum=2".
                        if (url.indexOf("?") > 0) {
                            sbUrl.append("&");
                        } else {
                            sbUrl.append("?");
                        }
                        sbUrl.append("pageSize=").append(LOAD_NEWS_MAX_SIZE).append("&pageNum=")
                                .append((startItemIndex / LOAD_NEWS_MAX_SIZE) + 1);
                        // startItemIndex 既是数据库查询的起始位置，也作为标志位：>0 则追加，反之则初始化
                        new LoadOnlineNewsTask(ViewOnlineNewsActivity.this, category,
                                startItemIndex, current).execute(sbUrl.toString());

                        // 处理事件，并更改按钮显示文字
                        Button button = (Button) view;
                        // The "loading" text stays until resetListViewFooterView restores the
                        // click-to-load text after the result arrives.
                        button.setText(R.string.pull_to_frefresh_data_loading);

                        // Set after execute. onPostExecute runs later on the main thread, so the
                        // flag is already set before anything can clear it.
                        isFooterOnLoading = true;
                    }
                }
            }
        }
    }

    /**
     * The footer button's label is the click-to-load string formatted with the page size of 40,
     * and its clicks go to LoadMoreNewsOnClickListener.
     */
    private View buildListViewFooterView() {
        Button btn = new Button(this);
        btn.setOnClickListener(new LoadMoreNewsOnClickListener());

        String text = String.format(getResources()
                .getString(R.string.pull_to_frefresh_click_to_load), LOAD_NEWS_MAX_SIZE);
        btn.setText(text);

        return btn;
    }

    /**
     * Clears the loading flag and restores the footer text. getChildAt only covers the rows
     * currently attached on screen, so the text is restored only when the footer is the last
     * attached child, that is, when the list is scrolled to its end.
     */
    private void resetListViewFooterView(PullToRefreshListView listview) {
        if (listview != null) {
            isFooterOnLoading = false;
            Log.d("getChildCount--" + listview.getChildCount());
            for (int i = 0; i < listview.getChildCount(); i++) {
                Log.d("---getCount-getChildAt-" + listview.getChildAt(i));

            }

            View view = listview.getChildAt(listview.getChildCount() - 1);
            if (view instanceof Button) {
                Button btn = (Button) view;
                if (btn != null) {
                    String text = String.format(getResources().getString(
                            R.string.pull_to_frefresh_click_to_load), LOAD_NEWS_MAX_SIZE);
                    btn.setText(text);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The decor view takes focus each time the activity resumes.
        requestFocus();
    }

    private void requestFocus() {
        View rootView = getWindow().getDecorView();
        if (rootView != null) {
            rootView.setFocusable(true);
            // A view that is not focusable in touch mode cannot take focus while the user is
            // touching the screen, so both flags are set before requestFocus.
            rootView.setFocusableInTouchMode(true);
            rootView.requestFocus();
        }
    }

    private void loadOnlineTab() {
        // The second argument is the name of the cache file, which LoadOnlineCacheTask reads first
        // and later hands to the network refresh.
        String loadUrl = "http://mobile.news-service.example/sif" + "/channels.do";
        new LoadOnlineCacheTask(ViewOnlineNewsActivity.this,CACHE_TYPE_ONLINE_TAB)
        .execute(loadUrl,App.CACHE_ONLINE_NEWS_TAB);
    }

    /**
     * 新闻标题分类，存在的新闻标题缓存
     * 
     * 当数据库查询不存在新闻标题缓存时，请求该异步任务，通过网络访问服务器，获取新闻标题列表
     */
    private class LoadOnlineNewsTask extends AsyncTask<String, Void, AsyncTaskResult> {

        private Context mContext;

        /**
         * Used as the database category for the fetched items, and sent back as the result's info.
         */
        private String category;

        /**
         * Database start index for the read-back. Zero means the category's rows are replaced and
         * the list is rebuilt. A positive value means the new rows are appended.
         */
        private int position;

        /**
         * The pager page the request was made for. Its result goes to that page, even when the
         * user has moved to another one meanwhile.
         */
        private int page;

        public LoadOnlineNewsTask(Context context, String category, int position, int page) {
            mContext = context;
            this.category = category;
            this.position = position;
            this.page = page;

        }

        @Override
        protected AsyncTaskResult doInBackground(String... params) {

            AsyncTaskResult result = null;
            XmlPage xmlPage = null;

            // A complete url that already carries pageSize and pageNum.
            String url = params[0];

            NetworkRequest request = new NetworkRequest(mContext);
            try {
                Log.d("load online news url = " + url);
                InputStream cacheInputStream = Common.printInputStream(request
                        .buildRequestInputStream(url, "GET", null));

                xmlPage = (XmlPage) new PageTypeXmlParser().parse(cacheInputStream);

                // Every catch below builds an unsuccessful result carrying its exception, so
                // handleOnlineNews always receives a result and takes its error branch. The
                // specific exceptions are caught before the general one.
                result = buildResult(true, category, xmlPage, null, null);

            } catch (NetworkConnectionException ne) {
                // 该异常可以获取MsgType,如果需要根据不同消息类型，封装不同的错误提示，请在该代码处进行转换
                ne.printStackTrace();
                Log.w("NetworkConnectionException occurs when execute load online news MsgType = "
                        + ne.getMsgType() + ", url = " + url);
                result = buildResult(false, category, null, null, ne);
            } catch (ParserException pe) {
                pe.printStackTrace();
                Log.w("ParserException occurs when execute the download xml task!,  url = " + url);
                result = buildResult(false, category, null, null, pe);
            } catch (Exception e) {
                e.printStackTrace();
                Log.w("Exception occurs when execute the download xml task!,  url = " + url);
                result = buildResult(false, category, null, null, e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(AsyncTaskResult result) {
            super.onPostExecute(result);
            // Runs on the main thread, so handleOnlineNews can touch the views.
            handleOnlineNews(result, category, position, page);
        }

    }

    /**
     * 处理在线新闻标题加载结果：成功时写入数据库并显示，失败时显示错误提示
     * 
     * @param result
     */
    private void handleOnlineNews(AsyncTaskResult result, String category, int position, int page) {

        // Cleared before any early return, so a finished or failed request never leaves the footer
        // blocked.
        isFooterOnLoading = false;

        if (isFinishing()) {
            Log.w(getClass().getName() + " is finishing.");
            return;
        }

        // Dismisses the dialog if a channel load left it showing.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        if (null == result) {
            Log.w("unexpected async task result");
        } else if (result.isSuccess()) {
            Log.e("handle --------------------" + result.getInfo());

            XmlPage xmlPage = (XmlPage) result.getXmlObject();
            if (xmlPage == null) {
                Log.w("unexpection XmlPage is null");
                return;
            }

            Log.e("getLastModify --------------------" + xmlPage.getLastModify());
            // 写入本地数据库
            Log.d("write news to database category = " + category);
            
            // 每次刷新，则将所有数据全部重新写入数据库
            if(position == 0){
                StringBuilder whereClause = new StringBuilder();
                whereClause.append(DatabaseHelper.OnlineNewsColumns.category).append("='")
                        .append(String.valueOf(category).replace("'", "''")).append("'");
                mOnlineNewsManager.deleteOnlineNewsItems(whereClause.toString());
            }
            
            writeNewsToDatabase(xmlPage, category);

            // 显示到界面上
            boolean appendFlag = false;
            if (position > 0) {
                appendFlag = true;
            }
            // Reads back up to 40 rows starting at the request's start index. A "load more" with
            // 40 rows shown reads from row 40 and appends, while a start index of zero rebuilds
            // the list.
            List newsList = loadNewsFromDatabase(category, position, LOAD_NEWS_MAX_SIZE);
            // page is the page that made the request, not the current pager item, so the rows land
            // on the right list even if the user has swiped away.
            renderOnlineNewsTitleList(newsList, appendFlag, page);

        } else {

            // 提示错误信息
            Log.d("handleOnlineNews fail current item index = " + page);
            // Every failure ends the refresh animation and resets the footer.
            View view = (View) mNewsTitlePagerViews.get(page);

            PullToRefreshListView listview = (PullToRefreshListView) view
                    .findViewById(R.id.online_news_listview);

            listview.onRefreshComplete();

            resetListViewFooterView(listview);

            OnlineNewsListAdapter adapter = getOnlineNewsListAdapter(view);
            // The error panel replaces the list only when there is nothing to show. A list that
            // already has rows keeps them.
            if (adapter == null || adapter.getCount() <= 0) {
                LinearLayout ly = (LinearLayout) view.findViewById(R.id.progress_ll);
                ly.setVisibility(View.VISIBLE);
                listview.setVisibility(View.GONE);

                TextView loadingProgressText = (TextView) view.findViewById(R.id.loading_progress_text);
                loadingProgressText.setText(R.string.load_news_fail);

                ProgressBar bar = (ProgressBar) view.findViewById(R.id.loading_progress_bar);
                bar.setVisibility(View.INVISIBLE);
            }

            // Passes the failure on to handleResult, which forwards it to
            // App.handleExceptionResult.
            handleResult(result);
        }

    }
    
    /**
     * 在线新闻资源查询是否有更新（judge.do，参数 lm、type、cid）
     */
    private class QueryUpdateFlagTask extends AsyncTask<String, Void, AsyncTaskResult> {

        /**
         * Asks the server whether a resource has changed. params must hold lm, type and cid in
         * that order, and they are appended to the url as given, without URL encoding.
         */
        @Override
        protected AsyncTaskResult doInBackground(String... params) {

            AsyncTaskResult result = null;
            XmlResponse xmlPage = null;

            StringBuilder sbUrl = new StringBuilder();
            sbUrl.append("http://mobile.news-service.example/sif");
            sbUrl.append("/judge.do");
            sbUrl.append("?lm=").append(params[0]);
            sbUrl.append("&type=").append(params[1]);
            sbUrl.append("&cid=").append(params[2]);
            Log.e("query update url = " + sbUrl);
            
            NetworkRequest request = new NetworkRequest(ViewOnlineNewsActivity.this);
            try {
                InputStream cacheInputStream = Common.printInputStream(request.buildRequestInputStream(sbUrl.toString(),"GET" ,null));

                xmlPage = (XmlResponse) new ResponseTypeXmlParser().parse(cacheInputStream);

                // The info is empty because handleQueryUpdate does not read it. Failures are
                // wrapped the same way as in LoadOnlineNewsTask.
                result = buildResult(true, "", xmlPage, null, null);

            } catch (NetworkConnectionException ne) {
                // 该异常可以获取MsgType,如果需要根据不同消息类型，封装不同的错误提示，请在该代码处进行转换
                ne.printStackTrace();
                Log.w("NetworkConnectionException occurs when execute load online news MsgType = "
                        + ne.getMsgType() + ", url = " + sbUrl);
                result = buildResult(false, "", null, null, ne);
            } catch (ParserException pe) {
                pe.printStackTrace();
                Log.w("ParserException occurs when execute the download xml task!,  url = " + sbUrl);
                result = buildResult(false, "", null, null, pe);
            } catch (Exception e) {
                e.printStackTrace();
                Log.w("Exception occurs when execute the download xml task!,  url = " + sbUrl);
                result = buildResult(false, "", null, null, e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(AsyncTaskResult result) {
            super.onPostExecute(result);
            handleQueryUpdate(result);
        }

    }
    
    /**
     * 查询更新
     * 
     * @param result
     */
    private void handleQueryUpdate(AsyncTaskResult result) {

        // On success only the response code is logged. On failure the result goes to
        // InitAppParams.handleExceptionResult.
        if (isFinishing()) {
            Log.w(getClass().getName() + " is finishing.");
            return;
        }

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        if (null == result) {
            Log.w("unexpected async task result");
        } else if (result.isSuccess()) {
            XmlResponse xmlPage = (XmlResponse) result.getXmlObject();
            if (xmlPage == null) {
                Log.w("unexpection XmlPage is null");
                return;
            }
            Log.e("-------getResponse_code" + xmlPage.getResponse_code());

        } else if (!isFinishing()) {
            InitAppParams  initAppParams = new InitAppParams(ViewOnlineNewsActivity.this.getApplicationContext());
            initAppParams.handleExceptionResult(result);
        }

    }

    /**
     * 异步加载图片
     * 
     * @param newsList
     * @param isFirstPage
     */
    private void loadOnlineNewsImage(List newsList, boolean isFirstPage) {

        // A new queue is built for each list render. Each entry pairs an image id with a url, and
        // the whole batch downloads into path once execute is called.
        CacheImgAsyntaskQueue cacheImgAsyntaskQueue = new CacheImgAsyntaskQueue(this, this);

        for (int index = 0; index < newsList.size(); index++) {
            OnlineNewsInfo onlineNewsInfo = (OnlineNewsInfo) newsList.get(index);
            String img = null;
            String imgId = onlineNewsInfo.getProductId();
            // Only the first row of a first page uses its top image, under an id with "top_" added
            // in front. For example, product 123 becomes "top_123", which keeps it apart from the
            // ordinary image id of the same product.
            if (index == 0 && isFirstPage && (onlineNewsInfo.getTopImg() != null)) {
                img = onlineNewsInfo.getTopImg();
                imgId = "top_" + imgId;
                Log.e("first has top img itemId = " + imgId + ", url" + img);
            } else {
                img = onlineNewsInfo.getImg();
                Log.e("other img url = " + img);
            }

            // Rows without an image url are skipped, so nothing is queued for them.
            if (!TextUtils.isEmpty(img)) {
                cacheImgAsyntaskQueue.addCacheImage(imgId, img);
            }

        }
        cacheImgAsyntaskQueue.execute(path);

    }

    /**
     * 从数据库加载新闻
     * 
     * @param category
     * @param startIndex
     * @param pageSize
     * @return
     */
    private List loadNewsFromDatabase(String category, int startIndex, int pageSize) {
        // Single quotes in the category are doubled so the value stays one SQL string literal. A
        // null category becomes the text "null" through String.valueOf.
        StringBuilder whereClause = new StringBuilder();
        whereClause.append(DatabaseHelper.OnlineNewsColumns.category).append("='")
                .append(String.valueOf(category).replace("'", "''")).append("'");

        return mOnlineNewsManager.queryOnlineNewsItems(whereClause.toString(), startIndex,
                pageSize);
    }

    /**
     * 在线异步处理，因为每次异步返回一个图片资源，所以该回调函数不进行异常提示
     * 
     * @param imageId
     * @param bitmap
     */
    private void renderOnlineNewsImage(String imageId, Bitmap bitmap) {

        // Called from handleResult for each image that loads. Null input is only logged, with no
        // error shown to the user.
        if (imageId == null || bitmap == null) {
            Log.w("Unexcepted data when render the image view");
            return;
        }

        if (mOnlineNewsTitlePager == null || mNewsTitlePagerViews == null) {
            Log.w("Unexcetion view paer or list views");
            return;
        }

        // The bitmap goes to the adapter of the page on screen when it arrives. If the user has
        // swiped since the images were queued, it is added to that other page's adapter.
        int currentItem = mOnlineNewsTitlePager.getCurrentItem();

        View view = (View) mNewsTitlePagerViews.get(currentItem);
        if (view == null) {
            Log.w("Unexception get view from view list");
        } else {
            OnlineNewsListAdapter adapter = getOnlineNewsListAdapter(view);
            if (adapter != null) {
                adapter.addImage(imageId, bitmap);
                adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * 显示在线新闻标题列表
     * 
     */
    private void renderOnlineNewsTitleList(List newsList, boolean isAppend, int current) {

        // Shows newsList on page current, either replacing the list's rows or appending to them.
        // It then reattaches the listeners, queues the thumbnails and resets the footer.
        if (newsList == null) {
            Log.w("Unexception render online news list is null");
            return;
        }

        Log.d("current item index = " + current);
        View view = (View) mNewsTitlePagerViews.get(current);
        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.progress_ll);
        PullToRefreshListView listview = (PullToRefreshListView) view
                .findViewById(R.id.online_news_listview);

        linearLayout.setVisibility(View.GONE);
        listview.setVisibility(View.VISIBLE);
        listview.onRefreshComplete();

        OnlineNewsListAdapter adapter = getOnlineNewsListAdapter(view);
        // The adapter is created on first render only. The footer is added before setAdapter
        // because older platform versions reject addFooterView once an adapter is set. Adding the
        // footer wraps the adapter in a HeaderViewListAdapter, which getOnlineNewsListAdapter
        // unwraps.
        if (adapter == null) {
            listview.addFooterView(buildListViewFooterView());
            adapter = new OnlineNewsListAdapter(ViewOnlineNewsActivity.this);
            listview.setAdapter(adapter);
        }

        if (isAppend) {
            adapter.addItem(newsList);
            adapter.notifyDataSetChanged();
        } else {

            adapter.init(newsList);
            adapter.notifyDataSetChanged();

            // Position 0 is the pull-to-refresh header, so selecting 1 puts the first news row at
            // the top with the header scrolled off.
            listview.setSelection(1);
        }

        final int position = current;
        // The listener is replaced on every render and keeps this page's index. A refresh always
        // asks for page 1 with start index 0, so the category's rows are replaced and any appended
        // pages are dropped.
        listview.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // 刷新数据
                refreshLoadNewsTitle(position, 0);

            }

        });

        // Rebuilt on every render so clicks index into the adapter's current item list.
        listview.setOnItemClickListener(new NewsListOnItemClickListener(adapter.getListItem()));
        // 异步加载图片
        loadOnlineNewsImage(newsList, !isAppend);

        resetListViewFooterView(listview);
    }

    /**
     * 刷新标题列表，调用网络，并更新界面数据
     */
    final void refreshLoadNewsTitle(int current, int position) {
        // Refetches the first server page of category current. A start index of 0 makes
        // handleOnlineNews delete the category's stored rows and rebuild the list.
        if (mOnlineNewsTitleNav == null) {
            Log.w("Unexception news title nav");
        } else {
            View[] navView = mOnlineNewsTitleNav.getNavView();
            String url = (String) navView[current].getTag(R.id.tag_key_url);
            String category = (String) navView[current].getTag(R.id.tag_key_category);

            StringBuilder sbUrl = new StringBuilder();
            sbUrl.append(url);
            if (url.indexOf("?") > 0) {
                sbUrl.append("&");
            } else {
                sbUrl.append("?");
            }
            sbUrl.append("pageSize=").append(LOAD_NEWS_MAX_SIZE).append("&pageNum=").append(1);
            // position 为 0 时，加载结果会重新初始化列表
            new LoadOnlineNewsTask(ViewOnlineNewsActivity.this, category, position, current)
                    .execute(sbUrl.toString());
        }

    }

    /**
     * 加载该类别的新闻通过异步调用
     * 
     * @param url
     * @param category
     * 
     */
    final void loadOnlineNewsTitle(final String url, final String category) {
        
        
        // Works on the page the pager currently shows, not on an index passed in. That page must
        // already be current, as it is in onPageSelected.
        if (TextUtils.isEmpty(url)) {
            Log.w("Load online news title, unexception url is empty");
        } else {
            int current = mOnlineNewsTitlePager.getCurrentItem();
            View view = (View) mNewsTitlePagerViews.get(current);

            LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.progress_ll);
            PullToRefreshListView listview = (PullToRefreshListView) view.findViewById(R.id.online_news_listview);
            linearLayout.setVisibility(View.VISIBLE);
            listview.setVisibility(View.GONE);
            
            TextView loadingProgressText = (TextView) view.findViewById(R.id.loading_progress_text);
            loadingProgressText.setText(R.string.loading);
            
            ProgressBar bar = (ProgressBar) view.findViewById(R.id.loading_progress_bar);
            bar.setVisibility(View.VISIBLE);
            // 首先查询数据库是否有该项缓存
            // A page that already shows more rows (pages added by "load more") reads them all back.
            OnlineNewsListAdapter adapter = getOnlineNewsListAdapter(view);
            // Reads back as many rows as the page already shows, and never fewer than 40. For
            // example, 95 rows shown give a read of 95, and a page with no adapter gives 40.
            List newsList = loadNewsFromDatabase(category, 0, adapter == null ? LOAD_NEWS_MAX_SIZE
                    : Math.max(LOAD_NEWS_MAX_SIZE, adapter.getCount()));

            // Rows already in the database are rendered as a fresh list without any network
            // request.
            if (newsList != null && newsList.size() > 0) {
                // 加载到界面上
                renderOnlineNewsTitleList(newsList, false, current);

            } else {

                StringBuilder sbUrl = new StringBuilder();
                sbUrl.append(url);
                if (url.indexOf("?") > 0) {
                    sbUrl.append("&");
                } else {
                    sbUrl.append("?");
                }
                sbUrl.append("pageSize=").append(LOAD_NEWS_MAX_SIZE).append("&pageNum=").append(1);
                // Nothing is stored for this category, so the first server page is fetched with
                // start index 0.
                new LoadOnlineNewsTask(ViewOnlineNewsActivity.this, category, 0, current)
                        .execute(sbUrl.toString());

            }

        }
    }

    /**
     * 根据View获取对应的ListView列表的适配器
     * 
     * @param view
     * @return
     */
    final OnlineNewsListAdapter getOnlineNewsListAdapter(View view) {
        OnlineNewsListAdapter adapter = null;

        if (view == null) {
            Log.w("Unexception get online news list adaper");
        } else {
            RelativeLayout layout = (RelativeLayout) view;
            if (layout != null && layout.getChildCount() > 0) {
                PullToRefreshListView listview = (PullToRefreshListView) layout.getChildAt(0);
                if (listview != null && listview.getAdapter() != null) {
                    // Adding a footer makes the list wrap its adapter, so the wrapped
                    // OnlineNewsListAdapter has to be unwrapped.
                    if (listview.getAdapter() instanceof HeaderViewListAdapter) {
                        HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) listview
                                .getAdapter();
                        if (headerAdapter != null
                                && headerAdapter.getWrappedAdapter() instanceof OnlineNewsListAdapter) {
                            adapter = (OnlineNewsListAdapter) headerAdapter.getWrappedAdapter();
                        }

                    } else if (listview.getAdapter() instanceof OnlineNewsListAdapter) {
                        adapter = (OnlineNewsListAdapter) listview.getAdapter();
                    }
                }
            }
        }

        return adapter;

    }

    /**
     * 显示在线新闻分类标题
     * 
     * @param xmlPage
     */
    private void renderOnlineNewsTabView(XmlPage xmlPage) {

        // Builds the category nav and one empty page per category from the channel XML, then
        // starts loading the first category. lastModify is stored before the content is checked,
        // so even an unusable template updates the comparison value in prefs.
        if (xmlPage == null) {
            Log.w("unexception XmlPage is null");
            return;
        } else {
            Log.d("-----lastModify="+ xmlPage.getLastModify());
            prefs.setOnlineNewsTabLastModify(xmlPage.getLastModify());
            List pageList = xmlPage.getElements();
            if (pageList == null || pageList.isEmpty() || pageList.size() <= 0) {
                Log.w("The online news tab xml template is not supported");
                return;
            } else {
                for (int index = 0; index < pageList.size(); index++) {
                    XmlBlock block = (XmlBlock) pageList.get(index);
                    switch (block.getBlockType()) {
                    case XmlBlock.BLOCK_TYPE_CATEGORY_ITEM: {
                        int totalNum = block.getTotalnum();
                        int type = block.getBlockType();

                        Log.d("totalNum = " + totalNum);
                        Log.d("type = " + type);

                        List itemList = block.getElements();
                        List titleList = new ArrayList();
                        // The map goes from title to href. If two items share a title, the later
                        // href wins and both nav entries get that url.
                        HashMap<String, String> categoryMap = new HashMap<String, String>();
                        for (int jindex = 0; jindex < itemList.size(); jindex++) {
                            XmlItem item = (XmlItem) itemList.get(jindex);
                            titleList.add(item.getTitle());
                            categoryMap.put(item.getTitle(), item.getHref());
                        }

                        NavBaseAdapter navBaseAdapter = new NavBaseAdapter(
                                ViewOnlineNewsActivity.this, titleList);
                        mOnlineNewsTitleNav.setAdapter(navBaseAdapter);

                        View[] navView = mOnlineNewsTitleNav.getNavView();
                        if (navView != null) {

                            for (int jindex = 0; jindex < navView.length; jindex++) {

                                // Each nav view is tagged with its category's url and title, which
                                // the loaders and pagers read back by index.
                                mOnlineNewsTitleNav.setMl(navMoveListener);
                                navView[jindex].setTag(R.id.tag_key_url,
                                        categoryMap.get(titleList.get(jindex)));
                                navView[jindex].setTag(R.id.tag_key_category,
                                        titleList.get(jindex));

                            }

                            // Pages are created only after the tags are set, with one page per nav
                            // view.
                            initNewsTitleViewPager(navView.length);

                            String url = (String) navView[0].getTag(R.id.tag_key_url);
                            String category = (String) navView[0].getTag(R.id.tag_key_category);

                            if (!TextUtils.isEmpty(url)) {
                                Log.d("paser online news tab xml and load first category");
                                // 默认加载第一个新闻标题
                                loadOnlineNewsTitle(url, category);
                                // This break leaves the switch, not the block loop, so later
                                // blocks are still examined. The return below is reached only when
                                // navView is null or the first category has no url.
                                break;
                            }
                        }
                        return;
                    }
                    default:
                        Log.w("The online news tab list xml template is not supported, No type fits.");
                        break;
                    }

                }
            }
        }
    }

    /**
     * 为每个新闻分类创建一个viewpager页面
     */
    private void initNewsTitleViewPager(int pageCount) {

        // Both the list and the pager are emptied first, so page indices start again at 0 and
        // match the new nav views.
        mNewsTitlePagerViews.clear();
        mOnlineNewsTitlePager.removeAllViews();

        for (int index = 0; index < pageCount; index++) {
            LayoutInflater inflater = LayoutInflater.from(this);
            View view = inflater.inflate(R.layout.sub_online_news_list, null);

            mNewsTitlePagerViews.add(view);
        }

        // A new pager adapter is set over the rebuilt view list.
        mOnlineNewsTitlePager.setAdapter(new OnlineNewsPagerAdapter(mNewsTitlePagerViews));

    }

    /**
     * 将新闻列表写入数据库
     * 
     * @param xmlPage
     * @param category
     */
    private void writeNewsToDatabase(XmlPage xmlPage, String category) {

        // Stores every item of the news-title blocks as an OnlineNewsInfo row under the given
        // category, and skips other block types. Rows are only added, never updated here.
        if (xmlPage == null) {
            Log.w("unexception XmlPage is null");
            return;
        } else {
            List pageList = xmlPage.getElements();
            if (pageList == null || pageList.isEmpty() || pageList.size() <= 0) {
                Log.w("The online news title list xml template is not supported");
                return;
            } else {
                for (int index = 0; index < pageList.size(); index++) {
                    XmlBlock block = (XmlBlock) pageList.get(index);
                    switch (block.getBlockType()) {
                    case XmlBlock.BLOCK_TYPE_CATEGORY_NEWS_TITLE_ITEM: {
                        int totalNum = block.getTotalnum();
                        int type = block.getBlockType();

                        Log.d("totalNum = " + totalNum);
                        Log.d("type = " + type);

                        List itemList = block.getElements();

                        // A block without items stops processing of that block only; later blocks
                        // are still read.
                        if (itemList == null) {
                            Log.w("The online news list is null");
                            break;
                        } else {
                            for (int jindex = 0; jindex < itemList.size(); jindex++) {
                                XmlItem item = (XmlItem) itemList.get(jindex);
                                String bookId = item.getId();
                                item.setId(bookId);

                                Log.d("---XmlItem Title = " + item.getTitle());
                                Log.d("---XmlItem Img = " + item.getImg());
                                Log.d("---XmlItem pubTime = " + item.getPubTime());

                                long currenttime = System.currentTimeMillis();
                                OnlineNewsInfo onlineNewsInfo = new OnlineNewsInfo();

                                // The row id is the current millis, an underscore, then the item
                                // id, so writing the same item again creates a new row. This is
                                // why a start index of zero deletes the category first.
                                onlineNewsInfo.setId(currenttime + "_" + bookId);
                                onlineNewsInfo.setProductId(bookId);
                                onlineNewsInfo.setCreateTaskTime(currenttime);
                                onlineNewsInfo.setTitle(item.getTitle());
                                onlineNewsInfo.setSubTitle(item.getSubTitle());
                                onlineNewsInfo.setUrl(item.getHref());
                                onlineNewsInfo.setImg(item.getImg());
                                onlineNewsInfo.setCategory(category);
                                onlineNewsInfo.setPubTime(item.getPubTime());
                                onlineNewsInfo.setProductName(item.getProductName());
                                onlineNewsInfo.setTopImg(item.getTopImg());
                                onlineNewsInfo.setTop(item.isTop());

                                mOnlineNewsManager.addOnlineNewsItem(onlineNewsInfo);
                            }
                        }
                        break;
                    }
                    default:
                        Log.w("The online news title list xml template is not supported, No type fits.");
                        break;
                    }
                }

            }
        }

    }

    /**
     * The item list is handed over through the App object rather than the intent. Only the index
     * of the tapped item travels in the extras, under the key "position".
     */
    private void readerNewsContent(List itemList, int position) {

        ((App) getApplication()).setItems(itemList);

        Bundle bundle = new Bundle();
        bundle.putInt("position", position);

        Intent intent = new Intent();
        intent.setClass(ViewOnlineNewsActivity.this, OnlineNewsReaderActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);

    }

    /**
     * 列表item点击事件
     * 
     */
    private class NewsListOnItemClickListener implements AdapterView.OnItemClickListener {

        private List items;

        public NewsListOnItemClickListener(List list) {
            items = list;
        }

        /**
         * 列表含有下拉刷新的头部，所以位置必须减去1
         */
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {

            // For example, a tap on adapter position 1 opens item 0.
            Log.i("item click position = " + position);
            // The header takes adapter position 0 and opens no article.
            if (position < 1) {
                return;
            }
            readerNewsContent(items, position - 1);
        }

    }


    /**
     * Puts the outcome into one AsyncTaskResult: info carries a category, an image id or a cache
     * key, depending on the caller.
     */
    private AsyncTaskResult buildResult(boolean isSuccess, String info,
            XmlObject xmlObject, Bitmap bitmap, Exception exception) {
        AsyncTaskResult result = new AsyncTaskResult(isSuccess);
        result.setInfo(info);
        result.setXmlObject(xmlObject);
        result.setBitmap(bitmap);

        result.setException(exception);
        return result;
    }

    /**
     * Handles results delivered to this activity as the handler of the image queue and the channel
     * cache refresh, and also the failures forwarded by handleOnlineNews. A result with a bitmap
     * is an image whose id is in info. One whose info equals the tab cache key holds the channel
     * list.
     */
    @Override
    public void handleResult(AsyncTaskResult result) {
        if (isFinishing()) {
            Log.w(getClass().getName() + " is finishing.");
            return;
        }

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        if (null == result) {
            Log.w("unexpected async task result");
        } else if (result.isSuccess()) {

            XmlPage xmlPage = (XmlPage) result.getXmlObject();

            if (result.getBitmap() != null) {
                renderOnlineNewsImage(result.getInfo(), result.getBitmap());
            } else {
                Log.w("Load image fail imageId = " + result.getInfo());
                if (xmlPage == null) {
                    Log.w("unexpection XmlPage is null");
                }else if (App.CACHE_ONLINE_NEWS_TAB.equals(result.getInfo())) {
                    // The stored lastModify is also written when the cached copy is rendered, so a
                    // network response with the same lastModify does not rebuild the nav or pager
                    // once they show.
                    if(!mNewsTitlePagerViews.isEmpty() && prefs.getOnlineNewsTabLastModify()!=null &&prefs.getOnlineNewsTabLastModify().equals(xmlPage.getLastModify())){
                        Log.i("view online news tab don't need render");
                    }else{
                        renderOnlineNewsTabView(xmlPage);
                    }
                }
            }

        } else if (!isFinishing()) {
            // Every failure is passed to App.handleExceptionResult for handling.
            App app = (App) getApplication();
            app.handleExceptionResult(result);
        }

    }
    /**
     * 先从本地缓存读取在线新闻模板并显示，随后再异步从网络更新该缓存
     */
    class LoadOnlineCacheTask extends AsyncTask<String, Void, XmlPage> {

        private String url;
        private String cacheFileName;

        /**
         * Runs on the caller's thread, so the shared dialog is shown before the background read
         * starts. Cancelling the dialog only closes it, because the cancel listener does nothing
         * and the task keeps running.
         */
        public LoadOnlineCacheTask(Context context,int cacheType) {
            
            // Sets the activity's field, not a field of the task, so the last task created decides
            // the type for every task still running.
            mCacheType = cacheType;
            // create dialog
            mProgressDialog = new ProgressDialog(context);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                }
            });
            mProgressDialog.setCancelable(true);
            mProgressDialog.setMessage(getResources().getString(R.string.loading));

            // show dialog
            mProgressDialog.show();

        }

        @Override
        protected XmlPage doInBackground(String... params) {

            XmlPage xmlPage = null;
            // params[0] is the url for the later network refresh, and params[1] is the cache file
            // name inside the app's cache directory.
            url = params[0];
            cacheFileName = params[1];
            Log.d("----online news tab cacheFileName = "+cacheFileName +", online tab lastModify = "
             +prefs.getOnlineNewsTabLastModify());
            if (cacheFileName != null) {
    
                StringBuilder sbCacheFile = new StringBuilder();
    
                sbCacheFile.append(ViewOnlineNewsActivity.this.getCacheDir().getAbsolutePath()).append(
                        File.separator).append(cacheFileName);
                if (FileUtil.isExist(sbCacheFile.toString())) {
                    
                    InputStream cacheInputStream = null;
                    try {
                        cacheInputStream = new FileInputStream(sbCacheFile.toString());
                        // A missing or unreadable cache file leaves the result null, so
                        // onPostExecute renders nothing from the cache.
                        xmlPage = (XmlPage) new PageTypeXmlParser().parse(cacheInputStream);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        xmlPage = null;
                    } catch (ParserException e) {
                        e.printStackTrace();
                        xmlPage = null;
                    } finally {
                        try {
                            if (cacheInputStream != null) {
                                cacheInputStream.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
    
                    }
                    Log.i("---------" + cacheFileName + " exist-------");
                }
    
            }
            return xmlPage;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(XmlPage result) {

            
            // Renders the cached channel list if one was parsed, then always starts the network
            // refresh.
            if (isFinishing()) {
                Log.w(getClass().getName() + " is finishing.");
                return;
            }

            if (mProgressDialog != null) {
                if (mProgressDialog.isShowing()) {

                }
            }
            //handle cache file
            if(result!=null){
                
                Log.d("CACHE_TYPE----"+mCacheType);
            
                switch (mCacheType) {
                case CACHE_TYPE_ONLINE_TAB:
                    //在线新闻tab
                        renderOnlineNewsTabView(result);
                        if (mProgressDialog != null) {
                            if (mProgressDialog.isShowing()) {
                                mProgressDialog.dismiss();
                            }
                        }
                    break;
                }
            }
           
            Log.d("---------refresh = "+cacheFileName);
            Log.d("url = "+url);
            // The refresh is passed the same cache file name, which handleResult compares with
            // App.CACHE_ONLINE_NEWS_TAB before rebuilding the nav and pages.
            new CacheXmlAsynTask(ViewOnlineNewsActivity.this, ViewOnlineNewsActivity.this,
                    cacheFileName, true).execute(url);
            
        }
    }
}
