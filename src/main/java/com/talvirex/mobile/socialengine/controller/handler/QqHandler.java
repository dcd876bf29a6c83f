/*
 * Shares to QQ through the shared Tencent instance. It chooses a link share (req_type 1) when
 * snsInfo has a link and an image share (req_type 5) otherwise. Image shares first need a local
 * file: a bitmap is saved to temp.png, an http or https image is downloaded and saved there, and
 * any other string is used as a local path. The SDK call runs on a new thread, and results return
 * on the activity's UI thread.
 */
package com.talvirex.mobile.socialengine.controller.handler;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.talvirex.mobile.socialengine.common.SnsError;
import com.talvirex.mobile.socialengine.common.utils.BitmapUtils;
import com.talvirex.mobile.socialengine.common.utils.FileUtils;
import com.talvirex.mobile.socialengine.common.utils.ResourceUtil;
import com.talvirex.mobile.socialengine.common.utils.StrUtils;
import com.talvirex.mobile.socialengine.controller.listeners.SnsListeners.SnsSsoListener;
import com.talvirex.mobile.socialengine.model.SnsAccount;
import com.talvirex.mobile.socialengine.model.SnsInfo;
import com.tencent.tauth.UiError;

public class QqHandler extends QQBaseHandler {

	@Override
	public void share(final Activity activity, final SnsInfo snsInfo, final SnsSsoListener listener) {
		if (listener!=null) {
			listener.onStart();
		}	
		
		init(activity);
		final Bundle params = new Bundle();
		// One fixed path under the base directory is reused for each saved bitmap or downloaded
		// image.
		final String destPath = FileUtils.getBasePath() + "temp.png";
		params.putString("appName", activity.getString(ResourceUtil.getResource("R.string.app_name")));
		params.putInt("cflag", 0x00);
		if (!StrUtils.isEmpty(snsInfo.mLink)) {
			params.putInt("req_type", 1);
			params.putString("title", snsInfo.mTitle);
			params.putString("summary", snsInfo.mContent);
			params.putString("targetUrl", snsInfo.mLink);
			params.putString("imageUrl", snsInfo.mImage);
		} else {
			params.putInt("req_type", 5);
			if (snsInfo.mBitmap != null) {
				FileUtils.saveFile(snsInfo.mBitmap, destPath);
				params.putString("imageLocalUrl", destPath);
			} else {
				// Returns early because the share continues in the download callback; otherwise
				// the call at the end would send the request before imageLocalUrl is set.
				if (snsInfo.mImage.startsWith("http://") || snsInfo.mImage.startsWith("https://")) {
					BitmapUtils.loadBitmapFromNetwork(snsInfo.mImage, new BitmapUtils.Callback() {
						@Override
						public void onFinish(Bitmap bitmap) {
							FileUtils.saveFile(bitmap, destPath);
							params.putString("imageLocalUrl", destPath);
							doShareToQQ(activity, params, listener);
						}
					});
					return;
				} else {
					params.putString("imageLocalUrl", snsInfo.mImage);
				}
			}

		}
		doShareToQQ(activity, params, listener);
	}
	
	private void doShareToQQ(final Activity activity, final Bundle params, final SnsSsoListener listener) {
		new Thread(new Runnable() {
		public void run() {
			// Success reports the user info of the stored "qzone" account, not the values the SDK
			// passes in.
			mTencent.shareToQQ(activity, params, new BaseUiListener() {
						@Override
						public void onComplete(Object values) {
							super.onComplete(values);
							// Listener callbacks are posted back to the activity's UI thread.
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {

									if (listener!=null) {
										listener.onFinish(SnsAccount
												.getAccount("qzone")
												.getUserInfo());
									}

								}
							});

							
						}
						@Override
						public void onError(final UiError error) {
							super.onError(error);
							
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {

									if (listener!=null) {
										SnsError.onErrorCallback(listener, error.errorCode, error.errorMessage);
									}

								}
							});
							
						}
					});
		}
		}).start();
		
	}

}
