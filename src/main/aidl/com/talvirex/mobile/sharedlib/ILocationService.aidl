package com.talvirex.mobile.sharedlib;

import android.location.Location;

interface ILocationService {
    Location getLastKnownLocation();
    void setCircleInterval(int millisecondsInterval);
    void setCriteria(int accuray);
    void setListenerAliveCount(int count);
}
