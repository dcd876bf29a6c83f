/*
 * Hands the AIR runtime a new SeContext for each requested context; its lifecycle hooks do
 * nothing.
 */
package com.talvirex.mobile.socialengine.air;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class SeExtension  implements FREExtension{

	@Override
	public FREContext createContext(String extId) {
		
		return new SeContext();
	}

	@Override
	public void dispose() {
		
	}

	@Override
	public void initialize() {
		
	}

}
