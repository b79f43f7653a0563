package com.obvirio.epaper.file;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;

import com.obvirio.epaper.log.Log;

import java.io.File;

/**
 * The Soft Dir Utils
 */
public class LocalFileManager {

    /**
     * the prefs name
     */
    private final String PREFS_NAME = "mobilepaper";
    /**
     * the soft base dir
     */
    public static final String BASE_DIR = "/MobilePaper_Market";
    /**
     * the download task fiile save path
     */
    private final String PATH_DOWNLOAD = "/download";
    /**
     * the background image file save path
     */
    private final String PATH_IMAGE = "/image";
    /**
     * the xeb file save path
     */
    private final String PATH_SHELF_XEB = "/shelf/xeb";
    /**
     * the cover file save path
     */
    private final String PATH_SHELF_COVER = "/shelf/cover";
    /**
     * the video file save path
     */
    private final String PATH_VIDEO_CACHE = "/cache/video";
    /**
     * the update file save path
     */
    private final String PATH_UPDATE_CACHE = "/cache/update";
    /**
     * the news file save path
     */
    private final String PATH_NEWS_CACHE = "/cache/news";

    /**
     * the key for download file
     */
    public final String PATH_KEY_DOWNLOAD = "key_download";
    /**
     * the key for background image
     */
    public final String PATH_KEY_IMAGE = "key_image";
    /**
     * the key for xeb file save path
     */
    public final String PATH_KEY_SHELF_XEB = "key_xeb";
    /**
     * the key for cover file save path
     */
    public final String PATH_KEY_SHELF_COVER = "key_cover";
    /**
     * the key for video file save path
     */
    public final String PATH_KEY_VIDEO_CACHE = "key_video";
    /**
     * the key for news file save path
     */
    public final String PATH_KEY_NEWS_CACHE = "key_news";
    /**
     * the key for update file save path
     */
    public final String PATH_KEY_UPDATE_CACHE = "key_update";
    
    

    /**
     * the context
     */
    private Context context;

    /**
     * initlize the LocalFileManager
     *
     * @param context
     */
    public LocalFileManager(Context context) {
        // The context is kept for lookups in the "mobilepaper" preferences, where every save path
        // is stored.
        this.context = context;
    }

    /**
     * check is external storage is availiable
     *
     * @return should be use
     */
    private boolean externalStorageAvailable() {
        boolean readable = false;
        String state = Environment.getExternalStorageState();
        // Read-only media still counts as available.
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            readable = true;
        }
        return readable;
    }

    /**
     * check is external storage is writeable
     *
     * @return is writeable
     */
    private boolean externalStorageWriteable() {
        boolean writable = false;
        String state = Environment.getExternalStorageState();
        // Only a read-write mount counts as writeable.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            writable = true;
        }
        return writable;
    }

    /**
     * get file save patch from shared preferences
     *
     * @param key the key for save path
     * @return the file save path
     */
    private String getPathFromSharedPref(String key) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Null when the key was never stored.
        return settings.getString(key, null);
    }

    /**
     * init path and save file to save shared preferences
     *
     * @param key the key for save path
     */
    private void initPath(String key) {
        String path = "";
        // An empty key does nothing. An unknown key is logged and nothing is saved, so getPath
        // later returns null for it.
        if (!TextUtils.isEmpty(key)) {
            if (key.equals(PATH_KEY_DOWNLOAD)) {
                path = PATH_DOWNLOAD;
            } else if (key.equals(PATH_KEY_IMAGE)) {
                path = PATH_IMAGE;
            } else if (key.equals(PATH_KEY_SHELF_XEB)) {
                path = PATH_SHELF_XEB;
            } else if (key.equals(PATH_KEY_SHELF_COVER)) {
                path = PATH_SHELF_COVER;
            } else if (key.equals(PATH_KEY_VIDEO_CACHE)) {
                path = PATH_VIDEO_CACHE;
            } else if (key.equals(PATH_KEY_UPDATE_CACHE)) {
                path = PATH_UPDATE_CACHE;
            } else if (key.equals(PATH_KEY_NEWS_CACHE)) {
				path = PATH_NEWS_CACHE;
			} else {
                Log.e("Unsupport the path key");
                return;
            }
            File soft = Environment.getExternalStorageDirectory();
            // Built on the external storage root, e.g. "<root>" + "/MobilePaper_Market" +
            // "/shelf/xeb" gives "<root>/MobilePaper_Market/shelf/xeb".
            File downloadPath = new File(soft + BASE_DIR + path);
            if (!downloadPath.exists()) {
                boolean created = downloadPath.mkdirs();
                if (created) {
                    Log.i(">>>>> success to create the file save path (" + key + ") -> " + downloadPath.getAbsolutePath());
                    savePathToSharedPref(key, downloadPath.getAbsolutePath());
                } else {
                    Log.i(">>>>> failure to create the file save path (" + key + ")  -> " + downloadPath.getAbsolutePath());
                }
            }
            // This runs whether the directory already existed, was just created or could not be
            // created, so a known key always ends up with its computed path stored.
            savePathToSharedPref(key, downloadPath.getAbsolutePath());
        }
    }

    /**
     * save file save path to share preferences
     *
     * @param key  the key for save path
     * @param path path for save file
     */
    private void savePathToSharedPref(String key, String path) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, path);
        // commit writes synchronously, so the re-read in getPath right after initPath sees the new
        // value.
        editor.commit();
    }

    /**
     * get save path from sharepreferences, the
     * first time to invoke this method
     * will result to create the fold
     *
     * @param key the key for save path
     * @return the file save path
     */
    public String getPath(String key) {
        String path = getPathFromSharedPref(key);
        // A stored path is returned as is. Its directory is recreated if it was removed, and a
        // failed mkdirs goes unreported.
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }
        } else {
            // First use of a key computes, creates and stores its path. The result stays null only
            // for keys that initPath does not know.
            initPath(key);
            path = getPathFromSharedPref(key);
            if (TextUtils.isEmpty(path)) {
                Log.e("The path can not be create");
            }
        }
        return path;
    }

    /**
     * init the soft dir while entry into the soft
     */
    public void initSoftDir() {
        // Writeable implies available, so this branch runs only when storage is neither mounted
        // nor mounted read-only. With read-only media the directories are still attempted.
        if (!externalStorageAvailable() && !externalStorageWriteable()) {
            Log.e("The external storage is not available or writeable while init the soft dir!");
        } else {
            initPath(PATH_KEY_DOWNLOAD);
            initPath(PATH_KEY_IMAGE);
            initPath(PATH_KEY_SHELF_XEB);
            initPath(PATH_KEY_SHELF_COVER);
            initPath(PATH_KEY_VIDEO_CACHE);
            initPath(PATH_KEY_UPDATE_CACHE);
            initPath(PATH_KEY_NEWS_CACHE);
        }
    }

}
