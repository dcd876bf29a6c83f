/*
 * Routes a method name sent from ActionScript to AeAgent. args[0] selects startSession or
 * trackPageBegin, with args[1] as the page name for trackPageBegin. The call returns "hello " plus
 * the method name, or null if reading the arguments throws.
 */
package com.briralix.analytics.air;

import android.app.Activity;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.briralix.analytics.AeAgent;

public class AeFunction implements FREFunction {
	/**
	 * Static, so agent setup and log enabling happen once per process, on the first call through
	 * any instance.
	 */
	private static boolean mHasInit = false;
	
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		System.out.println("AeFunction===========call");
		Activity ctx = context.getActivity();
		if (!mHasInit){
			mHasInit = true;
			AeAgent.init(ctx);
			AeAgent.openAELog();
		}
		try{
			String method = args[0].getAsString();
			if ("startSession".equals(method)) {
				System.out.println("========startSession");
				AeAgent.startSession(ctx);
				System.out.println("========startSession2");
			} else if ("trackPageBegin".equals(method)) {
				System.out.println("========trackPageBegin");
				AeAgent.trackPageBegin(ctx, args[1].getAsString());
			}
			
			return FREObject.newObject("hello "+args[0].getAsString());
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
}
