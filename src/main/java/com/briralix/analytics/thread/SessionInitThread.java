/*
 * Starts or extends a session under the shared mutex. If more time than the timeout has passed
 * since terminate_time, it turns the old session's activities, duration and end time into a
 * terminate record. It then creates a new session id and launch record, rewrites the client and
 * current-session files, and starts a LogFlushThread to send both records. Otherwise it only logs
 * that the session continues. Either way start_time is reset to now for the next page-end
 * measurement.
 */
package com.briralix.analytics.thread;

import android.content.Context;

import com.briralix.analytics.util.DeviceUtil;
import com.briralix.analytics.util.FileUtil;
import com.briralix.analytics.util.Logger;
import com.briralix.analytics.util.SharedPreferencesUtil;
import com.briralix.analytics.util.StringUtil;

import java.util.Date;

import org.json.JSONObject;

public class SessionInitThread implements Runnable {
	private Context ctx;

	private Object mutex;

	private long sessionTimeoutSeconds;
	
	public SessionInitThread(Context ctx, Object mutex, long timeout) {
		this.ctx = ctx;
		this.mutex = mutex;
		this.sessionTimeoutSeconds = timeout;
	}

	@Override
	public void run() {
		// Holds the mutex shared with the page-end and flush threads, so a page end cannot write
		// the old session's activities back after they were taken for its terminate.
		synchronized (mutex) {
			SharedPreferencesUtil spu = SharedPreferencesUtil.getInstance(ctx);
			try {
				long curTime = new Date().getTime();
				String oldSessionId = spu.getString("sid");
			
				// E.g. with a 30 s timeout, terminate_time 40000 ms ago gives 40000 > 30000 and
				// starts a new session; 20000 ms ago would extend the current one.
				long timeInterval = curTime - spu.getLong("terminate_time");
				long sessionTimeoutMilliseconds = sessionTimeoutSeconds * 1000;
			
				if (timeInterval > sessionTimeoutMilliseconds) {
					JSONObject terminate = null;				
					// With no stored sid there is no earlier session, so terminate stays null and
					// only the launch is sent.
					if (!"".equals(oldSessionId)) {
						String value = spu.getStringAndRemove("activities");
						long duration = spu.getLongAndRemove("duration");	
						terminate = new JSONObject();
						terminate.put("sid", oldSessionId);
						terminate.put("activities", value);
						terminate.put("duration", duration);
					
		                long terminateTime = spu.getLong("terminate_time");
					
						terminate.put("time", terminateTime);					
					}
				
					String sessionId = StringUtil.uuid();
					spu.putString("sid", sessionId);

					JSONObject launch = new JSONObject();
					launch.put("sid", sessionId);
					launch.put("time", curTime);

					String newUser = spu.getString("new_user");
					// new_user is set only on the first launch; later launches find the stored
					// value and leave the key out.
					if ("".equals(newUser)) {
						launch.put("new_user", 1);
						spu.putString("new_user", "1");
					} 
				
					// save client info
					JSONObject cjo = DeviceUtil.getClientInfo(ctx);
					FileUtil.writeLine(ctx, "client.agent_state.com.briralix.analytics", cjo.toString(), false);
				
					// save the current session's info keyed by its id
					JSONObject sessionJo = DeviceUtil.getSessionInfo(ctx);
					JSONObject current = new JSONObject();
					current.put(sessionId, sessionJo);
					FileUtil.writeLine(ctx, "current.session.agent_state.com.briralix.analytics", current.toString(), false);
				
					new Thread(new LogFlushThread(ctx, mutex, launch, terminate)).start();

					Logger.i("start new session: " + sessionId);
				} else {
					Logger.i("extend current session: " + oldSessionId);
				}
				spu.putLong("start_time", curTime);
			} catch (Exception e) {
				Logger.w("error", e);
			}
		}
	}

}
