/*
 * Shows a letter-indexed list of one platform's friends and lets the user pick one. onCreate reads
 * the intent extras and calls loadFriends, which gets the friends from one of three sources: the
 * phone book and SIM for "SMS", the Weibo statuses API, or APIConnectionManager. Each source ends
 * on the UI thread by assigning mFilteredUserInfos, calling sortIndex and refreshing MyAdapter.
 * sortIndex adds one header row (id "-1") per initial and fills mSelector, which lets the side
 * index from initIndexView jump to a letter. filter narrows the list from mUserInfos, and
 * onItemClick opens InviteFriendsActivity, starts an SMS or returns the chosen UserInfo.
 */
package com.talvirex.mobile.socialengine.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvirex.mobile.socialengine.AugSnsSDK;
import com.talvirex.mobile.socialengine.cache.BitmapManager;
import com.talvirex.mobile.socialengine.common.utils.HanziToPinyin;
import com.talvirex.mobile.socialengine.common.utils.Logger;
import com.talvirex.mobile.socialengine.common.utils.ResourceUtil;
import com.talvirex.mobile.socialengine.common.utils.ScreenUtil;
import com.talvirex.mobile.socialengine.common.utils.StrUtils;
import com.talvirex.mobile.socialengine.common.utils.WaitingDialogUtil;
import com.talvirex.mobile.socialengine.connection.APIConnectionManager;
import com.talvirex.mobile.socialengine.connection.APIConnectionManager.ConnectionHandler;
import com.talvirex.mobile.socialengine.connection.APIConnectionManager.ConnectionResult;
import com.talvirex.mobile.socialengine.connection.sina.StatusesAPI;
import com.talvirex.mobile.socialengine.controller.handler.SinaWeiboSsoHandler;
import com.talvirex.mobile.socialengine.model.SnsAccount;
import com.talvirex.mobile.socialengine.model.SnsInfo;
import com.talvirex.mobile.socialengine.model.UserInfo;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

@SuppressLint("DefaultLocale")
public class FriendListActivity extends Activity implements OnClickListener, OnItemClickListener {
	/**
	 * Labels of the side index; with 27 entries each label gets one twenty-seventh of the index
	 * layout height.
	 */
	private static String[] mLetters = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
			"O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
	private ArrayList<String>				headerData			= new ArrayList<String>();
	/**
	 * Rows the adapter shows, friend rows and header rows mixed, in display order.
	 */
	private ArrayList<UserInfo>				mFilteredUserInfos	= new ArrayList<UserInfo>();
	/**
	 * Copy of the first sorted list; filter searches this and never the shown list.
	 */
	private ArrayList<UserInfo>				mUserInfos			= new ArrayList<UserInfo>();
	/**
	 * Phone book and SIM contacts collected by the worker thread before the UI thread takes them
	 * over.
	 */
	private ArrayList<UserInfo>				mTempInfos			= new ArrayList<UserInfo>();
	/**
	 * Maps a firstChar value to the first row position holding it, used by the side index to
	 * scroll.
	 */
	private HashMap<String, Integer>		mSelector			= new HashMap<String, Integer>();
	private LinearLayout					mIndexLayout;
	/**
	 * Pixel height of one index label, set once the window has focus and the layout is measured.
	 */
	private int								mIndexHeight;
	private ListView						mListView;
	private TextView						mTextViewShow;
	private MyAdapter						mAdapter;
	private String							mPlatform;
	private String							mSmsContent;
	private boolean							mIsInvitingFriend;
	private boolean							mIsSendSMS;

