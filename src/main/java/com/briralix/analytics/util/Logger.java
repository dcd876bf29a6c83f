/*
 * A logging facade that is active only in debug mode. Every level method does nothing until
 * setDebug(true); after that, each call sends the message to logcat under Constants.TAG and
 * appends a timestamped copy to a file on external storage. The Throwable overloads pass the
 * exception to logcat only, so the file copy holds just the message text. isDebug is static, so
 * one setDebug call switches logging for the whole process.
 */
package com.briralix.analytics.util;

import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {

    /**
     * Starts as false, so nothing is logged until setDebug(true) is called.
     */
    private static boolean isDebug = false;

    public static void setDebug(boolean isDebug) {
        Logger.isDebug = isDebug;
    }

    public static void i(String msg) {

        if (isDebug) {
            Log.i(Constants.TAG, msg);
            writeLog(msg);
            
        }
    }

    public static void i(String msg, Throwable ex) {
        if (isDebug) {
            Log.i(Constants.TAG, msg, ex);
            writeLog(msg);
        }
    }

    public static void d(String msg) {
        if (isDebug) {
            Log.d(Constants.TAG, msg);
            writeLog(msg);
        }
    }

    public static void d(String msg, Throwable ex) {
        if (isDebug) {
            Log.d(Constants.TAG, msg, ex);
            writeLog(msg);
        }
    }

    public static void w(String msg) {
        if (isDebug) {
            Log.w(Constants.TAG, msg);
            writeLog(msg);
        }
    }

    public static void w(String msg, Throwable ex) {
        if (isDebug) {
            Log.w(Constants.TAG, msg, ex);
            writeLog(msg);
        }
    }

    public static void e(String msg) {
        if (isDebug) {
            Log.e(Constants.TAG, msg);
            writeLog(msg);
        }
    }

    public static void e(String msg, Throwable ex) {
        if (isDebug) {
            Log.e(Constants.TAG, msg, ex);
            writeLog(msg);
        }
    }

    public static void v(String msg) {
        if (isDebug) {
            Log.v(Constants.TAG, msg);
            writeLog(msg);
        }
    }

    public static void v(String msg, Throwable ex) {
        if (isDebug) {
            Log.v(Constants.TAG, msg, ex);
            writeLog(msg);
        }
    }

    
    private static void writeLog(String msg) {
        
        // Skipped entirely when getSDPath returns an empty string, meaning external storage is not
        // mounted.
        if(!StringUtil.isEmpty(FileUtil.getSDPath())) {
            File sdpath = new File(FileUtil.getSDPath()+File.separator+ "tmp");
            // The first call creates the tmp directory. The size check runs only on later calls,
            // once the directory already exists.
            if(!sdpath.exists()){
                sdpath.mkdir();
             }
            else {
                File log = new File(sdpath, Constants.LOGGER_CACHE);
                // A log larger than 1 MiB (1,048,576 bytes) is deleted, so the append below starts
                // a fresh file. For example, a 1,048,577-byte log is removed before the next entry
                // is written.
                if(log.length() > 1024*1024) {
                    log.delete();
                    sdpath.mkdir();
                }
            }
            
            
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // The timestamp uses the device's local time. writeLine appends another "\n", so each
            // entry ends with two newlines.
            String line = format.format(new Date())+"\t"+msg+"\n";
            FileUtil.writeLine(sdpath.getPath(), Constants.LOGGER_CACHE, line, true);
        }
    }
}
