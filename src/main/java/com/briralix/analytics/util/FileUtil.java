/*
 * Small file helpers. removeFile and readLine act on a named file inside the app's private files
 * directory, writeLine writes one newline-terminated line there or under any given directory path,
 * and getSDPath returns the external storage root or an empty string when storage is not mounted.
 * Errors are printed or logged rather than thrown, so callers see a failure only as a missing file
 * or an empty list.
 */
package com.briralix.analytics.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FileUtil {

    /**
     * Remove a given file under app home dir.
     * 
     * @param ctx
     * @param fileName
     */
    public static void removeFile(Context ctx, String fileName) {

        // Only a regular file is deleted. A missing path, or a directory with that name, is left
        // alone and nothing is reported.
        File logFile = new File(ctx.getFilesDir(), fileName);

        if (logFile.exists() && logFile.isFile()) {
            // The log line is written only when delete reports success.
            if (logFile.delete())
                Logger.i("remove file " + fileName);
        }
    }

    /**
     * Write one line to a given file under app home dir.
     * 
     * @param fileName
     * @param line
     */
    public static void writeLine(Context ctx, String fileName, String line, boolean isAppend) {
      
        // Resolves the files directory to a path and delegates, so both overloads share one write
        // routine.
        writeLine(ctx.getFilesDir().getPath(), fileName, line, isAppend);
    }

    /**
     * Write one line to a given path.
     * 
     * @param path
     * @param fileName
     * @param line
     */
    public static void writeLine(String path, String fileName, String line, boolean isAppend) {
        // isAppend only chooses whether FileWriter opens the file for appending or truncates it
        // first. Both branches write the same text and always add a trailing "\n".
        File file = new File(path, fileName);
        FileWriter fileWriter = null;
        BufferedWriter bw = null;
       
        try {
            if (isAppend) {
                fileWriter = new FileWriter(file, true);
                bw = new BufferedWriter(fileWriter);
                bw.write(line + "\n");
            } else {
                fileWriter = new FileWriter(file);
                bw = new BufferedWriter(fileWriter);
                bw.write(line + "\n");
            }
        } catch (Exception e) {
           
            e.printStackTrace();
        } finally {

            // Closing the BufferedWriter flushes the buffered line to the file before the
            // FileWriter is closed.
            try {
                bw.close();
                fileWriter.close();

            } catch (Exception e) {

                e.printStackTrace();
            }

        }
    }
   
    
    /**
     * Get SD card path
     * @return
     */
    public static String getSDPath() {

        // The empty string signals that external storage is unavailable; Logger.writeLog tests for
        // it.
        String sdpath = "";
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
        // Any state other than MEDIA_MOUNTED counts as absent, including a read-only mount.
        if (!sdCardExist) {
            Log.e(Constants.TAG, "SDcard is not existed");
        }
        else {
            File sdDir = Environment.getExternalStorageDirectory();// 获取跟目录
            sdpath = sdDir.toString();
        }
        return sdpath;

    }


    /**
     * Read lines from a given file under app home dir.
     * 
     * @param ctx
     * @param fileName
     * @return
     */
    public static List<String> readLine(Context ctx, String fileName){
       
        
        // Returned empty as it is when the file does not exist or is a directory.
        List<String> logList = new ArrayList<String>();
        
        File logFile = new File(ctx.getFilesDir(), fileName);
        
        if (!logFile.exists()||!logFile.isFile()) {
            return logList; 
        }
        FileInputStream fis = null;  
        InputStreamReader isr = null;  
        BufferedReader br = null;  
        String line;  
        
        try {  
            fis = new FileInputStream(logFile);  
            // Android默认的编码是utf-8  
            isr = new InputStreamReader(fis, "UTF-8");  
            // Bytes are decoded explicitly as UTF-8, and each line is added without its line
            // terminator.
            br = new BufferedReader(isr);  
  
            // A read error partway through is caught below, and the lines read up to that point
            // are still returned.
            while ((line = br.readLine()) != null) {  
                logList.add(line);
            }  
        } catch (Exception e) {  
            e.printStackTrace();  
        } finally {  
            try {  
                br.close();  
                isr.close();  
                fis.close();  
            } catch (Exception e) {  
                e.printStackTrace();  
            }  
        }  
        
        return logList;
    }
    
}
