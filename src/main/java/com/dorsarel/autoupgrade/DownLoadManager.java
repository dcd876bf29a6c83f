/*
 * Downloads a file over HTTP into update.apk at the root of external storage and advances a
 * ProgressDialog by bytes received. Any failure propagates as an exception to the caller.
 */
package com.dorsarel.autoupgrade;

import android.app.ProgressDialog;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 从服务器下载新版本apk
 */
public class DownLoadManager {

	/**
	 * 下载apk到SD卡, 同时更新进度条.
	 * 
	 * @param path
	 *            apk的地址
	 * @param pd
	 *            进度条对话框
	 * @return 下载的文件
	 * @throws Exception
	 *             下载失败
	 */
	public static File getFileFromServer(String path, ProgressDialog pd) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
		conn.setConnectTimeout(5000);
		// When the server sends no length, getContentLength returns -1 and that becomes the bar's
		// maximum.
		pd.setMax(conn.getContentLength());
		InputStream is = conn.getInputStream();
		// Any earlier update.apk at this path is overwritten.
		File file = new File(Environment.getExternalStorageDirectory(), "update.apk");
		FileOutputStream fos = new FileOutputStream(file);
		byte[] buffer = new byte[1024];
		int len;
		int total = 0;
		while ((len = is.read(buffer)) != -1) {
			fos.write(buffer, 0, len);
			total += len;
			// Progress is the running byte total, e.g. 3072 after three full 1024-byte reads.
			pd.setProgress(total);
		}
		fos.close();
		is.close();
		return file;
	}
}
