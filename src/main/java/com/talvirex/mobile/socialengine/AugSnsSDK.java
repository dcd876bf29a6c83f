/*
 * Static facade that loads per-app platform settings once and then sends authorization, sharing,
 * invitation, friend lookup and unbinding requests to the right mechanism for each platform key.
 * init must run first. It stores the application context and app id, sets up shared helpers, and
 * builds the share list, invite list and integrated-platform list that the chooser dialogs and
 * logout read later. Platform keys take one of three routes: an Intent to SnsBridgeActivity, a
 * direct call on a handler from SnsSsoFactory, or CommonShareUtils for email and short_message.
 * Listeners reach the activities and the dialog through static fields, so each call overwrites the
 * listener left by the previous one; server calls report through ConnectionHandler.onFinish, which
 * is mapped to onFinish or a SnsError callback.
 */
package com.talvirex.mobile.socialengine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.talvirex.mobile.sharedlib.Sharedlib;
import com.talvirex.mobile.socialengine.common.MKEY;
import com.talvirex.mobile.socialengine.common.SnsError;
import com.talvirex.mobile.socialengine.common.settings.CustomerLogo;
import com.talvirex.mobile.socialengine.common.utils.CommonShareUtils;
import com.talvirex.mobile.socialengine.common.utils.Logger;
import com.talvirex.mobile.socialengine.common.utils.ParseAppUtil;
import com.talvirex.mobile.socialengine.common.utils.StrUtils;
import com.talvirex.mobile.socialengine.common.utils.ToastUtil;
import com.talvirex.mobile.socialengine.common.utils.WaitingDialogUtil;
import com.talvirex.mobile.socialengine.connection.APIConnectionManager;
import com.talvirex.mobile.socialengine.connection.AugSnsClient;
import com.talvirex.mobile.socialengine.controller.SnsSsoFactory;
import com.talvirex.mobile.socialengine.controller.handler.SnsSsoHandler;
import com.talvirex.mobile.socialengine.controller.listeners.SnsListeners;
import com.talvirex.mobile.socialengine.model.AccountInfo;
import com.talvirex.mobile.socialengine.model.SnsAccount;
import com.talvirex.mobile.socialengine.model.SnsInfo;
import com.talvirex.mobile.socialengine.view.ChoosePlatformDialog;
import com.talvirex.mobile.socialengine.view.InviteFriendsActivity;
import com.talvirex.mobile.socialengine.view.SnsBridgeActivity;
import com.talvirex.mobile.socialengine.view.SnsShareActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * SNS 平台聚合 SDK<br>
 * <p>
 * 通过第三方授权进行分享、邀请、获取好友列表等操作<br>
 * <p>
 * 使用前需调用 {@link AugSnsSDK#init(Context, String)}，传入配置文件名。配置中 appId 与平台的对应关系：<br>
 * 1000：weibo，1001：tqq，1002：qzone，1003：wechat_friend，1004：wechat_friend_circle，<br>
 * 1005：qq，1006：renren，1007：douban，1008：email，1009：short_message<br>
 * enable: 平台是否可用的标示 1 为可用，0 为不可用<br>
 * </p>
 */
public class AugSnsSDK {

	/**
	 * Application context captured by init; it stays null until init runs, and logoutSnsAccount
	 * passes it to CookieSyncManager.
	 */
	private static Context mAppContext;

	/**
	 * App id read from Sharedlib during init and returned unchanged by getAppId.
	 */
	private static String mAppId;

	/**
	 * Set to true only by switchToLocal; nothing in this class sets it back to false.
	 */
	private static boolean mLocal = false;

	/**
	 * Enabled platforms offered for sharing, rebuilt and sorted by loadAppConfig and read whenever
	 * a share chooser opens.
	 */
	private static List<CustomerLogo> mAppShareLogoList;

	/**
	 * Enabled platforms offered for invites; only config appIds 1000, 1003, 1005 and 1009 can be
	 * added here.
	 */
	private static List<CustomerLogo> mAppInviteLogoList;

	/**
	 * Holds the most recently opened chooser dialog; each open replaces the reference.
	 */
	public static ChoosePlatformDialog mChoosePlatformDialog;

	/**
	 * Platform key for every recognised appId in the config, enabled or not; logoutSnsAccount
	 * walks this list to revoke each one.
	 */
	static List<String> mIntegratePlatforms;

	/**
	 * Keys shown by the last chooser dialog, recomputed on each open from the share or invite
	 * list.
	 */
	static List<String> mDialogPlatforms;

	/**
	 * No-op listener used in place of a null argument, so downstream code can invoke callbacks
	 * without checking for null.
	 */
	private static SnsListeners.SnsSsoListener emptySnsSsoListener = new SnsListeners.SnsSsoListener() {

		@Override
		public void onStart() {
		}

		@Override
		public void onProgress() {
		}

		@Override
		public void onFinish(Object result) {
		}

		@Override
		public void onError(Object error) {
		}
	};

	public static void init(Context context, String appConfigFile) {
		Context appContext = context.getApplicationContext();
		mAppContext = appContext.getApplicationContext();
		// Sharedlib is initialized before anything else because both the app id and the SEDomain
		// base URL below are read from it.
		Sharedlib.init(appContext);
		mAppId = Sharedlib.getInstance().getAppId();
		ToastUtil.init(appContext);
		WaitingDialogUtil.init(appContext);

		// Fills the logo and platform lists; an entry whose appId is not numeric makes
		// Integer.parseInt throw, which aborts init before BASE_URL is set.
		loadAppConfig(appContext, appConfigFile);

		// A trailing slash is appended to the SEDomain property so that relative API paths can be
		// joined directly onto BASE_URL.
		AugSnsClient.BASE_URL = Sharedlib.getInstance().getProperty("SEDomain") + "/";
	}

	public static Context getAppContext() {
		return mAppContext;
	}

	public static String getAppId() {
		return mAppId;
	}

	/**
	 * First init logo list from Config File To get the platform infomation
	 */
	private static void loadAppConfig(Context context, String fileName) {
		// The "apps" entry is split into one map per platform, each read below for sortId, logo,
		// description, appId, enable and the credential fields.
		Map<String, String> rootMap = ParseAppUtil.parseAppConfig(context, fileName);

		String appMapStr = rootMap.get("apps");

		List<Map<String, String>> appList = ParseAppUtil.splitStrConfigToList(appMapStr);

		// The lists are replaced rather than cleared, so a second init rebuilds them from scratch
		// instead of appending duplicates.
		mAppShareLogoList = new ArrayList<CustomerLogo>();
		mAppInviteLogoList = new ArrayList<CustomerLogo>();
		mIntegratePlatforms = new ArrayList<String>();
		for (Map<String, String> appMap : appList) {

			CustomerLogo logo = new CustomerLogo(appMap.get("sortId"), appMap.get("logo"), appMap.get("description"),
					appMap.get("appId"), appMap.get("enable"));

			// A missing or non-numeric appId throws NumberFormatException here, which stops the
			// whole load.
			int appId = Integer.parseInt(appMap.get("appId"));
			// Add available logos to list
			switch (appId) {
			// Each recognised appId is recorded in mIntegratePlatforms whatever its enable flag;
			// only enabled logos enter the lists, and only weibo, wechat_friend, qq and
			// short_message also enter the invite list.
			case 1000:
				mIntegratePlatforms.add("weibo");
				if (logo.mEnable) {
					mAppInviteLogoList.add(logo);
					mAppShareLogoList.add(logo);
				}
				break;
			case 1001:
				mIntegratePlatforms.add("tqq");
				if (logo.mEnable) {
					mAppShareLogoList.add(logo);
				}
				break;
			case 1002:
				mIntegratePlatforms.add("qzone");
				if (logo.mEnable) {
					mAppShareLogoList.add(logo);
				}
				break;
			case 1003:
				mIntegratePlatforms.add("wechat_friend");
				if (logo.mEnable) {
					mAppInviteLogoList.add(logo);
					mAppShareLogoList.add(logo);
				}
				break;
			case 1004:
				mIntegratePlatforms.add("wechat_friend_circle");
				if (logo.mEnable) {
					mAppShareLogoList.add(logo);
				}
				break;
			case 1005:
				mIntegratePlatforms.add("qq");
				if (logo.mEnable) {
					mAppInviteLogoList.add(logo);
					mAppShareLogoList.add(logo);
				}
				break;
			case 1006:
				mIntegratePlatforms.add("renren");
				if (logo.mEnable) {
					mAppShareLogoList.add(logo);
				}
				break;
			case 1007:
				mIntegratePlatforms.add("douban");
				if (logo.mEnable) {
					mAppShareLogoList.add(logo);
				}
				break;
			case 1008:
				/*
				 * The email is only used for share
				 */
				mIntegratePlatforms.add("email");
				if (logo.mEnable) {
					mAppShareLogoList.add(logo);
				}
				break;
			case 1009:
				mIntegratePlatforms.add("short_message");
				if (logo.mEnable) {
					mAppInviteLogoList.add(logo);
					mAppShareLogoList.add(logo);
				}
				break;
			// Unrecognised appIds get no platform key and no logo entry, but their credentials are
			// still registered below.
			default:
				break;
			}
			// Credentials are registered for every entry, including disabled and unrecognised
			// ones, so a disabled platform still has its keys configured.
			MKEY.setSnsConfigs(Integer.parseInt(appMap.get("appId")), appMap.get("appKey"), appMap.get("appSecret"),
					appMap.get("apiKey"), appMap.get("redirectURI"));
		}
		// The order comes from CustomerLogo's compareTo; changeCustomLogoToPlatform keeps this
		// order, so it is the order shown in the chooser dialogs.
		Collections.sort(mAppShareLogoList);
		Collections.sort(mAppInviteLogoList);
		Logger.debug("parse", appList.toString());
	}

	/**
	 * 判断用户是否已进行过SNS授权
	 * 
	 * @param snsType
	 *            需判断的SNS平台
	 * @return 如果已授权，返回true
	 */
	public static boolean isAuthorised(String snsType) {
		// A type with no handler in the factory is reported as not authorised instead of failing.
		SnsSsoHandler snsSsoHandler = SnsSsoFactory.getSNSSsoHandler(snsType);
		if (snsSsoHandler != null) {
			return snsSsoHandler.isAuthorised();
		}
		return false;

	}

	/**
	 * 使用SNS进行授权
	 * 
	 * @param context
	 *            ---> Activity，负责授权的Activity，由此Activity负责SNS授权的Activity的展示
	 * @param snsType
	 *            ---> 需要授权的SNS，目前支持的有："weibo"、"tqq"、"qzone"、
	 *            "renren"、"douban"、"qq"、"wechat_friend"、"wechat_friend_circle"
	 * @param snsSsoListener
	 *            ---> 授权结束之后进行数据的处理，错误处理
	 */
	public static void doSnsOauthVerify(Activity context, String snsType, boolean needAccepted,
			SnsListeners.SnsSsoListener snsSsoListener) {
		if (snsSsoListener == null) {
			snsSsoListener = emptySnsSsoListener;
		}
		// snsType must be non-null because equals is called on it. These web OAuth types go
		// through SnsBridgeActivity, which reads its listener from a static field, so the field is
		// set before startActivity; needAccepted travels as the "bind" extra.
		if (snsType.equals("weibo") || snsType.equals("tqq")
				|| snsType.equals("qzone") || snsType.equals("renren")
				|| snsType.equals("douban") || snsType.equals("qq")) {

			SnsBridgeActivity.mSNSnsSsoListener = snsSsoListener;
			Intent intent = new Intent(context, SnsBridgeActivity.class);
			intent.putExtra("action", SnsBridgeActivity.SNS_OAUTH_ACTION);
			intent.putExtra("type", snsType);
			intent.putExtra("bind", needAccepted);
			context.startActivity(intent);
		} else if (snsType.equals("wechat_friend")
				|| snsType.equals("wechat_friend_circle")) {
			// The WeChat types authorize directly through their handler, with true passed as a
			// constant regardless of needAccepted.
			SnsSsoFactory.getSNSSsoHandler(snsType).authorize(context, true, snsSsoListener);
		} else {
			// Every other key, including "email" and "short_message", gets error 2006 and no
			// authorization attempt.
			SnsError.onErrorCallback(snsSsoListener, 2006, "Bad request parameters");
		}
	}

	/**
	 * 使用SNS进行分享
	 * 
	 * @param context
	 *            ---> Activity 负责分享的界面Activity， 由此Activity负责分享界面的展示
	 * @param snsType
	 *            ---> 分享到到哪个 SNS，目前支持的有："weibo"、"tqq"、"qzone"、
	 *            "wechat_friend"、"wechat_friend_circle"、"renren"、"douban"、"qq"、"email"、"short_message"
	 * @param snsInfo
	 *            ---> SnsInfo 实例，SNS的数据数据描述，包括Title、Content、url(可以为空)、 image(可以为空)
	 * @param snsSsoListener
	 *            ---> 授权结束之后进行数据的处理，错误处理
	 * @see SnsInfo
	 */
	public static void shareToSns(Activity context, String snsType, SnsInfo snsInfo,
			SnsListeners.SnsSsoListener snsSsoListener) {
		if (snsSsoListener == null) {
			snsSsoListener = emptySnsSsoListener;
		}
		// Both activities receive the listener before dispatch, because either one may be the
		// component that reports the result.
		SnsBridgeActivity.mSNSnsSsoListener = snsSsoListener;
		SnsShareActivity.mSnsSsoListener = snsSsoListener;
		if (snsType.equals("weibo") || snsType.equals("tqq")
				|| snsType.equals("qzone") || snsType.equals("renren")
				|| snsType.equals("douban")) {

			Intent intent = new Intent(context, SnsBridgeActivity.class);
			intent.putExtra("action", SnsBridgeActivity.SNS_SHARE_ACTION);
			intent.putExtra("type", snsType);
			intent.putExtra("snsinfo", snsInfo);
			context.startActivity(intent);
		} else if (snsType.equals("qq") || snsType.equals("wechat_friend")
				|| snsType.equals("wechat_friend_circle")) {
			// "qq" shares through its handler here, even though it authorizes through the bridge
			// in doSnsOauthVerify.
			SnsSsoFactory.getSNSSsoHandler(snsType).share(context, snsInfo, snsSsoListener);
		} else if (snsType.equals("email")) {
			// Email and SMS are handed to CommonShareUtils without the listener, so the caller's
			// callbacks are not invoked on these two paths.
			CommonShareUtils.shareViaEmail(context, snsInfo.mTitle, snsInfo.mContent);
		} else if (snsType.equals("short_message")) {
			CommonShareUtils.shareViaMessage(context, snsInfo.mContent);
		} else {
			SnsError.onErrorCallback(snsSsoListener, 2006, "Bad request parameters");
		}

	}

	public static void shareToSnsDirectly(final Activity context, List<String> pfs, SnsInfo snsInfo,
			final SnsListeners.SnsSsoListener snsSsoListener) {
		// Here a null listener is rejected instead of being replaced by the no-op one, although it
		// is still passed to SnsError.
		if (pfs == null || snsInfo == null || context == null || snsSsoListener == null) {
			Logger.error("augsns", "参数错误");
			SnsError.onErrorCallback(snsSsoListener, 2006, "Bad request parameters");
			return;
		}
		List<AccountInfo> accoutInfos = new ArrayList<AccountInfo>();
		SnsAccount augAccount;
		// Only authorised web platforms are kept. For pfs of ["weibo", "qq", "douban"] with weibo
		// and douban authorised, two AccountInfo entries result, and "qq" is always left out.
		for (String snsType : pfs) {
			if ((snsType.equals("weibo") || snsType.equals("tqq")
					|| snsType.equals("qzone") || snsType.equals("renren") || snsType
					.equals("douban")) && isAuthorised(snsType)) {
				augAccount = SnsAccount.getAccount(snsType);
				accoutInfos.add(new AccountInfo(snsType, augAccount.getUserInfo().id));
			}
		}

		// If no platform qualifies, nothing is published and error 2006 is reported.
		if (accoutInfos.isEmpty()) {
			SnsError.onErrorCallback(snsSsoListener, 2006, "Bad request parameters");
			return;
		}

		String sharePicUrl = snsInfo.mImage;
		String shareTxt = snsInfo.mContent;
		if (!StrUtils.isEmpty(sharePicUrl)) {
			// An image string containing "http" in any letter case is sent as a URL in the fourth
			// argument; anything else, such as "photo.jpg", is sent as a local path in the third.
			// ENGLISH locale keeps lowercasing independent of the device language.
			if (sharePicUrl.toLowerCase(Locale.ENGLISH).contains("http")) {
				APIConnectionManager.publishContentWithImage(accoutInfos, shareTxt,
						null, sharePicUrl, null, new APIConnectionManager.ConnectionHandler() {

					@Override
					public void onStart() {

					}

					@Override
					public void onFinish(APIConnectionManager.ConnectionResult result, Object responseObj) {
						publicFinish(result, responseObj, snsSsoListener);
					}
				});
			} else {
				APIConnectionManager.publishContentWithImage(accoutInfos, shareTxt,
						sharePicUrl, null, null, new APIConnectionManager.ConnectionHandler() {

					@Override
					public void onStart() {

					}

					@Override
					public void onFinish(APIConnectionManager.ConnectionResult result, Object responseObj) {
						publicFinish(result, responseObj, snsSsoListener);
					}
				});
			}
		} else {
			// With no image, only the text is published to the collected accounts.
			APIConnectionManager.publishContent(accoutInfos, shareTxt, null, new APIConnectionManager.ConnectionHandler() {

				@Override
				public void onStart() {

				}

				@Override
				public void onFinish(APIConnectionManager.ConnectionResult result, Object responseObj) {
					publicFinish(result, responseObj, snsSsoListener);
				}
			});
		}

	}

	/**
	 * Maps a ConnectionResult of OK to onFinish with the raw response object, and any other result
	 * to SnsError with that same object; a null listener means the result is dropped.
	 */
	private static void publicFinish(APIConnectionManager.ConnectionResult result, Object responseObj,
			SnsListeners.SnsSsoListener snsSsoListener) {
		if (result == APIConnectionManager.ConnectionResult.OK) {
			if (snsSsoListener != null) {
				snsSsoListener.onFinish(responseObj);
			}
		} else {
			if (snsSsoListener != null) {
				SnsError.onErrorCallback(snsSsoListener, responseObj);
			}
		}
	}

	/**
	 * 使用SNS进行邀请
	 * 
	 * @param context
	 *            ---> Activity 负责邀请的界面Activity， 由此Activity负责邀请界面的展示
	 * @param snsType
	 *            ---> 使用哪个 SNS邀请好友，目前支持的有："weibo"、
	 *            "wechat_friend"、"qq"、"short_message"
	 * @param snsInfo
	 *            ---> SnsInfo 实例，SNS的数据数据描述，包括Title、Content、url(可以为空)、 image(可以为空)
	 * @param snsSsoListener
	 *            ---> 授权结束之后进行数据的处理，错误处理
	 * @see SnsInfo
	 */
	public static void inviteToSns(Activity context, String snsType, SnsInfo snsInfo,
			SnsListeners.SnsSsoListener snsSsoListener) {
		// Only InviteFriendsActivity's listener is set here, and a null listener is stored as is.
		// The shareToSns branch sets the other static listeners itself and substitutes the no-op
		// listener.
		InviteFriendsActivity.mSnsSsoListener = snsSsoListener;
		if (snsType.equals("weibo")) {
			// Weibo invites use the bridge with the invite action; qq, wechat_friend and
			// short_message reuse the share flow, so inviting through them behaves exactly like
			// sharing.
			Intent intent = new Intent(context, SnsBridgeActivity.class);
			intent.putExtra("type", "weibo");
			intent.putExtra("snsinfo", snsInfo);
			intent.putExtra("action", SnsBridgeActivity.SNS_INVITE_ACTION);
			context.startActivity(intent);
		} else if (snsType.equals("qq") || snsType.equals("wechat_friend")
				|| snsType.equals("short_message")) {
			shareToSns(context, snsType, snsInfo, snsSsoListener);
		} else {
			SnsError.onErrorCallback(snsSsoListener, 2006, "Bad request parameters");
		}
	}

	/**
	 * 解除SNS授权
	 * 
	 * @param snsType
	 *            ---> 需解除哪个SNS的授权
	 * @param feedback
	 *            ---> 解除之后的回调，可以为空
	 */
	public static void cancleSnsAutho(String snsType, SnsListeners.Feedback feedback) {
		// Only the local handler's state is logged out, with no server call. The feedback runs
		// even when no handler exists for the type.
		SnsSsoHandler snsSsoHandler = SnsSsoFactory.getSNSSsoHandler(snsType);
		if (snsSsoHandler != null) {
			snsSsoHandler.logout();
		}
		if (feedback != null) {
			feedback.onFeedback();
		}
	}

	/**
	 * 弹出选择平台对话框，分享或邀请<br>
	 * 
	 * @param context
	 *            --->Activity
	 * @param isShare
	 *            ---> true为分享，false为邀请
	 * @param snsSsoListener
	 *            ---> SnsSsoListener接口实例，对分享或邀请的错误处理
	 * @see SnsListeners.SnsSsoListener
	 */

	public static void openPopupWindowToShareOrInvite(final Activity context,
			final boolean isShare, SnsListeners.SnsInfoListener getInfoListener,
			final SnsListeners.SnsSsoListener snsSsoListener) {
		// This overload passes a SnsInfoListener to the dialog instead of a fixed SnsInfo, and its
		// own click callbacks below do nothing.
		InviteFriendsActivity.mSnsSsoListener = snsSsoListener;
		ChoosePlatformDialog.mSnsInfoListener = getInfoListener;
		ChoosePlatformDialog.mSnsSsoListener = snsSsoListener;
		SnsShareActivity.mSnsSsoListener = snsSsoListener;
		SnsBridgeActivity.mSNSnsSsoListener = snsSsoListener;

		if (isShare) {
			// The key list is built on the calling thread and requires init to have run, otherwise
			// the logo lists are still null.
			mDialogPlatforms = changeCustomLogoToPlatform(mAppShareLogoList);
		} else {
			mDialogPlatforms = changeCustomLogoToPlatform(mAppInviteLogoList);
		}

		// The dialog is created and shown through runOnUiThread, so this method may be called from
		// a background thread.
		context.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Type 0 is share, 1 is invite
				mChoosePlatformDialog = new ChoosePlatformDialog(context, mDialogPlatforms,
						isShare ? 0 : 1,
						new ChoosePlatformDialog.OnClickListViewItem() {

							@Override
							public void onCustomClick(String platfromName, int type) {

							}

							@Override
							public void onClick(View view) {
							}
						});
				mChoosePlatformDialog.show();
			}
		});
	}

	/**
	 * 弹出选择平台对话框，分享或邀请<br>
	 * 
	 * @param context
	 *            --->Activity
	 * @param snsInfo
	 *            --->SnsInfo 实例 SNS的数据数据描述，包括Title、Content、url(可以为空)、 image(可以为空)
	 * @param isShare
	 *            ---> true为分享，false为邀请
	 * @param snsSsoListener
	 *            ---> SnsSsoListener接口实例，对分享或邀请的错误处理
	 * @see SnsInfo
	 */
	public static void openPopupWindowToShareOrInvite(final Activity context,
			final SnsInfo snsInfo, final boolean isShare, final SnsListeners.SnsSsoListener snsSsoListener) {
		// Unlike the other overload, this one leaves ChoosePlatformDialog.mSnsInfoListener
		// untouched, so any value set by an earlier call remains.
		InviteFriendsActivity.mSnsSsoListener = snsSsoListener;
		ChoosePlatformDialog.mSnsSsoListener = snsSsoListener;
		SnsShareActivity.mSnsSsoListener = snsSsoListener;
		SnsBridgeActivity.mSNSnsSsoListener = snsSsoListener;

		if (isShare) {
			mDialogPlatforms = changeCustomLogoToPlatform(mAppShareLogoList);
		} else {
			mDialogPlatforms = changeCustomLogoToPlatform(mAppInviteLogoList);
		}

		context.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Type 0 is share, 1 is invite
				mChoosePlatformDialog = new ChoosePlatformDialog(context, mDialogPlatforms,
						isShare ? 0 : 1,
						new ChoosePlatformDialog.OnClickListViewItem() {

							@Override
							public void onCustomClick(String platfromName, int type) {
								// type receives the value given at construction, 0 or 1; 0 routes
								// the chosen platform to shareToSns and 1 to inviteToSns, both
								// with the same SnsInfo and listener.
								switch (type) {
								case 0:
									shareToSns(context, platfromName, snsInfo, snsSsoListener);
									break;
								case 1:
									inviteToSns(context, platfromName, snsInfo, snsSsoListener);
									break;
								default:
									break;
								}
							}

							@Override
							public void onClick(View view) {

							}
						});
				mChoosePlatformDialog.show();
			}
		});
	}

	/**
	 * 获取第三方好友列表
	 * 
	 * @param snsType
	 *            ---> 用户哪个SNS获取好友列表
	 * @param cursor
	 *            ---> 游标值
	 * @param snsSsoListener
	 *            ---> 获取结束之后进行数据的处理，错误处理
	 */
	public static void getFriendsList(String snsType, String cursor,
			final SnsListeners.SnsSsoListener snsSsoListener) {
		// The account is fetched before the check, and either a missing authorisation or a missing
		// user info reports error 2007 with no request sent.
		SnsAccount augAccount = SnsAccount.getAccount(snsType);
		if (!isAuthorised(snsType) || augAccount.getUserInfo() == null) {
			SnsError.onErrorCallback(snsSsoListener, 2007, "Please oauth first!");
		} else {
			APIConnectionManager.getFriends(snsType, augAccount.getUserInfo().id, cursor,
					0, 500, new APIConnectionManager.ConnectionHandler() {

						@Override
						public void onStart() {

						}

						@Override
						public void onFinish(APIConnectionManager.ConnectionResult result, Object responseObj) {
							if (APIConnectionManager.ConnectionResult.OK.equals(result)) {
								// The listener is called without a null check on both outcomes, so
								// callers must pass a real one.
								snsSsoListener.onFinish(responseObj);
							} else {
								SnsError.onErrorCallback(snsSsoListener, responseObj);
							}
						}
					});
		}
	}

	/**
	 * 通过SNS邀请一个指定的好友
	 * 
	 * @param snsType
	 *            ---> 通过哪个SNS邀请好友
	 * @param uId
	 *            ---> 被邀请的好友的ID，该ID需从getFriendsList方法获得
	 * @param content
	 *            ---> 邀请的内容
	 * @param snsSsoListener
	 *            ---> 邀请结束之后进行数据的处理，错误处理
	 */
	public static void inviteFriend(String snsType, String uId, String content, String picPath,
			String toUrl, final SnsListeners.SnsSsoListener snsSsoListener) {
		// Unlike getFriendsList, this method checks no authorisation and sends the stored openId
		// as the sender id.
		SnsAccount augAccount = SnsAccount.getAccount(snsType);
		String fromId = augAccount.getOpenId();
		APIConnectionManager.publishInvitation(snsType, fromId, uId, content, picPath, toUrl,
				new APIConnectionManager.ConnectionHandler() {

					@Override
					public void onStart() {

					}

					@Override
					public void onFinish(APIConnectionManager.ConnectionResult result, Object responseObj) {
						if (APIConnectionManager.ConnectionResult.OK.equals(result)) {
							snsSsoListener.onFinish(responseObj);
						} else {
							SnsError.onErrorCallback(snsSsoListener, responseObj);
						}
					}
				});
	}

	/**
	 * 解除账号一个SNS与平台的绑定
	 * 
	 * @param snsType
	 *            ---> 解除哪个SNS的绑定，"qq" 按 "qzone" 处理
	 * @param snsSsoListener
	 *            ---> 解除结束之后进行数据的处理，错误处理
	 */
	public static void disconnectWithSns(String snsType, final SnsListeners.SnsSsoListener snsSsoListener) {
		final String tempSnsType;
		// "qq" is mapped to "qzone" for the account lookup, the authorisation check and the server
		// call, so unbinding "qq" acts on the qzone account.
		if ("qq".equals(snsType)) {
			tempSnsType = "qzone";
		} else {
			tempSnsType = snsType;
		}

		SnsAccount augAccount = SnsAccount.getAccount(tempSnsType);

		if (!isAuthorised(tempSnsType) || augAccount.getUserInfo() == null) {
			SnsError.onErrorCallback(snsSsoListener, 2007, "Please oauth first!");
		} else {
			APIConnectionManager.disconnectWithSns(tempSnsType, augAccount.getUserInfo().id, null,
					new APIConnectionManager.ConnectionHandler() {

						@Override
						public void onStart() {
						}

						@Override
						public void onFinish(APIConnectionManager.ConnectionResult result, Object responseObj) {
							// Local authorisation is dropped whatever the server returns, so a
							// failed unbind still leaves the platform logged out on the device.
							cancleSnsAutho(tempSnsType, null);
							if (snsSsoListener != null) {
								if (APIConnectionManager.ConnectionResult.OK.equals(result)) {
									snsSsoListener.onFinish(responseObj);
								} else {
									SnsError.onErrorCallback(snsSsoListener, responseObj);
								}
							}
						}
					});
		}
	}

	/**
	 * 获取用户的账号列表
	 * 
	 * @param snsSsoListener
	 *            ---> 获取结束之后进行数据的处理，错误处理
	 */
	public static void getUserAccounts(final SnsListeners.SnsSsoListener snsSsoListener) {
		// The listener is called without a null check, so callers must supply one.
		APIConnectionManager.getUserAccounts(false, new APIConnectionManager.ConnectionHandler() {

			@Override
			public void onStart() {

			}

			@Override
			public void onFinish(APIConnectionManager.ConnectionResult result, Object responseObj) {
				if (APIConnectionManager.ConnectionResult.OK.equals(result)) {
					snsSsoListener.onFinish(responseObj);
				} else {
					SnsError.onErrorCallback(snsSsoListener, responseObj);
				}

			}
		});
	}

	/**
	 * 获取一个SNS账号的信息
	 * 
	 * @param snsType
	 *            ---> 用户哪个SNS获取账号信息
	 * @return 返回 SnsAccount
	 */
	public static SnsAccount getSnsAccount(String snsType) {
		return SnsAccount.getAccount(snsType);
	}

	/**
	 * logout账号信息：断开所有已集成的社交平台，删除保存的账号信息，清除 cookie
	 */
	public static void logoutSnsAccount() {
		// If init never ran, this list is null and the method does nothing, not even removing
		// accounts or clearing cookies.
		if (mIntegratePlatforms != null) {
			for (String platform : mIntegratePlatforms) {
				// Every integrated platform is revoked, enabled or not, with a no-op feedback.
				cancleSnsAutho(platform, new SnsListeners.Feedback() {

					@Override
					public void onFeedback() {
					}
				});
			}
			// Delete saved accounts
			SnsAccount.removeAll();
			// Clear the cookies
			CookieSyncManager.createInstance(mAppContext);
			CookieManager mCookieManager = CookieManager.getInstance();
			// This clears every WebView cookie held by the app, not only the cookies set by these
			// platforms.
			mCookieManager.removeAllCookie();
		}

	}

	public static String getTalviRexScToken() {
		// The token is kept as an SnsAccount under a fixed key, and its value is read from the
		// access-token slot.
		SnsAccount account = SnsAccount.getAccount("AUG_TOKEN_KEY");
		return account.getAccessToken();
	}

	public static String getTalviRexUserId() {
		// The user id is stored the same way, in the access-token slot of the account under
		// "AUG_USER_ID".
		SnsAccount account = SnsAccount.getAccount("AUG_USER_ID");
		return account.getAccessToken();
	}

	/**
	 * 自定义平台名称转换到开放平台所需要的平台名称
	 */
	private static List<String> changeCustomLogoToPlatform(List<CustomerLogo> customerLogos) {
		// This repeats the appId-to-key table in loadAppConfig and keeps the input order; a new
		// platform must be added to both tables to appear in the dialogs.
		List<String> platforms = new ArrayList<String>();
		for (CustomerLogo logo : customerLogos) {
			switch (logo.mAppId) {
			case 1000:
				platforms.add("weibo");
				break;
			case 1001:
				platforms.add("tqq");
				break;
			case 1002:
				platforms.add("qzone");
				break;
			case 1003:
				platforms.add("wechat_friend");
				break;
			case 1004:
				platforms.add("wechat_friend_circle");
				break;
			case 1005:
				platforms.add("qq");
				break;
			case 1006:
				platforms.add("renren");
				break;
			case 1007:
				platforms.add("douban");
				break;
			case 1008:
				platforms.add("email");
				break;
			case 1009:
				platforms.add("short_message");
				break;
			default:
				break;
			}
		}
		return platforms;
	}

	/**
	 * Turns on the local switch, read through getLocalSwitch()
	 */
	public static void switchToLocal() {
		// The switch is one-way: no method here turns it off again.
		mLocal = true;
	}

	public static boolean getLocalSwitch() {
		return mLocal;
	}
}
