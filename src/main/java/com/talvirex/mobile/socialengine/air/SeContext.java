/*
 * AIR native-extension context that exposes one function, named "call", backed by a new SeFunction
 * each time getFunctions runs; dispose has no state to release.
 */
package com.talvirex.mobile.socialengine.air;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * AIR 扩展上下文：只有一个函数，由 SeFunction 按 args[0] 分发
 */
public class SeContext extends FREContext {

	@Override
	public Map<String, FREFunction> getFunctions() {
		Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
		functions.put("call", new SeFunction());
		return functions;
	}

	@Override
	public void dispose() {
	}
}
