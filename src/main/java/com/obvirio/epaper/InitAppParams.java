/*
 * Runs the app's one-time start-up and turns error codes into toast messages. The constructor
 * compares the static sInitedApp with the caller's application context and calls init only when
 * they differ, so later instances act purely as message helpers. In order, init sets up
 * SmileyParser, starts DownloadService, prepares the epaper folder, prunes the paper shelf and
 * configures the global image loader. handleExceptionResult reduces an AsyncTaskResult to a
 * message code and passes it to handleMessageByToast.
 */
package com.obvirio.epaper;

import android.content.Context;
import android.content.Intent;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.obvirio.epaper.core.AsyncTaskResult;
import com.obvirio.epaper.file.LocalFileManager;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.net.NetworkConnectionException;
import com.obvirio.epaper.paper.PaperShelfManager;
import com.obvirio.epaper.service.DownloadService;
import com.obvirio.epaper.service.IReceiveCommand;
import com.obvirio.epaper.util.SmileyParser;
import com.obvirio.epaper.util.ToastUtil;

import java.io.File;

public class InitAppParams {
	public Context mContext;
	/**
	 * Static, so it outlives each instance and remembers which application context has already
	 * been set up.
	 */
	private static Context sInitedApp;
	
	public InitAppParams(Context context) {
		this.mContext = context;
		// Start-up runs once per Application (so once per process); later instances only show toasts.
		if (sInitedApp != context.getApplicationContext()) {
			sInitedApp = context.getApplicationContext();
			init();
		}
	}
	

	private void init() {
		SmileyParser.init(mContext);
		Log.i("-------- Application onCreate --------");
		startService();
		LocalFileManager fileManager = new LocalFileManager(mContext);
		// Create the base soft folder for epaper.
		fileManager.initSoftDir();
		PaperShelfManager shelfManager = new PaperShelfManager(mContext);
		// These shelf cleanups run after initSoftDir has created the base folder.
		shelfManager.removeExpiredPaper();
		shelfManager.removeExpiredDeletePaperRecord();
		shelfManager.cleanShelf();

		// Image loader configuration
		File cacheDir = StorageUtils.getCacheDirectory(mContext);
		// This config is built and handed to the image loader once per process.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(mContext)
				.memoryCache(new WeakMemoryCache())
				.denyCacheImageMultipleSizesInMemory()
				.discCache(new UnlimitedDiscCache(cacheDir))
				.discCacheFileNameGenerator(new HashCodeFileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.FIFO).build();
		// A weak-reference memory cache lets the collector drop bitmaps under memory pressure,
		// only one size per image is kept in memory, the disc cache in cacheDir has no size limit
		// and names files by hash code, and tasks run first-in first-out. The loader must be
		// initialised like this before it displays any image.
		ImageLoader.getInstance().init(config);
	}

