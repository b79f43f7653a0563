/*
 * Static logging helper that sends messages to Android's log under one tag, each prefixed by the
 * calling class and method. Logging methods other than debug only write when logging is enabled,
 * which the disable field controls. Each message that is built is also appended to a dated text
 * file on external storage, and the file from seven days before today is deleted on each write.
 */
package com.obvirio.epaper.log;

import android.os.Environment;
import android.text.TextUtils;

import com.obvirio.epaper.util.Common;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Log
{

    /**
     * Because it is true by default, every level method except debug skips logging, and so also
     * skips writing to the file.
     */
    private static boolean disable = true; // true关闭日志写入 ，false 开启日志写入

    private static final String path = Environment.getExternalStorageDirectory() + "/MobilePaper_Market/cache/log";

    private static final int defaultSaveDays = 7; // 开启日志写入情况下，日志保留天数

    protected static final String TAG = "MobilePaper";

    private static String buildMessage(String msg)
    {
        // Frame 0 is this method and frame 1 is the Log method, so frame 2 is the code that called
        // Log.
        StackTraceElement caller = new Throwable().fillInStackTrace().getStackTrace()[2];
        StringBuffer sb = new StringBuffer();

        sb.append(caller.getClassName());
        sb.append(".");
        sb.append(caller.getMethodName());
        sb.append("(): ");
        sb.append(msg);
        // The file write happens here, so any message that gets formatted, including those from
        // debug, also lands in the file.
        toFile(sb.toString());
        return sb.toString();
    }

    public static void d(String msg)
    {
        if (isEnabled())
        {
            android.util.Log.d(TAG, buildMessage(msg));
        }
    }

    public static void d(String msg, Throwable tr)
    {
        if (isEnabled())
        {
            android.util.Log.d(TAG, buildMessage(msg), tr);
        }
    }

    /**
     * Logs whatever the disable flag says.
     */
    public static void debug(String msg)
    {
        android.util.Log.d(TAG, buildMessage(msg));
    }

    public static void e(String msg)
    {
        if (isEnabled())
        {
            android.util.Log.e(TAG, buildMessage(msg));
        }
    }

    public static void e(String msg, Throwable tr)
    {
        if (isEnabled())
        {
            android.util.Log.e(TAG, buildMessage(msg), tr);
        }
    }

    public static void i(String msg)
    {
        if (isEnabled())
        {
            android.util.Log.i(TAG, buildMessage(msg));
        }
    }

    public static void i(String msg, Throwable tr)
    {
        if (isEnabled())
        {
            android.util.Log.i(TAG, buildMessage(msg), tr);
        }
    }

    private static boolean isEnabled()
    {
        return !disable;
    }

    public static void toFile(String str)
    {
        if (!TextUtils.isEmpty(path) && Common.isExternalStorageAvailable())
        {
            String curDate = " ";
            String delDate = " "; // 7天前日期
            FileWriter fw = null;
            BufferedWriter bw = null;

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            curDate = format.format(new Date(System.currentTimeMillis()));
            File logDir = new File(path);
            // One file per day, named by the yyyy-MM-dd date in the default time zone.
            File logFile = new File(path + "/epaper_" + curDate + ".txt");

            // The file is only created up front when the directory is new; otherwise the append
            // writer below creates it when it is missing.
            if (!logDir.exists())
            {
                if (logDir.mkdirs())
                {
                    try
                    {
                        if (!logFile.exists())
                        {
                            logFile.createNewFile();
                        }

                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        return;
                    }

                }

            }

            // The multiplication is done in long. Only the file dated exactly seven days ago is
            // deleted, so older files left by days without logging stay.
            delDate = format.format(new Date(System.currentTimeMillis() - (long)defaultSaveDays * 24 * 60 * 60 * 1000));

            File oldLogFile = new File(path + "/epaper_" + delDate + ".txt");

            if (oldLogFile.exists())
            {
                oldLogFile.delete();
            }

            format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            curDate = format.format(new Date(System.currentTimeMillis()));

            try
            {
                // Append mode adds each line after the existing ones instead of replacing the
                // file.
                fw = new FileWriter(logFile, true);
                bw = new BufferedWriter(fw);

                bw.append(curDate + " " + str);
                bw.newLine();
                bw.flush();
                fw.flush();

            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    if (bw != null)
                    {
                        bw.close();
                    }
                    if (fw != null)
                    {
                        fw.close();
                    }

                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

    }

    public static void v(String msg)
    {
        if (isEnabled())
        {
            android.util.Log.v(TAG, buildMessage(msg));
        }
    }

    public static void v(String msg, Throwable tr)
    {
        if (isEnabled())
        {
            android.util.Log.v(TAG, buildMessage(msg), tr);
        }
    }

    public static void w(String msg)
    {
        if (isEnabled())
        {
            android.util.Log.w(TAG, buildMessage(msg));
        }
    }

    public static void w(String msg, Throwable tr)
    {
        if (isEnabled())
        {
            android.util.Log.w(TAG, buildMessage(msg), tr);
        }
    }

}
