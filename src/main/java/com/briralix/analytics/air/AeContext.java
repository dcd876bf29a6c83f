package com.briralix.analytics.air;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * The one function "AeFunction" takes every call; AeFunction dispatches on args[0].
 */
public class AeContext extends FREContext {

	@Override
	public Map<String, FREFunction> getFunctions() {
		Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
		// This is the only name registered, so every call must use it and put its command in
		// args[0].
		functions.put("AeFunction", new AeFunction());
		return functions;
	}

	@Override
	public void dispose() {

	}

}