	/**
	 * Intent keys callers use to configure this screen; EXTRA_USERINFO also carries the picked
	 * user out.
	 */
	public static String	EXTRA_PLATFORM				= "platform";
	public static String	EXTRA_ISINVITING_FRIENDS	= "isInvitingFriends";
	public static String	EXTRA_SEND_SMS				= "isSendMSM";
	public static String	EXTRA_USERINFO				= "userinfo";

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Screens whose size value is above 6 get the pad layout.
		if (ScreenUtil.getSreenSize(this) > 6) {
			setContentView(ResourceUtil.getResource("R.layout.se_activity_friend_list_pad"));
		} else {
			setContentView(ResourceUtil.getResource("R.layout.se_activity_friend_list"));
		}
		mPlatform = getIntent().getStringExtra(EXTRA_PLATFORM);
		mIsInvitingFriend = getIntent().getBooleanExtra(EXTRA_ISINVITING_FRIENDS, false);
		mIsSendSMS = getIntent().getBooleanExtra(EXTRA_SEND_SMS, false);
		// Body text passed to the messaging app by sendSMS.
		mSmsContent = getIntent().getStringExtra("sms_content");
		// initViews must run first because every loadFriends callback calls
		// mAdapter.notifyDataSetChanged.
		initViews();
		loadFriends();
	}

	private void loadFriends () {
		// Friend paging sent to APIConnectionManager: the first page of up to 500 entries.
		int offset = 0;
		int limit = 500;
		WaitingDialogUtil.startWaitingDialog(this);
		// mPlatform comes straight from the intent, so the caller must always supply
		// EXTRA_PLATFORM.
		if (mPlatform.equals("SMS")) {
			new Thread() {
				public void run () {
					getPhoneBook();
					getSimContacts();
					runOnUiThread((new Runnable() {
						@Override
						public void run () {
							// The list object itself is handed over, so sortIndex adds its header
							// rows to mTempInfos too.
							mFilteredUserInfos = mTempInfos;
							sortIndex();
							mAdapter.notifyDataSetChanged();
						}
					}));
				};
			}.start();
		} else {
			// The local switch chooses the Weibo SDK request instead of the APIConnectionManager
			// request.
			if (AugSnsSDK.getLocalSwitch()) {

				StatusesAPI statusAPI = new StatusesAPI(SinaWeiboSsoHandler.getWeiboAccessToken());
				RequestListener listener = new RequestListener() {

					@Override
					public void onWeiboException (WeiboException exception) {
						WaitingDialogUtil.stopWaitingDialog(FriendListActivity.this);
						Logger.error("onWeiboException", exception);
					}

					@Override
					public void onComplete (String response) {
						// This runs on the library's callback thread. The list is handed to the
						// adapter, sorted and refreshed on the UI thread.
						WaitingDialogUtil.stopWaitingDialog(FriendListActivity.this);
						// The response is parsed on the callback thread; only the assignment and
						// the refresh go to the UI thread.
						final ArrayList<UserInfo> friends = (ArrayList<UserInfo>) UserInfo.parseFriendsWithLocalMode(response, "weibo");
						runOnUiThread(new Runnable() {
							@Override
							public void run () {
								mFilteredUserInfos = friends;
								sortIndex();
								mAdapter.notifyDataSetChanged();
							}
						});

					}
				};
				statusAPI.getFriends(listener);
			} else {
				String accountId = SnsAccount.getAccount(mPlatform).getOpenId();
				ConnectionHandler handler = new ConnectionHandler() {

					@Override
					public void onFinish (ConnectionResult result, final Object response) {
						WaitingDialogUtil.stopWaitingDialog(FriendListActivity.this);
						// On any result other than OK the list stays as it was and nothing is
						// shown.
						if (result == ConnectionResult.OK) {
							runOnUiThread(new Runnable() {
								@Override
								public void run () {
									mFilteredUserInfos = (ArrayList<UserInfo>) response;
									sortIndex();
									mAdapter.notifyDataSetChanged();
								}
							});
						}

					}

					@Override
					public void onStart () {
					}
				};
				APIConnectionManager.getFriends(mPlatform, accountId, "all",
						offset, limit, handler);
			}
		}
		// This runs as soon as the thread or request has been started, before any result arrives.
		WaitingDialogUtil.stopWaitingDialog(FriendListActivity.this);
	}

	private void getPhoneBook () {

		// One query lists all contacts, then a second query per contact reads its numbers filtered
		// by CONTACT_ID.
		Cursor cursor = getContentResolver().query(Contacts.CONTENT_URI, null, null, null, null);
		while (cursor.moveToNext()) {
			UserInfo userInfo = new UserInfo();
			String contactId = cursor.getString(cursor.getColumnIndex(Contacts._ID));
			String name = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));

			Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, Long.parseLong(contactId));
			Cursor phones = getContentResolver().query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + "=" + contactId,
					null, null);
			// A set, so a number stored twice for one contact appears once.
			Set<String> numbers = new HashSet<String>();
			while (phones.moveToNext()) {
				String phoneNumber = phones.getString(phones.getColumnIndex(Phone.NUMBER));
				numbers.add(phoneNumber);
			}
			phones.close();
			userInfo.id = contactId;
			userInfo.nickName = name;
			userInfo.numbers = numbers;
			userInfo.avatarurl = uri.toString();
			mTempInfos.add(userInfo);
		}
		cursor.close();
	}

	// Reads the contacts stored on the SIM card
	private void getSimContacts () {
		// SIM contacts come from the "icc/adn" content provider with "name" and "number" columns.
		Uri uri = Uri.parse("content://icc/adn");
		Cursor cursor = getContentResolver().query(uri, null, null, null, null);
		// Without a SIM contacts provider the query gives null and no SIM entries are added.
		if (cursor == null) {
			return;
		}
		while (cursor.moveToNext()) {
			UserInfo userInfo = new UserInfo();
			String name = cursor.getString(cursor.getColumnIndex("name"));
			String phoneNumber = cursor.getString(cursor.getColumnIndex("number"));
			// SIM entries get no id and no avatarurl, so getView shows the name only.
			userInfo.nickName = name;
			Set<String> set = new HashSet<String>();
			set.add(phoneNumber);
			userInfo.numbers = set;
			mTempInfos.add(userInfo);

		}
		cursor.close();
	}

	private void initViews () {
		mIndexLayout = (LinearLayout) findViewById(ResourceUtil.getResource("R.id.se_layout"));
		// The index stays transparent until initIndexView sets the side bar drawable.
		mIndexLayout.setBackgroundColor(Color.parseColor("#00ffffff"));
		mListView = (ListView) findViewById(ResourceUtil.getResource("R.id.se_listview"));
		mAdapter = new MyAdapter();
		mListView.setAdapter(mAdapter);
		mTextViewShow = (TextView) findViewById(ResourceUtil.getResource("R.id.se_tv"));
		mTextViewShow.setVisibility(View.INVISIBLE);
		mListView.setOnItemClickListener(this);
		findViewById(ResourceUtil.getResource("R.id.se_back")).setOnClickListener(this);
		EditText mSearchBar = (EditText) findViewById(ResourceUtil.getResource("R.id.se_search_text"));
		mSearchBar.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged (CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged (CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged (Editable s) {
				// Filtering runs after every edit, so the list follows the search text as it is
				// typed.
				filter(s.toString());
			}
		});
	}

	/**
	 * Keeps friend rows whose nickName contains the keyword as a case-sensitive substring. Header
	 * rows are skipped because sortIndex builds them again. An empty keyword matches every name,
	 * since contains("") is true.
	 */
	protected void filter (String keyword) {
		if (StrUtils.isEmpty(keyword)) {
			mFilteredUserInfos = (ArrayList<UserInfo>) mUserInfos.clone();
		}
		mFilteredUserInfos.clear();
		for (UserInfo user : mUserInfos) {
			if (!"-1".equals(user.id) && user.nickName.contains(keyword)) {
				mFilteredUserInfos.add(user);
			}
		}
		sortIndex();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
		// Integer division, e.g. a 540 px layout / 27 letters = 20 px per label.
		mIndexHeight = mIndexLayout.getHeight() / mLetters.length;
		initIndexView();
	}

	public void sortIndex () {
		if (mFilteredUserInfos == null)
			return;
		// Drops rows whose name is empty or gives no pinyin tokens; i-- keeps the loop on the
		// element that shifted into the removed slot.
		for (int i = 0; i < mFilteredUserInfos.size(); i++) {
			UserInfo user = mFilteredUserInfos.get(i);
			if (StrUtils.isEmpty(user.nickName) || HanziToPinyin.getInstance().get(user.nickName).isEmpty()) {
				mFilteredUserInfos.remove(user);
				i--;
			} else {
				// firstChar is the first token's target in upper case and can be longer than one
				// character, so only its first character is used below.
				user.firstChar = HanziToPinyin.getInstance().get(user.nickName).get(0).target.toUpperCase();
			}
		}
		// A TreeSet gives each distinct initial once, in ascending order.
		TreeSet<String> set = new TreeSet<String>();
		for (UserInfo userInfo : mFilteredUserInfos) {
			set.add(userInfo.firstChar.substring(0, 1));
		}
		headerData.clear();
		headerData.add("#");
		for (String string : set) {
			UserInfo u = new UserInfo();
			u.nickName = string;
			u.firstChar = string;
			u.id = "-1";
			// Each header is inserted at index 0; Collections.sort is stable, so a header stays
			// before the friends sharing its initial.
			mFilteredUserInfos.add(0, u);
			headerData.add(u.firstChar);
		}

		// Orders by first character only, so the header "B" and a friend with firstChar "BAI" fall
		// into the same group.
		Collections.sort(mFilteredUserInfos, new Comparator<UserInfo>() {

			@Override
			public int compare (UserInfo lhs, UserInfo rhs) {
				char v1 = lhs.firstChar.charAt(0);
				char v2 = rhs.firstChar.charAt(0);
				if (v1 > v2) {
					return 1;
				}
				if (v1 < v2) {
					return -1;
				}
				return 0;
			}
		});
		// Keys are whole firstChar values; only header rows have single-letter keys. So rows [A,
		// ANNA, B, BAI] give "A"→0 and "B"→2, and the index jumps to the header.
		mSelector.clear();
		int i = 0;
		for (UserInfo user : mFilteredUserInfos) {
			if (!mSelector.containsKey(user.firstChar)) {
				mSelector.put(user.firstChar, i);
			}
			i++;
		}
		// Only the first sorted list is saved, header rows included; filter later excludes them by
		// id.
		if (mUserInfos.isEmpty()) {
			mUserInfos = (ArrayList<UserInfo>) mFilteredUserInfos.clone();
		}
	}

	public void initIndexView () {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, mIndexHeight);
		// Old labels are removed because focus changes can call this again.
		mIndexLayout.removeAllViews();
		mIndexLayout.setBackgroundResource(ResourceUtil.getResource("R.drawable.se_common_side_bar_bg"));
		for (int i = 0; i < mLetters.length; i++) {
			final TextView tv = new TextView(this);
			tv.setLayoutParams(params);
			tv.setText(mLetters[i]);
			tv.setPadding(10, 0, 10, 0);
			mIndexLayout.addView(tv);
			// The listener sits on the whole layout, so the letter comes from the touch position
			// rather than from the TextView touched.
			mIndexLayout.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch (View v, MotionEvent event) {
					float y = event.getY();
					// With 20 px per label, a touch at y = 45 gives index 2, i.e. "B"; positions
					// outside 0..26 are ignored.
					int index = (int) (y / mIndexHeight);
					if (index > -1 && index < mLetters.length) {
						String key = mLetters[index];
						mTextViewShow.setVisibility(View.VISIBLE);
						mTextViewShow.setText(mLetters[index]);
						if (mSelector.containsKey(key)) {
							int pos = mSelector.get(key);
							// Header views of the ListView are counted before adapter rows, so
							// their count is added to the row position.
							if (mListView.getHeaderViewsCount() > 0) {
								mListView.setSelectionFromTop(mListView.getHeaderViewsCount() + pos, 0);
							} else {
								mListView.setSelectionFromTop(pos, 0);
							}
						}
					}
					// The index is darkened while pressed; on release the side bar drawable comes
					// back and the letter overlay is hidden.
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							mIndexLayout.setBackgroundColor(Color.parseColor("#606060"));
							break;
						case MotionEvent.ACTION_MOVE:
							break;
						case MotionEvent.ACTION_UP:
							mIndexLayout.setBackgroundResource(ResourceUtil
											.getResource("R.drawable.se_common_side_bar_bg"));
							mTextViewShow.setVisibility(View.INVISIBLE);
							break;
					}
					// Consuming every event keeps the move events coming, so dragging along the
					// index keeps scrolling.
					return true;
				}
			});
		}
	}

	@Override
	public void onItemClick (AdapterView<?> parent, View view, int position, long id) {

		// The row position indexes mFilteredUserInfos directly; a tap on a header row (id "-1")
		// does nothing.
		UserInfo user = mFilteredUserInfos.get(position);
		if (!"-1".equals(user.id)) {
			Intent i = new Intent();
			i.putExtra(EXTRA_USERINFO, user);
			if (mIsInvitingFriend) {
				i.setClass(this, InviteFriendsActivity.class);
				// Passes on the snsinfo extra that InviteFriendsActivity reads in onCreate, with
				// the platform and the user.
				i.putExtra("snsinfo", (SnsInfo) getIntent().getExtras().get("snsinfo"));
				i.putExtra("snsplatform", mPlatform);
				this.startActivity(i);
				finish();
			} else if (mIsSendSMS) {
				final Iterator<String> it = user.numbers.iterator();
				final String[] items = new String[user.numbers.size()];
				// Several numbers open a chooser dialog, a single number is messaged directly, and
				// no numbers does nothing.
				if (user.numbers.size() > 1) {
					int j = 0;
					while (it.hasNext()) {
						items[j] = it.next();
						j++;
					}
					new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {

						@Override
						public void onClick (DialogInterface dialog, int which) {
							sendSMS(items[which]);
							finish();
						}
					}).show();
				} else if (it.hasNext()) {
					String number = it.next();
					sendSMS(number);
					finish();
				}
			} else {
				// When neither mode is set, the picked user goes back to the caller as the result.
				setResult(RESULT_OK, i);
				finish();
			}

		}
	}

	private void sendSMS (String number) {
		// The smsto scheme with ACTION_SENDTO opens a messaging app addressed to the number, with
		// sms_body prefilled.
		Uri uri = Uri.parse("smsto:" + number);
		Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
		intent.putExtra("sms_body", mSmsContent);
		startActivity(intent);
	}

	@Override
	public void onClick (View v) {
		if (v.getId() == ResourceUtil.getResource("R.id.se_back")) {
			finish();
		}
	}

	/**
	 * Hides the soft keyboard of the focused view's window before pausing.
	 */
	@Override
	protected void onPause () {
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
						getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		super.onPause();
	}

	/**
	 * Draws one row per entry of mFilteredUserInfos and inflates a new view on every call rather
	 * than reusing convertView.
	 */
	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount () {
			return mFilteredUserInfos.size();
		}

		@Override
		public Object getItem (int position) {
			return mFilteredUserInfos.get(position);
		}

		@Override
		public long getItemId (int position) {
			return position;
		}

		@Override
		public View getView (int position, View convertView, ViewGroup parent) {
			final UserInfo user = mFilteredUserInfos.get(position);
			final String item = user.nickName;
			View view = null;
			// Header rows get the index layout showing only the letter.
			if ("-1".equals(user.id)) {
				view = getLayoutInflater().inflate(ResourceUtil.getResource("R.layout.se_view_friend_list_index"),
						null);
				TextView name = (TextView) view.findViewById(ResourceUtil
						.getResource("R.id.se_friend_list_item_name"));
				name.setText(item);
			} else {
				view = getLayoutInflater().inflate(ResourceUtil.getResource("R.layout.se_view_friend_list_item"), null);
				TextView name = (TextView) view.findViewById(ResourceUtil
						.getResource("R.id.se_friend_list_item_name"));
				ImageView head = (ImageView) view.findViewById(ResourceUtil
						.getResource("R.id.se_friend_list_item_head"));
				// The avatar source depends on its form: none (SIM entries), a web URL, or a
				// contact URI from getPhoneBook.
				if (user.avatarurl == null) {
					name.setText(item);
				} else if (user.avatarurl.startsWith("http://") || user.avatarurl.startsWith("https://")) {
					// Remote avatars are loaded through BitmapManager, with the default image set
					// as placeholder.
					BitmapManager.from(FriendListActivity.this).displayImage(head, user.avatarurl,
									ResourceUtil.getResource("R.drawable.se_default_img"));
					name.setText(item);
				} else if (user.avatarurl.startsWith("content://")) {

					InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(),
							Uri.parse(user.avatarurl));
					// decodeStream gives null when the contact has no photo, and the layout's own
					// image is then left in place.
					Bitmap photo = BitmapFactory.decodeStream(input);
					if (photo != null) {
						head.setImageBitmap(photo);
					}
					name.setText(item);
				}
			}

			return view;
		}

	}
}
