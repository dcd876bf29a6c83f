package com.talvirex.mobile.sharedlib;

import android.location.Location;

/**
 * Interface for notifying location changes
 */
public interface LocationWatcher {

  /**
   * notify location changed
   * @param location  current location
   */
  void onLocationReceived(Location location);

}
