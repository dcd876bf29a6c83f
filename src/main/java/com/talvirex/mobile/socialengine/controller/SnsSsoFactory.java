/*
 * Maps a platform key to a newly created SnsSsoHandler. Each call builds a fresh handler, so no
 * state carries over between calls, and an unrecognized key yields null.
 */
package com.talvirex.mobile.socialengine.controller;

import com.talvirex.mobile.socialengine.controller.handler.DoubanHandler;
import com.talvirex.mobile.socialengine.controller.handler.FacebookSsoHandler;
import com.talvirex.mobile.socialengine.controller.handler.QqHandler;
import com.talvirex.mobile.socialengine.controller.handler.QweiboHandler;
import com.talvirex.mobile.socialengine.controller.handler.QzoneHandler;
import com.talvirex.mobile.socialengine.controller.handler.RenrenSsoHandler;
import com.talvirex.mobile.socialengine.controller.handler.SinaWeiboSsoHandler;
import com.talvirex.mobile.socialengine.controller.handler.SnsSsoHandler;
import com.talvirex.mobile.socialengine.controller.handler.WechatFriendCircleHandler;
import com.talvirex.mobile.socialengine.controller.handler.WechatFriendHandler;

public class SnsSsoFactory {
	
	
		/**
		 * Keys are compared case-sensitively with equals, so "Weibo" returns null, and a null
		 * snsKey throws NullPointerException. Callers must handle the null result before calling
		 * authorize or share.
		 */
		public static SnsSsoHandler getSNSSsoHandler(String snsKey) {
			SnsSsoHandler handler = null;
			if (snsKey.equals("facebook")) {
				handler = new FacebookSsoHandler();
			} else if (snsKey.equals("weibo")) {
				handler = new SinaWeiboSsoHandler();
			} else if (snsKey.equals("tqq")) {
				handler = new QweiboHandler();
			} else if (snsKey.equals("qzone")) {
				handler = new QzoneHandler();
			} else if (snsKey.equals("qq")) {
				// "qq" gives QqHandler, whose share sends content through the Tencent SDK instead
				// of only returning stored user info.
				handler = new QqHandler();
			} else if (snsKey.equals("wechat_friend")) {
				handler = new WechatFriendHandler();
			} else if (snsKey.equals("wechat_friend_circle")) {
				handler = new WechatFriendCircleHandler();
			}  else if (snsKey.equals("douban")) {
				handler = new DoubanHandler();
			} else if (snsKey.equals("renren")) {
				handler = new RenrenSsoHandler();
			}
			return handler;
		}
	
	

}
