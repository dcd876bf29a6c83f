/*
 * Records the end of a page visit in shared preferences. Under the shared mutex it appends
 * [pageName, elapsed ms since start_time] to the stored activities array and adds the elapsed time
 * to duration. It also stamps terminate_time with now, which the session-start check later
 * compares against its timeout.
 */
package com.briralix.analytics.thread;

import android.content.Context;

import com.briralix.analytics.util.Logger;
import com.briralix.analytics.util.SharedPreferencesUtil;

import java.util.Date;

import org.json.JSONArray;

public class SessionEndThread implements Runnable {
	private String pageName;
	private Context ctx;
	private Object mutex;

	public SessionEndThread(Context ctx, Object mutex, String pageName) {		
		this.ctx = ctx;
		this.mutex = mutex;
		this.pageName = pageName;
	}

	@Override
	public void run() {
		synchronized (mutex) {
			SharedPreferencesUtil spu = SharedPreferencesUtil.getInstance(ctx);			
			try {
				String value = spu.getString("activities");
				JSONArray activities = null;
				// An empty stored value starts a new array instead of being parsed.
				if (!"".equals(value)) {
					activities = new JSONArray(value);
				} else {
					activities = new JSONArray();
				}
				long startTime = spu.getLong("start_time");
				long curTime = new Date().getTime();
				// E.g. start_time 10000 and now 25000 give delta 15000, stored as [page, 15000]
				// and added to duration.
				long delta = curTime - startTime;

				JSONArray ja = new JSONArray();
				ja.put(pageName);
				ja.put(delta);

				activities.put(ja);
				spu.putLong("duration", spu.getLong("duration") + delta);
				spu.putLong("terminate_time", curTime);
				spu.putString("activities", activities.toString());
			} catch (Exception e) {
				Logger.w("error when save data into cache.", e);
			}
		}
	}
}
