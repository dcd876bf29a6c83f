/*
 * Static methods that call a social-network backend. Each one packs its arguments into form pairs,
 * a query map or a multipart entity, wraps the caller's ConnectionHandler in a SimpleAsyncHandle
 * and passes both to an AugSnsClient get or post call. Where the reply carries data, the anonymous
 * handle overrides onSuccess to turn the JSON text into a UserInfo or a List<UserInfo> with Gson;
 * an empty body keeps SimpleAsyncHandle's own behaviour. connectWithToken also stores the returned
 * token and user id through SnsAccount, and getFriends chooses between the token and public friend
 * endpoints.
 */
package com.talvirex.mobile.socialengine.connection;

import android.accounts.Account;

import com.talvirex.mobile.socialengine.AugSnsSDK;
import com.talvirex.mobile.socialengine.common.utils.CompressBitmapUtil;
import com.talvirex.mobile.socialengine.common.utils.Logger;
import com.talvirex.mobile.socialengine.common.utils.StrUtils;
import com.talvirex.mobile.socialengine.model.AccountInfo;
import com.talvirex.mobile.socialengine.model.SnsAccount;
import com.talvirex.mobile.socialengine.model.UserInfo;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class APIConnectionManager {

	public final static String SUCCESS = "SUCCEED";
	public final static int SUCCESS_CODE = 200;
	public final static String CONTENT = "body";
	/**
	 * MIME type given to the image part that uploadImage attaches.
	 */
	public final static String IMAGE_TYPE = "image/jpeg";

	/**
	 * Sends one image file as a multipart part named "img" to post/uploadImg; any exception while
	 * building the entity is logged under the "http" tag and the post below still runs.
	 */
	public static void uploadImage(String fileName, final ConnectionHandler handler) {
		MultipartEntity entity = null;
		try {
			// The path returned by rotate replaces fileName, so the part below attaches that
			// returned file rather than the path the caller passed.
			fileName = CompressBitmapUtil.rotate(fileName);
			entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			entity.addPart("img", new FileBody(new File(
					fileName), IMAGE_TYPE));
		} catch (Exception e) {
			Logger.error("http", e);
		}
		// The empty body keeps SimpleAsyncHandle's default success handling, so the handler gets
		// no converted model here.
		final JSONObjectAsyncHandle handle = new SimpleAsyncHandle(handler) {

		};
		AugSnsClient.postFileWithToken("post/uploadImg", true, entity, handle);
	}
    /**
     * Posts the token to saveToken/{type}/{accountId}; "RefreshToken" is only sent when it is
     * non-null, while "expires" and "returnFriends" are always added.
     */
    public static void saveAccessToken(String type, String accountId, String token,
                                       String expires, String refreshToken, boolean returnFriends, final ConnectionHandler handler) {
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        parameters.add(new BasicNameValuePair("accessToken", token));
        if (refreshToken != null)
            parameters.add(new BasicNameValuePair("RefreshToken", refreshToken));
        parameters.add(new BasicNameValuePair("expires", expires));
		parameters.add(new BasicNameValuePair("returnFriends", String.valueOf(returnFriends)));
        final JSONObjectAsyncHandle handle = new SimpleAsyncHandle(handler) {
            @Override
            public Object onSuccess(Object object) {
                Gson gson = new Gson();
                return gson.fromJson(object.toString(), UserInfo.class);
            }
        };
		AugSnsClient.postAsyncWithToken("saveToken/" + type + "/" + accountId, false, handle, parameters);
    }

    /**
     * Same form fields as saveAccessToken but sent to connectWithToken/{type}/{accountId}; the
     * reply must be an object holding "account", "token" and "userId".
     */
    public static void connectWithToken(String type, String accountId, String token,
                                        String expires, String refreshToken, boolean returnFriends, final ConnectionHandler handler) {
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        parameters.add(new BasicNameValuePair("accessToken", token));
        if (refreshToken != null)
            parameters.add(new BasicNameValuePair("RefreshToken", refreshToken));
        parameters.add(new BasicNameValuePair("expires", expires));
		parameters.add(new BasicNameValuePair("returnFriends", String.valueOf(returnFriends)));
        final JSONObjectAsyncHandle handle = new SimpleAsyncHandle(handler) {
            @Override
            public Object onSuccess(Object object) {
                JSONObject json = (JSONObject) object;
                UserInfo user = null;
                try {
                    Gson gson = new Gson();
                    // Order matters: user is set before the two saves, so if "token" is missing
                    // the JSONException skips both saves yet the parsed user is still returned.
                    user = gson.fromJson(json.getJSONObject("account").toString(), UserInfo.class);
                    // Stores the session token under "AUG_TOKEN_KEY" and, next line, the user id
                    // under "AUG_USER_ID", both with 0L as the second argument.
                    new SnsAccount(json.getString("token"), 0L).saveAccount("AUG_TOKEN_KEY");
                    new SnsAccount(json.getString("userId"), 0L).saveAccount("AUG_USER_ID");
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Null when "account" is missing or malformed, since both exception branches only
                // print the stack trace.
                return user;
            }
        };
		AugSnsClient.postAsyncWithToken("connectWithToken/" + type + "/" + accountId, true, handle, parameters);
    }
	/**
	 * Sends an invitation to public/invite/{provider}/{accountId}; "referenceURL" and "imageURL"
	 * are left out when null.
	 */
	public static void publishInvitation(String provider, String accountId, String recipientId, String content,
										 String url, String imageURL, ConnectionHandler handler)
	{
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("recipientId", recipientId));
		parameters.add(new BasicNameValuePair("content", content));
		if (url != null)
			parameters.add(new BasicNameValuePair("referenceURL", url));
		if (imageURL != null)
			parameters.add(new BasicNameValuePair("imageURL", imageURL));

		final JSONObjectAsyncHandle handle = new SimpleAsyncHandle(handler){
		};
		AugSnsClient.postAsyncWithToken("public/invite/" + provider + "/" + accountId, true, handle, parameters);
	}

	public static void publishContent(List<AccountInfo> accounts, String content, Boolean async, ConnectionHandler handler)
	{
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		Gson gson = new Gson();
		// The whole account list becomes one JSON string, sent as the single "accounts" form
		// field.
		String json = gson.toJson(accounts);

		parameters.add(new BasicNameValuePair("accounts", json));
		parameters.add(new BasicNameValuePair("content", content));

		// A null async leaves the field out instead of sending "null".
		if (async != null)
			parameters.add(new BasicNameValuePair("async", async.toString()));

		final JSONObjectAsyncHandle handle = new SimpleAsyncHandle(handler){
		};
		AugSnsClient.postAsyncWithToken("public/publish", false, handle, parameters);
	}

	/**
	 * Multipart variant of publishContent posted to public/publish/img. When filePath is non-null
	 * the file is attached and imageURL is ignored, and with both null neither part is added.
	 */
	public static void publishContentWithImage(List<AccountInfo> accounts, String content,
											   String filePath, String imageURL, Boolean async, ConnectionHandler handler)
	{
		MultipartEntity parameters = new MultipartEntity();
		Gson gson = new Gson();
		String json = gson.toJson(accounts);
		try {
			// The "accounts" and "async" parts use StringBody's default charset, while "content"
			// and "imageURL" are set to UTF-8.
			parameters.addPart("accounts", new StringBody(json));
			parameters.addPart("content", new StringBody(content, Charset.forName("UTF-8")));
			if (async != null)
				parameters.addPart("async", new StringBody(async.toString()));
			if (filePath != null)
				parameters.addPart("file", new FileBody(new File(filePath)));
			else if (imageURL != null)
				parameters.addPart("imageURL", new StringBody(imageURL, Charset.forName("UTF-8")));

		} catch (Exception e) {
			// On failure the entity built so far is still posted below.
			e.printStackTrace();
		}

		final JSONObjectAsyncHandle handle = new SimpleAsyncHandle(handler){
		};
		AugSnsClient.postFileWithToken("public/publish/img", false, parameters, handle);
	}
	/**
	 * Loads friends for one provider account. inApp, offset and limit become query parameters only
	 * when non-null, and the reply is parsed as a JSON array of UserInfo.
	 */
	public static void get3RdPartyBilateralFriends(String provider, String accountId, Boolean inApp,
			Integer offset, Integer limit, final ConnectionHandler handler) {
		Map<String, String> params = new HashMap<String, String>();
		if (inApp != null)
			params.put("inApp", String.valueOf(inApp));
		if(offset!= null)
			params.put("offset", String.valueOf(offset));
		if (limit != null) {
			params.put("limit", String.valueOf(limit));
		}
		final JSONObjectAsyncHandle asyncHandle = new SimpleAsyncHandle(
				handler) {
			@Override
			public Object onSuccess(Object object) {
				Type listType = new TypeToken<List<UserInfo>>() {}.getType();
				Gson gson = new Gson();
				ArrayList<UserInfo> users = gson.fromJson(object.toString(),
						listType);
				return users;
			}
		};
		boolean isGet3rd = true;
		// The path here reads "bilateralFriends/true/<provider>/<accountId>".
		AugSnsClient.getAsyncWithToken(String.format("bilateralFriends/%s/%s/%s", isGet3rd,provider,accountId), true, params, asyncHandle);
	}
	/**
	 * scope is sent only when it is neither null nor empty, and offset and limit only when
	 * non-null; the reply is a JSON array of UserInfo.
	 */
	public static void getFriends(String provider, String userId, String scope, Integer offset, Integer limit,
								  final ConnectionHandler handler) {
		// Without a token, or for the "all" scope, fall back to the public endpoint
		if (StrUtils.isEmpty(AugSnsSDK.getTalviRexScToken()) || "all".equals(scope)) {
			getPublicListFriends(provider, userId, scope, offset, limit, handler);
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		if (!StrUtils.isEmpty(scope))
			params.put("scope", scope);
		if (offset != null)
			params.put("offset", String.valueOf(offset));
		if (limit != null) {
			params.put("limit", String.valueOf(limit));
		}
		final JSONObjectAsyncHandle asyncHandle = new SimpleAsyncHandle(
				handler) {
			@Override
			public Object onSuccess(Object object) {
				Type listType = new TypeToken<List<UserInfo>>() {}.getType();
				Gson gson = new Gson();
				ArrayList<UserInfo> users = gson.fromJson(object.toString(),
						listType);
				return users;
			}
		};
		// urlFormat fills the {provider} and {accountId} placeholders with provider and userId, so
		// the accountId slot holds the user id.
		AugSnsClient.getAsyncWithToken(StrUtils.urlFormat("friends/{provider}/{accountId}", provider, userId), true, params,
				asyncHandle);
	}

	/**
	 * Token-free route chosen by getFriends; it takes the same optional parameters but uses the
	 * public/friends path and passes false where the token route passes true.
	 */
	private static void getPublicListFriends(String provider, String userId, String scope, Integer offset, Integer limit,
				   final ConnectionHandler handler)
	{
		Map<String, String> params = new HashMap<String, String>();
		if (!StrUtils.isEmpty(scope))
			params.put("scope", scope);
		if (offset != null)
			params.put("offset", String.valueOf(offset));
		if (limit != null) {
			params.put("limit", String.valueOf(limit));
		}
		final JSONObjectAsyncHandle asyncHandle = new SimpleAsyncHandle(
				handler) {
			@Override
			public Object onSuccess(Object object) {
				Type listType = new TypeToken<List<UserInfo>>() {}.getType();
				Gson gson = new Gson();
				ArrayList<UserInfo> users = gson.fromJson(object.toString(),
						listType);
				return users;
			}
		};
		AugSnsClient.getAsyncWithToken(StrUtils.urlFormat("public/friends/{provider}/{accountId}", provider, userId), false,
				params, asyncHandle);
	}

	/**
	 * Sends provider and accountId as query parameters to "disconnect"; the Android Account list
	 * is added as one JSON string only when non-null.
	 */
	public static void disconnectWithSns(String provider, String accountId, List<Account> accounts, final ConnectionHandler handler){
		Map<String, String> params = new HashMap<String, String>();
		params.put("provider", provider);
		params.put("accountId", accountId);
		
		if (accounts != null) {
			Gson gson = new Gson();
			params.put("accounts", gson.toJson(accounts));
		}
		final JSONObjectAsyncHandle asyncHandle = new SimpleAsyncHandle(
				handler) {
		};
		AugSnsClient.getAsyncWithToken("disconnect", true, params, asyncHandle);
	}

	/**
	 * onlyCurrent is always sent, as "true" or "false", and the reply is parsed as a JSON array of
	 * UserInfo.
	 */
	public static void getUserAccounts(boolean onlyCurrent, final ConnectionHandler handler) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("onlyCurrent", String.valueOf(onlyCurrent));
		final JSONObjectAsyncHandle asyncHandle = new SimpleAsyncHandle(
				handler) {

			@Override
			public Object onSuccess(Object object) {
				Type listType = new TypeToken<List<UserInfo>>() {
				}.getType();
				Gson gson = new Gson();
				ArrayList<UserInfo> users = gson.fromJson(object.toString(), listType);
				return users;
			}
		};
		AugSnsClient.getAsyncWithToken("accounts", true, params, asyncHandle);
	}

	/**
	 * Outcome categories carried by ConnectionHandler.onFinish.
	 */
	public enum ConnectionResult {
		OK, ERROR, NoNetwork, DBERROR
	}

	/**
	 * Callback passed in by callers of every request method above; each method wraps it in a
	 * SimpleAsyncHandle.
	 */
	public interface ConnectionHandler {
		void onStart();

		void onFinish(ConnectionResult result, Object object);
	}
}
