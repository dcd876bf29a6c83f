/*
 * Shows an editable share screen for one social platform, seeded from an SnsInfo extra and a
 * platform-type extra, and publishes the edited text with an optional image. The text is capped by
 * a 140-count watcher. The user can attach a photo from the camera or gallery, remove it, or
 * append @mentions chosen in FriendListActivity, with each result coming back through
 * onActivityResult. mFilePath is the shared image state: it starts from SnsInfo, is cleared for
 * some platforms, is replaced by picker results or cleared by the cancel button, and is read by
 * initImage for the preview and by share for publishing. share either calls the Weibo SDK directly
 * or goes through APIConnectionManager; both paths stop the waiting dialog, report to the static
 * mSnsSsoListener and finish the activity.
 */
package com.talvirex.mobile.socialengine.view;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvirex.mobile.socialengine.AugSnsSDK;
import com.talvirex.mobile.socialengine.cache.BitmapManager;
import com.talvirex.mobile.socialengine.cache.BitmapManager.OnImageLoadCompleteListener;
import com.talvirex.mobile.socialengine.common.SnsError;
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
import com.talvirex.mobile.socialengine.controller.listeners.SnsListeners;
import com.talvirex.mobile.socialengine.model.AccountInfo;
import com.talvirex.mobile.socialengine.model.SnsAccount;
import com.talvirex.mobile.socialengine.model.SnsInfo;
import com.talvirex.mobile.socialengine.model.UserInfo;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SnsShareActivity extends Activity{

	/**
	 * Request code for the camera intent; with CHOOSE_PHOTO and ADD_FRIEND it selects the branch
	 * taken in onActivityResult.
	 */
	private static final int TAKE_PHOTO = 0;

	private static final int CHOOSE_PHOTO = 1;

	public final static String KEY_TOKEN = "KEY_TOKEN";

	/**
	 * Intent extra holding the Parcelable SnsInfo; its mImage seeds mFilePath and its mContent
	 * seeds the edit box.
	 */
	public final static String KEY_SNS_INFO = "KEY_SNS_INFO";
	
	/**
	 * Intent extra holding the platform type string; onCreate calls equals on it right away, so
	 * the extra must be present.
	 */
	public final static String KEY_TYPE = "KEY_TYPE";

	private static final int ADD_FRIEND = 8;

	public final static int SYSTEM_GALLARY = 4;

	private SnsInfo mSNSInfo;
	// 分享的文件路径，可能是网络图片的路径，也可能是本地图片路径
	private String mFilePath = null;
	
	private LinearLayout mContentView;
	
	private ImageView mBtnBack;
	
	private TextView mTextShare;
	
	private TextView mVersionTextView;
	
	private EditText mEditText;
	
	private TextView mTextConuter;
	/**
	 * add image button
	 */
	private ImageView mAddImageBtn;
	private ImageView mShareImage;
	/**
	 * cancel add image button
	 */
	private ImageView mImageCancel;
	/**
	 * @发朋友
	 */
	private Button mBtnAddFriend;
	/**
	 * 区分不同平台，以展示不同的View以及内容
	 */
	private String mType;

	/**
	 * Static, so it is set before the activity starts and shared by every instance; when it is
	 * null, results are dropped and the activity still finishes.
	 */
	public static SnsListeners.SnsSsoListener mSnsSsoListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView further down, or the title-bar request is rejected.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Screen sizes above 6.0 get the pad layout; both layouts must provide the same view ids
        // that initViews looks up.
        if (ScreenUtil.getSreenSize(this) > 6.0){
        	mContentView = (LinearLayout) LinearLayout.inflate(this, ResourceUtil.getResource("R.layout.se_activity_common_share_pad"), null);
        }else{
        	mContentView = (LinearLayout) LinearLayout.inflate(this, ResourceUtil.getResource("R.layout.se_activity_common_share"), null);
        }
        
		mSNSInfo = getIntent().getParcelableExtra(KEY_SNS_INFO);
		mType = getIntent().getStringExtra(KEY_TYPE);
		mFilePath = mSNSInfo.mImage;
		// These five platform types start with no image, so the first preview and a direct share
		// are text only; the user can still attach one later through the picker.
		if (mType.equals("qzone") || mType.equals("renren")
				|| mType.equals("douban") || mType.equals("email")
				|| mType.equals("short_message")) {
			mFilePath = "";
		}
		initViews();
		// With the "directly" extra, sharing starts right after initViews has filled the edit box
		// with mContent, so that order matters: share reads the text from the edit box.
		if (getIntent().getBooleanExtra("directly", false)) {
			share();
		}
		setContentView(mContentView);
	}

	private void initViews(){
		mAddImageBtn = ((ImageView) mContentView.findViewById(ResourceUtil
				.getResource("R.id.se_btn_add_image")));
		mEditText = (EditText) mContentView.findViewById(ResourceUtil
				.getResource("R.id.se_text_input"));
		mTextConuter = (TextView) mContentView.findViewById(ResourceUtil
				.getResource("R.id.se_text_count"));		
		mShareImage = (ImageView) mContentView.findViewById(ResourceUtil
				.getResource("R.id.se_share_image"));
		mImageCancel = ((ImageView) mContentView.findViewById(ResourceUtil
				.getResource("R.id.se_share_image_cancel")));
		mBtnAddFriend = ((Button) mContentView.findViewById(ResourceUtil
				.getResource("R.id.se_add_friend")));
        mBtnBack=(ImageView) mContentView.findViewById(ResourceUtil
                .getResource("R.id.se_btn_back"));
        mTextShare=(TextView) mContentView.findViewById(ResourceUtil
                .getResource("R.id.se_text_share"));
		
        mBtnBack.setOnClickListener(mOnClickListener);
        mTextShare.setOnClickListener(mOnClickListener);
        
        // 显示版本号
        RelativeLayout view = (RelativeLayout) mContentView.getChildAt(1);
        mVersionTextView = new TextView(this);
        mVersionTextView.setTextSize(16);
        mVersionTextView.setTextColor(Color.LTGRAY);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, ResourceUtil.getResource("R.id.se_add_friend"));
        params.addRule(RelativeLayout.ALIGN_LEFT, ResourceUtil.getResource("R.id.se_add_friend"));
        params.leftMargin = 10;
		// If the package info lookup fails, the label is never added and the screen shows no
		// version.
		try {
			mVersionTextView.setText("V" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
			view.addView(mVersionTextView, params);
		} catch (PackageManager.NameNotFoundException e) {

		}

		if (mType.equals("qzone")) {
			// INVISIBLE rather than GONE keeps the button's space, so the version label anchored
			// to it stays in place.
			mBtnAddFriend.setVisibility(View.INVISIBLE);
		}
		mEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String str = s.toString();

				// StrUtils.countCharacter gives the count that is checked against 140, while the
				// truncation below cuts by raw char index. With a count of 100, the counter reads
				// 还可输入40字 (40 characters left).
				int num = StrUtils.countCharacter(str);
				if(num>140) {
					// Calling setText re-enters this watcher with the shorter text. setText also
					// resets the cursor, so the next line moves it back to the end.
					mEditText.setText(s.subSequence(0, 140));
					mEditText.setSelection(mEditText.getText().length());
					mTextConuter.setText("已达最大长度");
				}else {
					mTextConuter.setText("还可输入" + (140 - num) + "字");
				}

			}
		});
		// Set after the watcher is attached, so the counter is already right for the preset
		// content.
		mEditText.setText(mSNSInfo.mContent);
		mEditText.setSelection(mEditText.getText().length());
		// The menu is registered for the button, and the click handler opens it, so a plain tap
		// shows it without a long press.
		registerForContextMenu(mAddImageBtn);
		mAddImageBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openContextMenu(v);
			}
		});
		mImageCancel.setOnClickListener(mOnClickListener);
		mBtnAddFriend.setOnClickListener(mOnClickListener);
		initImage();
	}

	private void share() {
		List<AccountInfo> accounts = new ArrayList<>();
		// Without a stored account for the type, share returns before the waiting dialog starts,
		// so no dialog is left on screen and nothing is reported to the listener.
		SnsAccount account = SnsAccount.getAccount(mType);
		if (null == account) {
			return;
		}
		String id = account.getUserInfo().id;
		AccountInfo ac = new AccountInfo(
				mType, id);
		accounts.add(ac);
		// The text is captured once into a final local so the async callbacks below send what was
		// typed when share was called.
		final String shareData = mEditText.getText().toString();		
		WaitingDialogUtil.startWaitingDialog(SnsShareActivity.this);

		if(isWeiboLocalToShare()) {
			final StatusesAPI statusAPI = new StatusesAPI(SinaWeiboSsoHandler.getWeiboAccessToken());
			final RequestListener listener = new RequestListener() {

				@Override
				public void onComplete(String respone) {
					WaitingDialogUtil.stopWaitingDialog(SnsShareActivity.this);

					// Wraps the raw SDK response as {"data": response, "code": "200", "message":
					// "Success"} before passing it to the listener.
					JSONObject refineRespone = new JSONObject();
					try {
						refineRespone.put("data", new JSONObject(respone));
						refineRespone.put("code", "200");
						refineRespone.put("message", "Success");
					} catch (JSONException e) {
						Logger.debug("SnsShareActivity", e.toString());
					}

					if (mSnsSsoListener != null)
						mSnsSsoListener.onFinish(refineRespone.toString());
					SnsShareActivity.this.finish();
				}

				@Override
				public void onWeiboException(WeiboException error) {
					WaitingDialogUtil.stopWaitingDialog(SnsShareActivity.this);

					JSONObject refineRespone = new JSONObject();
					try {
						// If the error text is not JSON, the exception is only logged; "code" is
						// never added, and the error callback receives "{}".
						refineRespone.put("message", new JSONObject(error.toString()));
						refineRespone.put("code", "450");
					} catch (JSONException e) {
						Logger.debug("SnsShareActivity", e.toString());
					}

					if (mSnsSsoListener != null) {
						SnsError.onErrorCallback(mSnsSsoListener, refineRespone.toString());
					}
					SnsShareActivity.this.finish();

				}
			};

			if (!StrUtils.isEmpty(mFilePath)) {
				// A remote image is first loaded through BitmapManager into a throwaway ImageView,
				// and the upload runs only in the load-complete callback. A local path is decoded
				// on the spot.
				if (mFilePath.startsWith("http://") || mFilePath.startsWith("https://")) {
					BitmapManager.from(AugSnsSDK.getAppContext() , Environment.getExternalStorageDirectory() + File.separator + "ShareLib" + File.separator)
							.displayImage(new ImageView(this), mFilePath, 0, new OnImageLoadCompleteListener() {
								@Override
								public void OnImageLoadComplete(ImageView imageView, Bitmap bitmap) {
									statusAPI.upload(shareData, bitmap, "", "", listener);
								}
							});
				}else {
					Bitmap bitmap = BitmapFactory.decodeFile(mFilePath);
					statusAPI.upload(shareData, bitmap, "", "", listener);
				}
			}else{
				// With no image, only the text status is sent.
				statusAPI.update(shareData, "", "", listener);
			}
		}else {
			if (!StrUtils.isEmpty(mFilePath)) {
				if (mFilePath.startsWith("http://") || mFilePath.startsWith("https://")) {
					// A remote URL goes in the argument after the local-path one; the local branch
					// below fills the local-path argument and leaves the URL argument null.
					APIConnectionManager.publishContentWithImage(accounts, shareData, null, mFilePath, null,
							new ConnectionHandler() {
								@Override
								public void onStart() {}
								@Override
								public void onFinish(ConnectionResult connectionResult, Object responseObj) {
									publicFinish(connectionResult, responseObj);
								}
							});
				}else{
					APIConnectionManager.publishContentWithImage(accounts, shareData, mFilePath, null, null,
							new ConnectionHandler() {
								@Override
								public void onStart() {}
								@Override
								public void onFinish(ConnectionResult connectionResult, Object responseObj) {
									publicFinish(connectionResult, responseObj);
								}
							});
				}
			}else{
				APIConnectionManager.publishContent(accounts, shareData, null, new ConnectionHandler() {
					@Override
					public void onStart() {}
					@Override
					public void onFinish(ConnectionResult connectionResult, Object responseObj) {
						publicFinish(connectionResult, responseObj);
					}
				});
			}
		}
	}

	private boolean isWeiboLocalToShare() {
		// True only when the type is "weibo" and the SDK's local switch is on; every other case
		// goes through APIConnectionManager.
		return "weibo".equals(mType) && AugSnsSDK.getLocalSwitch();
	}

	private void publicFinish(ConnectionResult connectionResult, Object response){
		// Shared completion for all three APIConnectionManager calls: stop the dialog, send OK
		// responses to onFinish and others to the error callback, then close.
		WaitingDialogUtil.stopWaitingDialog(SnsShareActivity.this);

		if (connectionResult == ConnectionResult.OK) {
			if (mSnsSsoListener != null)
				mSnsSsoListener.onFinish(response);
		} else {
			if (mSnsSsoListener != null)
				SnsError.onErrorCallback(mSnsSsoListener, response);
		}
		SnsShareActivity.this.finish();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Item ids 1 (拍照, take a photo) and 2 (相册, album) are handled in onContextItemSelected. Id
		// 3 (取消, cancel) falls to the default case and just closes the menu.
		menu.add(0, 1, 0, "拍照");
		menu.add(0, 2, 0, "相册");
		menu.add(0, 3, 0, "取消");

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			// The camera writes its full image to ShareLib/temp.jpg through EXTRA_OUTPUT, and
			// onActivityResult rebuilds that same path instead of reading the returned data.
			File file = createTempFile();
			Uri fileUri = Uri.fromFile(file);
			Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
			openCameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
			openCameraIntent.putExtra("return-data", true);
			startActivityForResult(openCameraIntent, TAKE_PHOTO);
			break;
		case 2:
			Intent openAlbumIntent = new Intent(Intent.ACTION_GET_CONTENT);
			openAlbumIntent.setType("image/*");
			startActivityForResult(openAlbumIntent, CHOOSE_PHOTO);
			break;
		default:
			break;
		}
		return super.onContextItemSelected(item);
	}

	private File createTempFile() {
		// Only the directory is created here. Every capture reuses the same temp.jpg, so a new
		// photo overwrites the last one.
		File path = new File(Environment.getExternalStorageDirectory() + File.separator + "ShareLib" + File.separator);
		if (!path.exists()) {
			path.mkdirs();
		}
		return new File(Environment.getExternalStorageDirectory() + File.separator + "ShareLib" + File.separator + "temp.jpg");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK skips all branches, but initImage still runs below with
		// the unchanged path.
		if (resultCode == RESULT_OK) {
			if (requestCode == TAKE_PHOTO) {
				File out = new File(Environment.getExternalStorageDirectory() + File.separator + "ShareLib" + File.separator + "temp.jpg");
				mFilePath = out.getAbsolutePath();

			} else if (requestCode == CHOOSE_PHOTO) {
				Uri originalUri = data.getData();
				// Takes the gallery Uri, reads column index 1 of the first row as the file path,
				// and closes the cursor. With no rows, mFilePath becomes null and the preview is
				// dropped.
				Cursor cursor = MediaStore.Images.Media.query(getContentResolver(),
						originalUri, null);
				String imagePath = null;
				if (cursor.moveToFirst()) {
					imagePath = cursor.getString(1);
				}
				cursor.close();
				mFilePath = imagePath;
			} else if (requestCode == ADD_FRIEND) {
				UserInfo userInfo = (UserInfo) data.getSerializableExtra(FriendListActivity.EXTRA_USERINFO);
				// The room check uses raw lengths plus 2 for " @". For example, text of 120 and a
				// nickname of 10 give 132, which is under 140, so the mention is appended;
				// otherwise nothing is inserted.
				if (userInfo.nickName.length() + mEditText.getText().toString().length() + 2 < 140
						&& !mType.equals("renren")) {

					mEditText.setText(mEditText.getText().toString() + " @" + userInfo.nickName);
					mEditText.setSelection(mEditText.getText().length());
				} else if (userInfo.nickName.length() + userInfo.id.length()
						+ mEditText.getText().toString().length() + 4 < 140
						&& mType.equals("renren")) {
					mEditText.setText(mEditText.getText().toString() + " @"
							+ userInfo.nickName + "(" + userInfo.id + ") ");
					mEditText.setSelection(mEditText.getText().length());
				}
			}
		}
		// Refreshes the preview after every result, including cancelled ones.
		initImage();
	}

	private void initImage() {

		if (!StrUtils.isEmpty(mFilePath)) {
			// A case-insensitive "http" substring test, looser than the prefix test in share.
			// Remote images load asynchronously, and the cancel button appears only once the load
			// completes.
			if (mFilePath.toLowerCase(Locale.ENGLISH).contains("http")) {
				BitmapManager.from(AugSnsSDK.getAppContext() , Environment.getExternalStorageDirectory() + File.separator + "ShareLib" + File.separator)
						.displayImage(mShareImage, mFilePath, 0, new OnImageLoadCompleteListener() {
							@Override
							public void OnImageLoadComplete(ImageView imageView, Bitmap bitmap) {
								mImageCancel.setVisibility(View.VISIBLE);
							}
						});
			} else {
				Bitmap bmp = BitmapFactory.decodeFile(mFilePath);
				// A local file that fails to decode leaves the preview and cancel button as they
				// were.
				if (bmp != null) {
					mShareImage.setImageBitmap(bmp);
					mImageCancel.setVisibility(View.VISIBLE);
				}
			}
		}else {
			// Only the cancel button is hidden here; clearing the preview image is left to the
			// cancel click handler.
			mImageCancel.setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * One listener serves four views. It compares ids resolved at runtime through ResourceUtil,
	 * which is why it uses an if-chain instead of a switch.
	 */
	private OnClickListener mOnClickListener=new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v.getId()==ResourceUtil.getResource("R.id.se_btn_back")){
				finish();
				setResult(RESULT_CANCELED);
			}else if(v.getId()==ResourceUtil.getResource("R.id.se_text_share")){
				share();
			}else if(v.getId()==ResourceUtil.getResource("R.id.se_share_image_cancel")){
				// Clearing the path makes a later share send text only and makes initImage hide
				// the cancel button.
				if (!StrUtils.isEmpty(mFilePath)) {
					mFilePath = null;
				}
				mShareImage.setImageBitmap(null);
				mImageCancel.setVisibility(View.INVISIBLE);
			}else if(v.getId()==ResourceUtil.getResource("R.id.se_add_friend")){
				Intent intent = new Intent(SnsShareActivity.this,
						FriendListActivity.class);
				// The friend picker receives the platform type, and its chosen UserInfo comes back
				// under ADD_FRIEND.
				intent.putExtra(FriendListActivity.EXTRA_PLATFORM,
						mType);
				startActivityForResult(intent, ADD_FRIEND);
			}
		}
	};

	@Override
	protected void onPause() {
		InputMethodManager manager = ((InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE));

		// The keyboard is hidden through the focused view; without one there is nothing to hide.
		if (this.getCurrentFocus() != null) {
			manager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		super.onPause();
	}
}
