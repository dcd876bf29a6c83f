/*
 * Appends one line of data to the main cache file while holding the shared mutex, so the write
 * cannot interleave with a flush that reads and then deletes that file.
 */
package com.briralix.analytics.thread;

import android.content.Context;

import com.briralix.analytics.util.FileUtil;

public class LogWriterThread implements Runnable {

	private String data;

	private Context ctx;

	private Object mutex;
	
	public LogWriterThread(Context ctx, Object mutex, String data) {
		this.ctx = ctx;		
		this.mutex = mutex;
		this.data = data;
	}

	@Override
	public void run() {
		synchronized (mutex) {
			FileUtil.writeLine(ctx, "agent_state.com.briralix.analytics", data, true);
		}
	}

}
