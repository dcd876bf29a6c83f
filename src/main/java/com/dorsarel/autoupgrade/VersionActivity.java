/*
 * Runs a startup update check, then hands off to the Unity activity or offers an upgrade. A worker
 * thread reads a JSON descriptor from the server URL resource and compares its versionCode with
 * the installed one. It reports back through handler message codes, so dialogs, toasts and
 * activity switches happen on the UI thread. The static checkResult outlives this instance, so a
 * later resume after a no-update result skips the check. Any error, including a failed download,
 * shows a toast and still starts the game.
 */
package com.dorsarel.autoupgrade;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.dorsarel.zlq.R;
import com.dorsarel.zlq.UnityPlayerNativeActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class VersionActivity extends Activity {

	private final String TAG = "AutoUpdate";// 调试用Tag
	private final int UPDATA_NONEED = 0;// 不需要更新
	private final int UPDATA_CLIENT = 1;// 更新
	private final int GET_UPDATAINFO_ERROR = 2;// 信息错误
	private final int SDCARD_NOMOUNTED = 3;// 没有sd卡
	private final int DOWN_ERROR = 4;// 下载错误

	/**
	 * Holds -1 until a check succeeds, then only UPDATA_NONEED (0) or UPDATA_CLIENT (1); errors
	 * never write it, so a failed check is retried by the next instance.
	 */
	private static int checkResult = -1; // 标记检查结果

	/**
	 * 主Activity.
	 */
	private Intent intent = null;

	/**
	 * @see UpdataInfo
	 */
	private UpdataInfo info;
	/**
	 * 客户端版本号
	 */
	private int localVersion;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Only a finished check that found no update skips this; onResume then launches the
			// game.
			if (checkResult != 0) {
				// 获取本地版本号, 再启动检查更新线程.
				localVersion = getVersionCode();
				// Setting cv here means the onResume that follows onCreate sees it non-null and
				// does not start a second check thread.
				if (cv == null) {
					cv = new CheckVersionTask();
					new Thread(cv).start();
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 获取当前客户端版本信息
	 * 
	 * @return
	 * @throws Exception
	 */
	private int getVersionCode() throws Exception {
		// 获取packagemanager的实例
		PackageManager packageManager = getPackageManager();
		// getPackageName()是你当前类的包名，0代表是获取版本信息
		PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),
				0);
		// 返回版本号
		return packInfo.versionCode;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 直接重新进入唯一的Activity, 没有退出.
		if (checkResult == 0) {
			Log.i(TAG, "Resume game directly.");
			startGame();
		} else {
			// Reached when checkResult is -1 or 1; cv is never reset to null, so each instance
			// runs at most one check.
			if (cv == null) {
				Log.i(TAG, "check again.");
				cv = new CheckVersionTask();
				new Thread(cv).start();
			}
		}
	}

	/**
	 * 切换到Unity, 并关闭Splash界面.
	 */
	private void startGame() {
		// The intent is built once and reused; finish() afterwards removes this splash screen from
		// the back stack.
		if (intent == null) {
			intent = new Intent();
			intent.setClass(this, UnityPlayerNativeActivity.class);
		}
		startActivity(intent);
		finish();
	}

	/**
	 * 进行版本比较
	 */
	public class CheckVersionTask implements Runnable {
		public void run() {
			try {
				// 服务器返回JSON文件.
				String path = getResources().getString(R.string.url_server);
				URL url = new URL(path);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				// Only the connect step is bounded by 5000 ms; no read timeout is set here.
				conn.setConnectTimeout(5000);
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(conn.getInputStream(), "utf-8"));
				// Only the first line is read, so the server must send the whole JSON on a single
				// line.
				String lines = reader.readLine();
				reader.close();
				conn.disconnect();
			    info = UpdataInfoParser.getUpdataInfo(lines);

				// Example: with the installed version 12, a server versionCode of 12 or 11 starts
				// the game, while 13 shows the upgrade dialog.
				if (info.getVersionCode() <= localVersion) {
					// 版本号相同不需升级
					Log.i(TAG, "版本号相同无需升级");
					Message msg = new Message();
					msg.what = UPDATA_NONEED;
					checkResult = UPDATA_NONEED;
					handler.sendMessage(msg);

				} else {
					// 版本号过低 ， 弹出更新提示
					Log.i(TAG, "版本号过低 ,提示用户升级 ");
					Message msg = new Message();
					msg.what = UPDATA_CLIENT;
					checkResult = UPDATA_CLIENT;
					handler.sendMessage(msg);
				}

			} catch (Exception e) {
				// 获取信息错误
				Message msg = new Message();
				// Prefixing "" keeps the log call from receiving a null message.
				Log.d(TAG, "" + e.getMessage());
				msg.what = GET_UPDATAINFO_ERROR;
				handler.sendMessage(msg);
				e.printStackTrace();

			}

		}
	}

	private CheckVersionTask cv = null;

	/**
	 * Built while the activity is constructed on the main thread, so worker threads can post here
	 * to touch UI.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// UPDATA_CLIENT is the only case that waits for the user; every other code ends by
			// starting the game.
			switch (msg.what) {
			case UPDATA_NONEED:
				startGame();
				break;
			case UPDATA_CLIENT:
				// 对话框通知用户升级程序
				showUpdataDialog();
				break;
			case GET_UPDATAINFO_ERROR:
				// 服务器超时
				Toast.makeText(getApplicationContext(), "获取服务器更新信息失败",
						Toast.LENGTH_LONG).show();
				startGame();
				break;
			case SDCARD_NOMOUNTED:
				// sdcard不可用
				Toast.makeText(getApplicationContext(), "SD卡不可用",
						Toast.LENGTH_LONG).show();
				startGame();
				break;
			case DOWN_ERROR:
				// 下载apk失败
				Toast.makeText(getApplicationContext(), "下载新版本失败",
						Toast.LENGTH_LONG).show();
				startGame();
				break;
			}
		}
	};

	/*
	 * * 弹出对话框通知用户更新程序 弹出对话框的步骤： 1.创建alertDialog的builder. 2.要给builder设置属性,
	 * 对话框的内容,样式,按钮 3.通过builder 创建一个对话框 4.对话框show()出来
	 */

	protected void showUpdataDialog() {
		AlertDialog.Builder builer = new AlertDialog.Builder(this);
		builer.setTitle("版本升级"); // TODO: use i18n
		builer.setMessage(info.getDescription());
		// 当点确定按钮时从服务器上下载 新的apk 然后安装
		builer.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.i(TAG, "下载apk,更新");
				downLoadApk();
			}
		});
		// 当点取消按钮时关闭当前界面
		builer.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel closes the app without starting the game, and checkResult stays at 1.
				finish();
			}
		});
		AlertDialog dialog = builer.create();

		dialog.show();
	}

	/**
	 * 从服务器中下载APK
	 */
	protected void downLoadApk() {
		final ProgressDialog pd; // 进度条对话框
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage("正在下载更新"); // TODO: use i18n
		// 判断SD卡是否存在，并且是否具有读写权限
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			pd.show();
			new Thread() {
				@Override
				public void run() {
					try {
						// Blocks this worker thread until the file is fetched; the same progress
						// dialog is passed in.
						File file = DownLoadManager.getFileFromServer(
								info.getUrl(), pd);
						sleep(1000);

						installApk(file);
						pd.dismiss(); // 结束掉进度条对话框
					} catch (Exception e) {
						// The dialog is dismissed before reporting so it does not stay over the
						// toast and the game.
						pd.dismiss();
						Message msg = new Message();
						msg.what = DOWN_ERROR;
						handler.sendMessage(msg);
						e.printStackTrace();
					}
				}
			}.start();
		} else {
			// Without mounted external storage nothing is downloaded; the handler shows a toast
			// and continues to the game.
			Message msg = new Message();
			msg.what = SDCARD_NOMOUNTED;
			handler.sendMessage(msg);
		}
	}

	/**
	 * 安装新版本apk.
	 * 
	 * @param file
	 *            新版本的apk文件
	 */

	protected void installApk(File file) {
		Intent intent = new Intent();
		// 执行动作
		intent.setAction(Intent.ACTION_VIEW);
		Log.i(TAG, file.getPath());
		// 执行的数据类型
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The package-archive MIME type routes this file to the system installer; NEW_TASK lets it
		// start its own task.
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}
}
