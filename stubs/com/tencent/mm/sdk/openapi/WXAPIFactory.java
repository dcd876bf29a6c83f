package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the WeChat SDK: WeChat is not installed here unless a test sets {@link #installed}. Then
 * sendReq keeps the request in {@link #sent} and, as WeChat does, opens the app's
 * {@code <package>.wxapi.WXEntryActivity} with the answer {@link #answer} (done unless a test sets another).
 */
public class WXAPIFactory {
	public static boolean installed;
	public static int supportAPI = 0x21020001;
	public static int answer = BaseResp.ErrCode.ERR_OK;
	public static SendMessageToWX.Req sent;

	public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				return installed;
			}

			@Override
			public boolean isWXAppInstalled() {
				return installed;
			}

			@Override
			public int getWXAppSupportAPI() {
				return installed ? supportAPI : 0;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				if (!installed) {
					return false;
				}
				// Casts to a share request, so any other request throws here, whereas the WeChat
				// SDK's sendReq takes any BaseReq.
				sent = (SendMessageToWX.Req) req;
				String pkg = context.getPackageName();
				context.startActivity(new Intent().setClassName(pkg, pkg + ".wxapi.WXEntryActivity")
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("_wxapi_baseresp_errcode", answer)
						.putExtra("_wxapi_baseresp_transaction", req.transaction));
				return true;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (!intent.hasExtra("_wxapi_baseresp_errcode")) {
					return false;
				}
				BaseResp resp = new BaseResp();
				resp.errCode = intent.getIntExtra("_wxapi_baseresp_errcode", 0);
				resp.transaction = intent.getStringExtra("_wxapi_baseresp_transaction");
				handler.onResp(resp);
				return true;
			}
		};
	}
}
