package com.adobe.fre;

/**
 * Stand-in for the Adobe AIR runtime's native function: ActionScript's ExtensionContext.call lands here.
 */
public interface FREFunction {
	FREObject call(FREContext context, FREObject[] args);
}
