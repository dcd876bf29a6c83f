/*
 * Crash hook kept as one shared instance: getInstance creates it once and, on every call, replaces
 * its context and the static page name. init captures the previously installed default handler.
 * uncaughtException reports the error, ends tracking of the last recorded page, then passes the
 * exception on.
 */
package com.briralix.analytics;

import android.content.Context;

public class AeExceptionHandler implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler defaultExceptionHandler;
	
    private static String mPageName = "";

    private AeExceptionHandler(Context ctx) {
         this.ctx = ctx;
    }

    private Context ctx;
    private static AeExceptionHandler handler;

    public static AeExceptionHandler getInstance(Context ctx, String pageName) {
    	if(handler == null) {
    		handler = new AeExceptionHandler(ctx);
    	}
    	mPageName = pageName;
    	handler.ctx = ctx;
    	return handler;
    }
    
    public AeExceptionHandler init() {
        // Must run before this instance is installed as the default handler, otherwise the handler
        // captured here would be this one.
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        return this;
    }

    public void uncaughtException(Thread t, Throwable e) {
        AeAgent.reportError(ctx, "Unknown", e);
        AeAgent.trackPageEnd(ctx, mPageName);

        // hand the exception on to the handler that was installed before
        defaultExceptionHandler.uncaughtException(t, e);
    }
}
