/*
 * AIR native-extension entry point: it hands out a new AeContext for every context type, and its
 * lifecycle hooks do nothing.
 */
package com.briralix.analytics.air;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class AeExtension implements FREExtension {

	@Override
	public FREContext createContext(String contextType) {
		return new AeContext();
	}

	@Override
	public void dispose() {
		
	}

	@Override
	public void initialize() {
		
		
	}

}
