package com.talvirex.mobile.socialengine;

import android.app.Activity;
import android.os.Bundle;

import com.adobe.fre.FREObject;
import com.dorsarel.zlq.AppDriver;
import com.renn.rennsdk.AccessToken;
import com.renn.rennsdk.RennClient;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.talvirex.mobile.socialengine.common.SnsError;
import com.talvirex.mobile.socialengine.connection.APIConnectionManager;
import com.talvirex.mobile.socialengine.controller.handler.QQBaseHandler;
import com.talvirex.mobile.socialengine.controller.listeners.SnsListeners;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import com.tencent.weibo.sdk.android.component.Authorize;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import server.StubServer;

/**
 * Plays the app's part for the social tests (which extend it) and examples: a fresh start with the server stand-in,
 * a host activity, sign-ins, listeners.
 */
public class SocialDriver {
	/**
	 * The same StubServer.PORT is used by every start, so tearDown must stop this server before
	 * the next test starts one.
	 */
	protected StubServer server;
	protected Activity activity;

	@Before
	public void setUp() throws Exception {
		server = start();
		activity = host();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Starts the server stand-in with the shipped data, forgets what a previous start left, and inits the SDK. */
	public static StubServer start() throws Exception {
		// These statics outlive a test in the same JVM, so each start resets them. set reaches the
		// private ones by reflection.
		StubServer server = StubServer.start(StubServer.PORT, new File("stubs/server/data"));
		set(AugSnsSDK.class, "mLocal", false);
		set(QQBaseHandler.class, "mTencent", null);
		set(RennClient.class, "sInstance", null);
		// Sign-ins left by an earlier test are cleared. A test signs in again with signInWeibo or
		// signInRenren.
		SsoHandler.signedIn = null;
		Tencent.signedIn = null;
		RennClient.signedIn = null;
		Authorize.signedIn = null;
		WXAPIFactory.installed = false;
		WXAPIFactory.answer = BaseResp.ErrCode.ERR_OK;
		return server;
	}

	public static Activity host() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AugSnsSDK.init(activity, "sns_app_config.xml");
		return activity;
	}

	/**
	 * Only static fields work here, since the target is null. getDeclaredField sees only fields
	 * declared by the type itself, not inherited ones. A renamed field throws
	 * NoSuchFieldException.
	 */
	static void set(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** The Weibo user 1001 of the shipped data signs in. */
	public static void signInWeibo() {
		// Every value is put as a string, expires_in included.
		Bundle account = new Bundle();
		account.putString("uid", "1001");
		account.putString("access_token", "weibo-token-1001");
		account.putString("expires_in", "3600");
		SsoHandler.signedIn = account;
	}

	/** The Renren user 2001 of the shipped data signs in. */
	public static void signInRenren() {
		RennClient.signedIn = new AccessToken();
		RennClient.signedIn.accessToken = "renren-token";
		RennClient.signedIn.expiresIn = 3600;
		RennClient.signedInUid = 2001L;
	}

	/** ActionScript's arguments for the AIR function. */
	public static FREObject[] args(String... values) {
		// Every value becomes a string FREObject. A boolean argument cannot be passed this way.
		FREObject[] args = new FREObject[values.length];
		for (int i = 0; i < values.length; i++) {
			args[i] = FREObject.newObject(values[i]);
		}
		return args;
	}

	/** Logs in through the SDK as the app does (the bridge activity, the platform's handler) and waits for the answer. */
	public static Listener login(Activity activity, String platform, boolean bind) throws Exception {
		Listener listener = new Listener();
		AugSnsSDK.doSnsOauthVerify(activity, platform, bind, listener);
		// The SDK call only starts the bridge activity. The login runs once that started activity
		// is launched here.
		AppDriver.launch(AppDriver.nextStarted());
		return listener.await();
	}

	/** Calls a static method of a bridge by name, as Unity does (private ones too). */
	public static Object call(Class<?> type, String name, Object... args) throws Exception {
		// The first declared method with this name and argument count wins, so overloads with
		// equal counts are not told apart. invoke unboxes a Boolean for a boolean parameter. A
		// null for a primitive parameter, or an instance method, makes the call throw.
		for (Method method : type.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
				method.setAccessible(true);
				return method.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Keeps the answer of the SDK: the result, or the error. */
	public static class Listener implements SnsListeners.SnsListener {
		/**
		 * These are volatile because await polls them while the SDK may answer on another thread.
		 */
		public volatile Object result;
		public volatile SnsError error;
		public volatile boolean done;

		/**
		 * done is never reset, so a second await on the same listener returns at once.
		 */
		public Listener await() throws InterruptedException {
			AppDriver.waitFor(() -> done);
			return this;
		}

		@Override
		public void onStart() {
		}

		@Override
		public void onProgress() {
		}

		@Override
		public void onFinish(Object data) {
			result = data;
			done = true;
		}

		/**
		 * onError does not end await. Only onFinish and onErrorDetail set done.
		 */
		@Override
		public void onError(Object data) {
		}

		@Override
		public void onErrorDetail(SnsError snsError) {
			error = snsError;
			done = true;
		}

		/** The same answers for a call to the server: OK gives the result, anything else the error. */
		public APIConnectionManager.ConnectionHandler handler() {
			return new APIConnectionManager.ConnectionHandler() {
				public void onStart() {
				}

				public void onFinish(APIConnectionManager.ConnectionResult result, Object object) {
					if (result == APIConnectionManager.ConnectionResult.OK) {
						Listener.this.onFinish(object);
					} else {
						// Any result other than OK passes the server's object to
						// SnsError.onErrorCallback with this listener.
						SnsError.onErrorCallback(Listener.this, object);
					}
				}
			};
		}
	}
}
