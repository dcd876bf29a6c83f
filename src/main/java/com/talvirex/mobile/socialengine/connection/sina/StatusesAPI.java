/*
 * Posts Weibo statuses, either as form fields or as a multipart upload with a picture, and fetches
 * the friends list of the token's user; each result reaches the RequestListener through the base
 * class adapter.
 */
package com.talvirex.mobile.socialengine.connection.sina;

import android.graphics.Bitmap;

import com.talvirex.mobile.socialengine.connection.HttpClientManager;
import com.talvirex.mobile.socialengine.connection.Param;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;

/**
 * 微博接口：发微博（文字、图片）和关注列表
 */
public class StatusesAPI extends AbsOpenAPI {

	public StatusesAPI(Oauth2AccessToken accessToken) {
		super(accessToken);
	}

	public void update(String status, String lat, String lon, RequestListener listener) {
		// lat and long are sent as form parameters with whatever values are given.
		HttpClientManager.postAsync(url("statuses/update.json"), handle(listener),
				new Param("access_token", mAccessToken.getToken()), new Param("status", status),
				new Param("lat", lat), new Param("long", lon));
	}

	public void upload(String status, Bitmap pic, String lat, String lon, RequestListener listener) {
		Charset utf8 = Charset.forName("UTF-8");
		// Every text part is UTF-8, so Chinese status text arrives intact.
		MultipartEntity entity = new MultipartEntity();
		try {
			entity.addPart("access_token", new StringBody(mAccessToken.getToken(), utf8));
			entity.addPart("status", new StringBody(status, utf8));
			entity.addPart("lat", new StringBody(lat, utf8));
			entity.addPart("long", new StringBody(lon, utf8));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The picture is encoded in memory as lossless PNG and sent as pic.png.
			pic.compress(Bitmap.CompressFormat.PNG, 100, out);
			entity.addPart("pic", new ByteArrayBody(out.toByteArray(), "pic.png"));
		} catch (Exception e) {
			// If building a part fails, the listener gets the exception and no request is sent.
			handle(listener).onException(e);
			return;
		}
		HttpClientManager.postAsync(url("statuses/upload.json"), null, entity, handle(listener));
	}

	public void getFriends(RequestListener listener) {
		// The uid and token go into the GET query string by plain concatenation.
		HttpClientManager.getAsync(url("friendships/friends.json?uid=" + mAccessToken.getUid() + "&access_token="
				+ mAccessToken.getToken()), handle(listener));
	}
}
