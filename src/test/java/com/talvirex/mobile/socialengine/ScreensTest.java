/*
 * Drives the SDK's screens in Robolectric: the share screen with its character counter, the
 * platform chooser dialog, the friend list for Weibo friends and for phone and SIM contacts, the
 * invite screen, and the Douban web sign-in. Tests open them through the SDK or with explicit
 * intents and launch the activities the SDK starts. They then read rows from list adapters and
 * check what the stub server or the started intents received. The nested Phone provider answers
 * queries the way Android's contacts and SIM providers do.
 */
package com.talvirex.mobile.socialengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsarel.zlq.AppDriver;
import com.dorsarel.zlq.R;
import com.talvirex.mobile.socialengine.model.SnsAccount;
import com.talvirex.mobile.socialengine.model.SnsInfo;
import com.talvirex.mobile.socialengine.model.UserInfo;
import com.talvirex.mobile.socialengine.view.FriendListActivity;
import com.talvirex.mobile.socialengine.view.SnsShareActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.SocialServices;

/** The screens: share, chooser, friend list (platform friends and phone contacts), invite, Douban sign-in. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends SocialDriver {
	/**
	 * Waits until the adapter's first item is a header row, whose id is -1, so the sorted list has
	 * been set, then collects the name text of every row, headers included.
	 */
	private static List<String> rows(Activity friends) throws InterruptedException {
		ListView list = friends.findViewById(R.id.se_listview);
		// sorted, the list starts with a letter's header row
		AppDriver.waitFor(() -> list.getAdapter().getCount() > 0 && "-1".equals(((UserInfo) list.getAdapter().getItem(0)).id));
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.se_friend_list_item_name)).getText().toString());
		}
		return rows;
	}

	private static void click(Activity friends, int position) {
		ListView list = friends.findViewById(R.id.se_listview);
		// The position doubles as the row id passed to the item click.
		list.performItemClick(null, position, position);
	}

	/** Shares to Weibo through the share screen, which shows the text and its count; returns the screen. */
	private Activity shareScreen(Listener shared) throws Exception {
		signInWeibo();
		login(activity, "weibo", true);
		// Two activities start in turn, and the second one launched is the share screen.
		AugSnsSDK.shareToSns(activity, "weibo", new SnsInfo("", "今晚", "", ""), shared);
		AppDriver.launch(AppDriver.nextStarted());
		Activity screen = AppDriver.launch(AppDriver.nextStarted());
		// The expected counts fit a limit of 140 where a Chinese character counts one and an ASCII
		// character half: 140 − 2 = 138, then the appended three Chinese and four ASCII characters
		// take 5 more, leaving 133.
		assertTrue(AppDriver.screen(screen).contains("还可输入138字"));
		((EditText) screen.findViewById(R.id.se_text_input)).append(" 总决赛 G7");
		assertTrue(AppDriver.screen(screen).contains("还可输入133字"));
		screen.findViewById(R.id.se_text_share).performClick();
		return screen;
	}

	@Test
	public void shareScreenCountsTheTextAndSendsIt() throws Exception {
		Listener shared = new Listener();
		shareScreen(shared);
		// The result arrives as text and is parsed as JSON to read the code.
		assertEquals("200", new org.json.JSONObject(shared.await().result.toString()).getString("code"));
		assertEquals("今晚 总决赛 G7", SocialServices.last.posts.get(0).get("content"));

		Intent intent = new Intent(activity, SnsShareActivity.class).putExtra(SnsShareActivity.KEY_TYPE, "weibo")
				.putExtra(SnsShareActivity.KEY_SNS_INFO, new SnsInfo("", "今晚", "", ""));
		// the share screen goes to the background with no view focused
		Robolectric.buildActivity(SnsShareActivity.class, intent).setup().pause();
	}

	@Test
	public void localModeSharesThroughWeiboAndListsItsFriendsSortedByPinyin() throws Exception {
		AugSnsSDK.switchToLocal();
		Listener shared = new Listener();
		shareScreen(shared);
		shared.await();
		// In local mode the post goes to the Weibo statuses API with the stored Weibo token, not
		// to the social server.
		assertEquals("今晚 总决赛 G7", SocialServices.last.statuses.get(0).get("status"));
		assertEquals("weibo-token-1001", SocialServices.last.statuses.get(0).get("access_token"));

		Intent intent = new Intent(activity, FriendListActivity.class).putExtra(FriendListActivity.EXTRA_PLATFORM, "weibo");
		Activity friends;
		synchronized (SocialServices.last) {
			// the Weibo API answers once the screen is up, on another thread; the list gets the friends on the UI
			// thread, with the refresh
			friends = Robolectric.buildActivity(FriendListActivity.class, intent).setup().get();
		}
		Thread.sleep(1000);
		// A second later the adapter is still empty, so the friends appear only once rows waits
		// for them.
		assertEquals(0, ((ListView) friends.findViewById(R.id.se_listview)).getAdapter().getCount());
		// Friends are grouped under the initial of their name's pinyin: 白雪 under B, 李娜 under L, 张伟
		// under Z.
		assertEquals(Arrays.asList("A", "Alice", "B", "白雪", "L", "李娜", "Z", "张伟"), rows(friends));
		((EditText) friends.findViewById(R.id.se_search_text)).setText("李");
		// The search keeps only the matching friend and its header.
		assertEquals(Arrays.asList("L", "李娜"), rows(friends));
		// Position 1 is 李娜, so the activity's result carries user 1003.
		click(friends, 1);
		UserInfo picked = (UserInfo) shadowOf(friends).getResultIntent().getSerializableExtra(FriendListActivity.EXTRA_USERINFO);
		assertEquals("1003", picked.id);
	}

	@Test
	public void phoneContactsAreListedSortedAndThePickedOneGetsTheSms() throws Exception {
		Robolectric.setupContentProvider(Phone.class, "com.android.contacts");
		Intent intent = new Intent(activity, FriendListActivity.class).putExtra(FriendListActivity.EXTRA_PLATFORM, "SMS")
				.putExtra(FriendListActivity.EXTRA_SEND_SMS, true).putExtra("sms_content", "来打球");
		// no SIM card's provider: the phone's contacts alone
		assertEquals(Arrays.asList("B", "Bob", "Z", "赵敏"), rows(Robolectric.buildActivity(FriendListActivity.class, intent).setup().get()));
		Robolectric.setupContentProvider(Phone.class, "icc");
		Activity contacts = Robolectric.buildActivity(FriendListActivity.class, intent).setup().get();
		// Registering the icc authority adds 钱多多 from the SIM card, sorted under Q among the
		// phone's contacts.
		assertEquals(Arrays.asList("B", "Bob", "Q", "钱多多", "Z", "赵敏"), rows(contacts));
		// Position 5 is 赵敏, contact id 1, whose phone query ends in =1 and answers 13800000001;
		// the SMS body is the sms_content extra.
		click(contacts, 5);
		Intent sms = AppDriver.nextStarted();
		assertEquals("smsto:13800000001", sms.getDataString());
		assertEquals("来打球", sms.getStringExtra("sms_body"));
	}

	@Test
	public void chooserShowsTheEnabledPlatformsInOrderAndSharesThroughThePick() throws Exception {
		AugSnsSDK.openPopupWindowToShareOrInvite(activity, new SnsInfo("新赛季", "快来看", "", ""), true, new Listener());
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.se_dialog_share_listview);
		// Nine enabled platforms in a fixed order; position 7 is 邮件, which opens the mail
		// composer.
		assertEquals(Arrays.asList("新浪微博", "微信好友", "微信朋友圈", "腾讯微博", "QQ好友", "QQ空间", "人人网", "邮件", "信息"), labels(list));
		list.performItemClick(null, 7, 7);
		Intent mail = AppDriver.nextStarted();
		assertEquals("mailto:", mail.getDataString());
		assertEquals("新赛季", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		// the overload with an info listener, to invite: the enabled platforms that can invite
		AugSnsSDK.openPopupWindowToShareOrInvite(activity, false, null, new Listener());
		assertEquals(Arrays.asList("新浪微博", "微信好友", "QQ好友", "信息"),
				labels(ShadowDialog.getLatestDialog().findViewById(R.id.se_dialog_share_listview)));
	}

	/**
	 * Reads the label text of every row of the chooser's list, in adapter order.
	 */
	private static List<String> labels(ListView list) {
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			labels.add(((TextView) list.getAdapter().getView(i, null, list)
					.findViewById(R.id.se_dialog_share_listview_textview)).getText().toString());
		}
		return labels;
	}

	@Test
	public void inviteScreenSendsTheInviteToThePickedFriend() throws Exception {
		signInWeibo();
		login(activity, "weibo", true);
		Listener invited = new Listener();
		AugSnsSDK.inviteToSns(activity, "weibo", new SnsInfo("", "一起来打球", "http://localhost:18080/game", ""), invited);
		AppDriver.launch(AppDriver.nextStarted());
		Activity friends = AppDriver.launch(AppDriver.nextStarted());
		// Row 7 of the sorted Weibo friends is 张伟, user 1002, who becomes the invitation's
		// recipient.
		assertEquals("张伟", rows(friends).get(7));
		click(friends, 7);
		// Picking the friend starts the invite screen, whose button sends the invitation with the
		// SnsInfo's link as referenceURL.
		Activity invite = AppDriver.launch(AppDriver.nextStarted());
		assertTrue(AppDriver.screen(invite).contains("向好友 张伟 发送邀请"));
		invite.findViewById(R.id.se_send_invite_btn).performClick();
		invited.await();
		assertEquals("1002", SocialServices.last.invitations.get(0).get("recipientId"));
		assertEquals("http://localhost:18080/game", SocialServices.last.invitations.get(0).get("referenceURL"));
	}

	/** Starts a Douban sign-in for the listener and opens its page; answers the page's web view. */
	private WebView doubanPage(Listener listener) throws Exception {
		AugSnsSDK.doSnsOauthVerify(activity, "douban", true, listener);
		AppDriver.launch(AppDriver.nextStarted());
		Activity page = AppDriver.launch(AppDriver.nextStarted());
		// The page activity keeps its web view in a private field, which is read here by
		// reflection.
		Field field = page.getClass().getDeclaredField("mWebView");
		field.setAccessible(true);
		return (WebView) field.get(page);
	}

	@Test
	public void doubanRedirectWithACodeEndsWithAStoredAccount() throws Exception {
		Listener douban = new Listener();
		WebView web = doubanPage(douban);
		String auth = shadowOf(web).getLastLoadedUrl();
		// The authorize address is served by the stub server and carries the Douban API key as
		// client_id.
		assertTrue(auth, auth.startsWith("http://localhost:18080/douban/service/auth2/auth?client_id=douban-api-key"));
		// a key other than back, while the page loads, leaves the page as it is
		shadowOf(web).getWebViewClient().onPageStarted(web, auth, null);
		ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(shadowOf(web).wasDestroyCalled());
		// the user logs in on Douban's page, which redirects to the app's address with a code
		HttpURLConnection login = (HttpURLConnection) new URL("http://localhost:18080/douban/service/auth2/login?user=3001"
				+ "&redirect_uri=http://localhost:18080/douban/callback").openConnection();
		// Redirects are not followed, so the Location header holds the callback address with the
		// code, which is fed to the web view client as a page start.
		login.setInstanceFollowRedirects(false);
		shadowOf(web).getWebViewClient().onPageStarted(web, login.getHeaderField("Location"), null);
		assertEquals("周杰", ((UserInfo) douban.await().result).nickName);
		assertEquals("3001", SnsAccount.getAccount("douban").getOpenId());
		assertTrue(AugSnsSDK.isAuthorised("douban"));
		assertEquals(Arrays.asList("douban:3001"), SocialServices.last.bindings.get(AugSnsSDK.getTalviRexScToken()));
	}

	@Test
	public void doubanTokenFailuresEndTheSignIn() throws Exception {
		// a stored refresh token that the token service refuses
		new SnsAccount("old", 1, "3001", "refresh-unknown", 0).saveAccount("douban");
		// With a Douban account stored, sign-in uses its refresh token, and the refusal reaches
		// the listener as an error; removing the account sends the loop below through the page.
		Listener refused = new Listener();
		AugSnsSDK.doSnsOauthVerify(activity, "douban", true, refused);
		AppDriver.launch(AppDriver.nextStarted());
		assertTrue(refused.await().error != null);
		SnsAccount.removeAccount("douban");
		// a code that the token service refuses (HTTP 400), then no server at all
		for (String code : new String[] { "stale", "code1" }) {
			Listener douban = new Listener();
			WebView web = doubanPage(douban);
			// A callback with a code ends the sign-in either way: the listener gets an error, the
			// page activity finishes and every dialog closes.
			shadowOf(web).getWebViewClient().onPageStarted(web, "http://localhost:18080/douban/callback?code=" + code, null);
			assertTrue(douban.await().error != null);
			assertTrue(((Activity) web.getContext()).isFinishing());
			assertTrue(AppDriver.waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing)));
			// Stopping the server after the first code makes the second run with no server at all.
			server.stop();
		}
	}

	/** The phone's contacts and SIM card, as Android's providers answer. */
	public static class Phone extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			if (uri.getAuthority().equals("icc")) {
				MatrixCursor sim = new MatrixCursor(new String[] { "name", "number" });
				sim.addRow(new Object[] { "钱多多", "13900000003" });
				return sim;
			}
			if (uri.getPath().endsWith("/photo")) {
				MatrixCursor photo = new MatrixCursor(new String[] { "data15" });
				try {
					// A missing image file fails the query with IllegalStateException.
					photo.addRow(new Object[] { Files.readAllBytes(Paths.get("src/main/res/drawable/se_default_img.png")) });
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
				return photo;
			}
			if (uri.getPath().startsWith("/contacts")) {
				MatrixCursor people = new MatrixCursor(new String[] { "_id", "display_name" });
				people.addRow(new Object[] { "1", "赵敏" });
				people.addRow(new Object[] { "2", "Bob" });
				return people;
			}
			MatrixCursor phones = new MatrixCursor(new String[] { "data1" });
			// Contact 1 gets 13800000001; contact 2 gets 13800000002 and a second number,
			// 13800000022.
			phones.addRow(new Object[] { selection.endsWith("=1") ? "13800000001" : "13800000002" });
			if (selection.endsWith("=2")) {
				phones.addRow(new Object[] { "13800000022" });
			}
			return phones;
		}

		@Override
		public boolean onCreate() {
			// Returning true lets the provider be used; the write methods below do nothing.
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