	public void handleMessageByToast(int msgType){
		// Codes 1 to 7 cover network and network-setting messages, most codes from 1001 to 1021
		// cover HTTP, file, task and parsing messages (1017 is not listed and gets the default),
		// and 10117 is empty post data. -1 shows nothing, and any other code, including the 0 sent
		// by handleExceptionResult, shows msg_default. Most network, settings, HTTP client and
		// server, and sdcard messages use long toasts; the rest use short ones.
		switch (msgType) {
        case 4:
            ToastUtil.ToastLong(mContext, R.string.msg_network_unkown_host);
            break;

        case 2:
            ToastUtil.ToastLong(mContext, R.string.msg_network_unavailable);
            break;

        case 3:
            ToastUtil.ToastLong(mContext, R.string.msg_network_connected_fail);
            break;

        case 5:
            ToastUtil.ToastLong(mContext, R.string.msg_network_time_out);
            break;

        case 1:
            ToastUtil.ToastShort(mContext, R.string.msg_malformed_url);
            
            break;
            
        case 1001:
        	ToastUtil.ToastLong(mContext, R.string.msg_http_client_exception);
            
            break;
            
        case 1002:
        	ToastUtil.ToastLong(mContext, R.string.msg_http_server_exception);
            
            break;
            
        case 1003:
        	ToastUtil.ToastShort(mContext, R.string.msg_http_redirection_exception);
            
            break;
            
        case 1005:
        	ToastUtil.ToastShort(mContext, R.string.msg_no_reponse_data);
            
            break;
            
        case 1004:
        	ToastUtil.ToastShort(mContext, R.string.msg_file_exist);
            
            break;
            
        case 1007:
        	ToastUtil.ToastShort(mContext, R.string.msg_file_not_exist);
            
            break;
            
        case 1006:
        	ToastUtil.ToastShort(mContext, R.string.msg_file_data_exception);
            
            break;
            
        case 10117:
        	ToastUtil.ToastShort(mContext, R.string.msg_post_data_null);
            
            break;
            
            
        case 1008:
        	ToastUtil.ToastShort(mContext, R.string.msg_duplicate_download_task);
            
            break;
            
        case 1009:
        	ToastUtil.ToastShort(mContext, R.string.msg_file_io_exception);
            
            break;

        case 1010:
        	ToastUtil.ToastShort(mContext, R.string.msg_xeb_file_unavailable);
            
            break;

        case 1011:
        	ToastUtil.ToastShort(mContext, R.string.msg_file_not_found);
            
            break;

        case 1012:
        	ToastUtil.ToastShort(mContext, R.string.msg_query_no_task);
            
            break;

        case 1016:
        	ToastUtil.ToastShort(mContext, R.string.msg_parse_xml_exception);
            
            break;

        case 1013:
        	ToastUtil.ToastShort(mContext, R.string.msg_query_has_task);
            
            break;

        case 1014:
        	ToastUtil.ToastLong(mContext, R.string.msg_sdcard_low_memory_warn);
            
            break;
        case 1015:
        	ToastUtil.ToastLong(mContext, R.string.msg_sdcard_unavailable);
            
            break;
        case 6:
        	ToastUtil.ToastLong(mContext, R.string.msg_prefs_network_switcher_closed);
        	
        	break;
        case 7:
        	ToastUtil.ToastLong(mContext, R.string.msg_prefs_wifi_only_unavailable);
        	
        	break;
        case 1018:
        	ToastUtil.ToastShort(mContext, R.string.msg_load_fail);
            
            break;
        case 1019:
        	ToastUtil.ToastShort(mContext, R.string.msg_query_fail);
            
            break;
        case 1020:
            ToastUtil.ToastShort(mContext, R.string.msg_update_fail);
            
            break;
        case 1021:
            ToastUtil.ToastShort(mContext, R.string.msg_download_paper_fail);
            
            break;
        // no message shown
        case -1:
            break;
            

		default:
	        ToastUtil.ToastShort(mContext, R.string.msg_default);
	        
	        break;
		}
	}
	
	public void handleExceptionResult(AsyncTaskResult atr) {
		// Null results and successful ones show nothing. A failed result whose exception is a
		// NetworkConnectionException shows that exception's own message code. Any other exception,
		// or none at all (instanceof is false for null), sends 0, which handleMessageByToast maps
		// to msg_default.
		if (atr != null) {
			if (!atr.isSuccess()) {
				Log.d("------------handle exception-------------");
				Exception exception = atr.getException();
				if (exception instanceof NetworkConnectionException) {
					handleMessageByToast( ((NetworkConnectionException) exception).getMsgType());
				} else {
					handleMessageByToast(0);
				}
			}
		}
	}
	
	public void startService() {
		// The intent carries INTENT_ACTION_START_SERVICE; startService creates DownloadService if
		// needed and otherwise delivers the intent to the running instance.
		Intent intent = new Intent(mContext, DownloadService.class);
		intent.setAction(IReceiveCommand.INTENT_ACTION_START_SERVICE);
		mContext.startService(intent);
	}
}
