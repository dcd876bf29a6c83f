/*
 * Uploads everything cached on disk in one POST and clears that cache when the upload succeeds.
 * Under the mutex shared with the writer and session threads, run reads each JSON line of the main
 * cache file and groups values by key (event, error, launch, terminate and the game event keys)
 * into arrays. It then adds the launch and terminate passed in, and wraps the body with merged
 * session info and stored client info. On failure it appends the passed-in records and the current
 * session info back to cache files for a later flush.
 */
package com.briralix.analytics.thread;

import android.content.Context;

import com.briralix.analytics.util.Constants;
import com.briralix.analytics.util.FileUtil;
import com.briralix.analytics.util.Logger;
import com.briralix.analytics.util.RequestUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogFlushThread implements Runnable {

	private Object mutex;
	private Context ctx;
	private JSONObject launch, terminate;
	
	/**
	 * Extra keys an entry may carry besides event, error, launch and terminate; each one present
	 * becomes its own top-level array in the body.
	 */
	private static Set<String> gameEvents = new HashSet<String>();

	static {
		gameEvents.add("level_up");
		gameEvents.add("charge_request");
		gameEvents.add("charge_success");
		gameEvents.add("vc_reward");
		gameEvents.add("purchase");
		gameEvents.add("item_use");
		gameEvents.add("mission_start");
		gameEvents.add("mission_success");
		gameEvents.add("mission_failed");
	}
	
	public LogFlushThread(Context ctx, Object mutex) {
		this.ctx = ctx;
		this.mutex = mutex;
	}

	/**
	 * A null launch or terminate leaves the field null, which run treats as nothing extra to send
	 * or write back.
	 */
	public LogFlushThread(Context ctx, Object mutex, JSONObject launch,
			JSONObject terminate) {
		this.ctx = ctx;
		this.mutex = mutex;
		if (launch != null) {
			this.launch = launch;
		}
		if (terminate != null) {
			this.terminate = terminate;
		}
	}

	@Override
	public void run() {
		synchronized (mutex) {
			try {
				JSONArray launches = new JSONArray(), terminates = new JSONArray();
				JSONArray events = new JSONArray(), errors = new JSONArray();
				
				Map<String, JSONArray> gameDatas = new HashMap<String, JSONArray>();
				
				List<String> dataList = FileUtil.readLine(ctx,
						"agent_state.com.briralix.analytics");
				// One line can hold several keys; each value goes to its own array, e.g. a line
				// {"event":X,"error":Y} adds X to events and Y to errors.
				for (String data : dataList) {
					JSONObject entry = new JSONObject(data);
					if (entry.has("event")) {
						events.put(entry.get("event"));
					}
					if (entry.has("error")) {
						errors.put(entry.get("error"));
					}
					if (entry.has("launch")) {
						launches.put(entry.get("launch"));
					}
					if (entry.has("terminate")) {
						terminates.put(entry.get("terminate"));
					}
					for (String key : gameEvents) {
						if (entry.has(key)) {
							if (!gameDatas.containsKey(key)) {
								gameDatas.put(key, new JSONArray());
							}
							gameDatas.get(key).put(entry.get(key));
						}
					}
				}

				// The passed-in records are appended after the cached ones, so they travel in this
				// same request.
				if (terminate != null) {
					terminates.put(terminate);
				}
				if (launch != null) {
					launches.put(launch);
				}

				JSONObject jsonBody = new JSONObject();
				if (events.length() > 0) {
					jsonBody.put("event", events);
				}
				if (errors.length() > 0) {
					jsonBody.put("error", errors);
				}
				if (launches.length() > 0) {
					jsonBody.put("launch", launches);
				}
				if (terminates.length() > 0) {
					jsonBody.put("terminate", terminates);
				}
				
				for (String key : gameEvents) {
					if (gameDatas.containsKey(key) && gameDatas.get(key).length() > 0) {
						jsonBody.put(key, gameDatas.get(key));
					}
				}

				// Only non-empty arrays were added, so an empty body means nothing is cached and
				// nothing was passed in; no request is made then.
				if (jsonBody.length() == 0) {
					Logger.w("no cache to flush.");
					return;
				}

				List<String> clientInfos = FileUtil.readLine(ctx,
						"client.agent_state.com.briralix.analytics");
				// Only the first line of the client info file is used.
				JSONObject clientInfo = new JSONObject(clientInfos.get(0));

				JSONObject sessionInfo = new JSONObject();
				List<String> sessionInfos = FileUtil.readLine(ctx,
						"session.agent_state.com.briralix.analytics");
				// Lines are merged in order, so a later line overwrites an earlier one with the
				// same key.
				for (String s : sessionInfos) {
					JSONObject jo = new JSONObject(s);
					Iterator<String> it = jo.keys();
					while (it.hasNext()) {
						String key = it.next();
						sessionInfo.put(key, jo.get(key));
					}
				}
				
				JSONObject curSessionJo = null;
				List<String> curSessionInfos = FileUtil.readLine(ctx, 
						"current.session.agent_state.com.briralix.analytics");
				// Current-session info is merged last, so its keys win over stored session info;
				// curSessionJo keeps the last line parsed, which is what gets written back on
				// failure.
				for (String s : curSessionInfos) {
					curSessionJo = new JSONObject(s);
					Iterator<String> it = curSessionJo.keys();
					while (it.hasNext()) {
						String key = it.next();
						sessionInfo.put(key, curSessionJo.get(key));
					}
				}

				JSONObject finaLog = new JSONObject();
				finaLog.put("body", jsonBody);
				finaLog.put("session_info", sessionInfo);
				finaLog.put("client_info", clientInfo);

				boolean success = RequestUtil.doPost(Constants.SERVER_URL, finaLog);
				// Success deletes the main cache and session files; the client and current-session
				// files stay in place.
				if (success) {
					FileUtil.removeFile(ctx, "agent_state.com.briralix.analytics");
					FileUtil.removeFile(ctx, "session_info");
					FileUtil.removeFile(ctx, "session.agent_state.com.briralix.analytics");
				} else {					
					if (launch != null) {
						JSONObject entry = new JSONObject();
						entry.put("launch", launch);
						FileUtil.writeLine(ctx, "agent_state.com.briralix.analytics", entry.toString(), true);
					}
					
					if (terminate != null) {
						JSONObject entry = new JSONObject();
						entry.put("terminate", terminate);
						FileUtil.writeLine(ctx, "agent_state.com.briralix.analytics", entry.toString(), true);
					}
					
					FileUtil.writeLine(ctx, "session.agent_state.com.briralix.analytics", curSessionJo.toString(), true);
				}
			} catch (Exception e) {
				// Any exception is only logged; steps that already ran are not undone.
				Logger.e("error while flush log:", e);
			}
		}
	}

}
