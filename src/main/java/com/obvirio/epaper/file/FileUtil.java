/*
 * Static helpers for local files: saving bytes to a new file, deleting a regular file, checking
 * existence, copying one file over another, asking the Android media scanner to index a file or a
 * folder tree, and reading a text file into a string. The boolean methods check inputs and file
 * state first, log a warning and return false on any problem. They return true only once the
 * write, flush or delete has gone through.
 */
package com.obvirio.epaper.file;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.obvirio.epaper.log.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * @Description File Operate Util
 */
public class FileUtil {

	/**
	 * Save File
	 * 
	 * @param data
	 * @param filePath
	 * @return
	 */
	public static boolean saveFile(byte[] data, String filePath) {
		boolean ret = false;
		// A null or zero-length array and an empty path both fail early, and an existing file is
		// never overwritten, so saving to a path that already exists returns false without
		// touching it.
		if (data == null || data.length <= 0) {
			Log.w("unexcepted data length while saving file");
			return ret;
		}
		if (TextUtils.isEmpty(filePath)) {
			Log.w("unexcepted file path while saving file");
			return ret;
		}
		File outFile = new File(filePath);
		if (outFile.exists()) {
			Log.w("the file is exist while saving file");
			return ret;
		}

		try {
			outFile.createNewFile();
		} catch (IOException e) {
			Log.w("create file error while saving file");
			return ret;
		}

		if (!outFile.canWrite()) {
			Log.w("the file can not be write while saving file");
			return ret;
		}

		FileOutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(outFile);
			outputStream.write(data);
			outputStream.flush();
			// ret turns true only after both write and flush succeed; a later close failure is
			// just printed and leaves it true.
			ret = true;
		} catch (FileNotFoundException e) {
			Log.w("the file not found while saving file");
		} catch (IOException e) {
			Log.w("io exception while saving file");
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return ret;
	}

	/**
	 * Delete File
	 * 
	 * @param deleteFilePath
	 * @return
	 */
	public static boolean deleteFile(String deleteFilePath) {
		boolean ret = false;
		File file = new File(deleteFilePath);
		// Only an existing, readable and writable regular file is removed; a directory is refused
		// at the isFile check, and the result of File.delete is returned as is.
		if (!file.exists()) {
			Log.w("the file is not exist while delete the file");
			return ret;
		}

		if (!file.canRead() || !file.canWrite()) {
			Log.w("has no permission to can or write while delete the file");
			return ret;
		}

		if (!file.isFile()) {
			Log.w("the file does not represents a file on the underlying file system");
			return ret;
		}

		ret = file.delete();

		return ret;
	}

	/**
	 * Check File Isexist
	 * 
	 * @param file
	 * @return
	 */
	public static boolean isExist(String file) {
		boolean isExist = false;

		// A null or empty path yields false without building a File; a directory counts as
		// existing too.
		if (!TextUtils.isEmpty(file)) {
			File targetFile = new File(file);

			if (targetFile.exists()) {
				isExist = true;
			}
		}

		return isExist;
	}

	/**
	 * Copy File
	 * 
	 * @param src
	 * @param dst
	 * @return
	 */
	public static boolean copyFileTo(String src, String dst) {

		boolean ret = false;
		if (TextUtils.isEmpty(src) || TextUtils.isEmpty(dst)) {
			Log.w("unexcepted file path while moving file");
			return ret;
		}

		File srcFile = new File(src);
		if (!srcFile.exists()) {
			Log.w("The source file don't exists!");
			return ret;
		}
		if (!srcFile.canRead()) {
			Log.w("The source file can't read");
			return ret;
		}
		File dstFile = new File(dst);
		// Unlike saveFile, an existing destination is removed and recreated, so the copy
		// overwrites it.
		if (dstFile.exists()) {
			Log.i("The destination file exists, delete it then go on.");
			dstFile.delete();
		}

		try {
			dstFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
			Log.w("create file error while copy file");
			return ret;
		}

		FileInputStream inputStream = null;
		FileOutputStream outputStream = null;
		try {

			int byteread = 0;

			inputStream = new FileInputStream(srcFile);
			outputStream = new FileOutputStream(dstFile);

			byte[] buffer = new byte[1024];

			while ((byteread = inputStream.read(buffer)) != -1) {
				// Only byteread bytes are written because the last read may fill part of the
				// buffer: a 2500-byte file is read as 1024, 1024 and 452 bytes, then -1 ends the
				// loop.
				outputStream.write(buffer, 0, byteread);
			}

			outputStream.flush();
			ret = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.w("The file not found while copy file");
		} catch (IOException e) {
			e.printStackTrace();
			Log.w("IO exception while copy file");
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	/**
	 * 扫描文件
	 * @param context
	 * @param filePath
	 */
	public static void fileScan(Context context, String filePath) {
		Uri data = Uri.parse("file://" + filePath);
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, data));
	}

	/**
	 * 扫描文件夹
	 * @param context
	 * @param folderPath
	 */
	public static void folderScan(Context context, String folderPath) {
		File file = new File(folderPath);
		// A path that is not a directory does nothing, and listFiles returns null on an I/O error,
		// which ends the scan. Each subdirectory is walked recursively before the next entry.
		if (file.isDirectory()) {
			File[] subFile = file.listFiles();
			if (subFile == null) {
				return;
			}
			for (int i = 0; i < subFile.length; i++) {
				File f = subFile[i];
				if (f.isFile()) {
					fileScan(context, f.getAbsolutePath());
				} else {
					folderScan(context, f.getAbsolutePath());
				}
			}
		}
	}
	
	/**
	 * 读取txt文件的第一行.
	 * @param filePath
	 */
	public static String readTxtFile(String filePath) {
		// Returns "" when the file is missing, is empty or cannot be read. Otherwise it returns
		// the whole text, its lines joined by "\n".
		String result = "";
		try{
		       File file=new File(filePath);
		       if(file.isFile() && file.exists()) { //判断文件是否存在
		    	   // The reader decodes bytes with the platform default charset.
		    	   InputStreamReader read = new InputStreamReader(new FileInputStream(file));
		    	   BufferedReader bufferedReader = new BufferedReader(read);
		    	   String lineTxt = null;
		           while((lineTxt = bufferedReader.readLine()) != null) {
		        	   	// readLine drops the line terminator, so \r\n endings come back as \n and
		        	   	// the text has no trailing newline.
		        	   	result = result.length() == 0 ? lineTxt : result + "\n" + lineTxt;
		           }
		           read.close();
		   } else{
			   Log.e("unfind the file");
		   }
		   } catch (Exception e) {
		 	  Log.e("read error");
		 	  e.printStackTrace();
		 }
		return result;
	}
}
