/*
 * Shows an invitation addressed to one friend and sends it through
 * APIConnectionManager.publishInvitation. onCreate reads the snsinfo, platform and user extras put
 * by FriendListActivity, and initView builds the title and text from them. The send button posts
 * the invitation with the account's open id, and publicFinish passes the result to the static
 * mSnsSsoListener before the activity closes.
 */
package com.talvirex.mobile.socialengine.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talvirex.mobile.socialengine.common.SnsError;
import com.talvirex.mobile.socialengine.common.utils.ResourceUtil;
import com.talvirex.mobile.socialengine.common.utils.ScreenUtil;
import com.talvirex.mobile.socialengine.connection.APIConnectionManager;
import com.talvirex.mobile.socialengine.connection.APIConnectionManager.ConnectionHandler;
import com.talvirex.mobile.socialengine.connection.APIConnectionManager.ConnectionResult;
import com.talvirex.mobile.socialengine.controller.listeners.SnsListeners.SnsSsoListener;
import com.talvirex.mobile.socialengine.model.SnsAccount;
import com.talvirex.mobile.socialengine.model.SnsInfo;
import com.talvirex.mobile.socialengine.model.UserInfo;

public class InviteFriendsActivity extends Activity implements OnClickListener {
	private TextView mInviteTitleTv;
	private UserInfo user;
	private SnsInfo mSnsInfo;
	private TextView mInviteContentTv;
	private ImageButton mInviteBack;
	private Button mSend;
	private String mPlatform;
	/**
	 * Static, so the listener is shared by every instance and set from outside; when null no
	 * callback is made.
	 */
	public static SnsSsoListener    mSnsSsoListener;
    private Bundle mBundle = null ;
	/**
	 * Title text put before and after the friend's nickname.
	 */
	private static final String INVITE_TITLE_HEAD = "向好友 "; 
	private static final String INVITE_TITLE_FOOT = " 发送邀请";

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if(ScreenUtil.getSreenSize(this)>6){
			setContentView(ResourceUtil.getResource("R.layout.se_activity_invite_friends_pad"));
		} else {
			setContentView(ResourceUtil.getResource("R.layout.se_activity_invite_friends"));
		}
		// The extras must hold snsinfo, snsplatform and the user, because initView dereferences
		// mSnsInfo and user.
		mBundle = getIntent().getExtras();
		mSnsInfo = (SnsInfo)mBundle.get("snsinfo");
		mPlatform = (String)mBundle.get("snsplatform");
		user = (UserInfo)mBundle.get(FriendListActivity.EXTRA_USERINFO);
		initView();
	}
	
	private void initView () {
		mInviteBack = (ImageButton)findViewById(ResourceUtil.getResource("R.id.se_invite_back_btn"));
		mSend = (Button) findViewById(ResourceUtil.getResource("R.id.se_send_invite_btn"));
		mInviteTitleTv = (TextView)findViewById(ResourceUtil.getResource("R.id.se_invite_title_tv")) ;
		mInviteContentTv = (TextView) findViewById(ResourceUtil.getResource("R.id.se_invite_content_tv"));
		mInviteBack.setOnClickListener(this);
		mSend.setOnClickListener(this);
		// The invitation body shows the content and the link separated by one space.
		mInviteContentTv.setText(mSnsInfo.mContent + " " + mSnsInfo.mLink);
		mInviteTitleTv.setText(INVITE_TITLE_HEAD + user.nickName + INVITE_TITLE_FOOT);
	}
	
	@Override
	public void onClick (View clickedView) {
		if(clickedView.getId()==ResourceUtil.getResource("R.id.se_invite_back_btn")) {
			finish();
		} else if(clickedView.getId() == ResourceUtil.getResource("R.id.se_send_invite_btn")) {
			// The sender is the open id of the account saved for this platform; the receiver is
			// the picked friend's id.
			String openid = SnsAccount.getAccount(mPlatform).getOpenId();
			APIConnectionManager.publishInvitation(mPlatform, openid, 
					user.id, 
					mSnsInfo.mContent, 
					mSnsInfo.mLink, 
					mSnsInfo.mImage, 
					new ConnectionHandler() {

						@Override
						public void onFinish (ConnectionResult result, Object response) {
							// The result is reported first, and the activity is closed whatever
							// the outcome.
							publicFinish(result,response);
							finish();
						}

						@Override
						public void onStart () {
							
						}
					});
		}
	}
	
	/**
	 * On OK the listener receives the raw response; any other result goes to
	 * SnsError.onErrorCallback with the response.
	 */
	private void publicFinish(ConnectionResult result, Object response) {
		if(result == ConnectionResult.OK) {
			if(mSnsSsoListener != null) {
				mSnsSsoListener.onFinish(response);
			}
			finish();
		} else {
			if(mSnsSsoListener != null) {
				SnsError.onErrorCallback(mSnsSsoListener, response);
			}
		}
	}
}
