package com.adobe.fre;

/**
 * Stand-in for the Adobe AIR runtime's native extension entry point (the initializer named in extension.xml).
 */
public interface FREExtension {
	void initialize();

	FREContext createContext(String contextType);

	void dispose();
}
