/*
 * Runs as a sticky foreground service that keeps one LocationManager registration and hands the
 * latest fix to clients over the ILocationService binder. Binder calls arrive on binder threads,
 * so they only change fields and post HANDLER_START or HANDLER_STOP to mHandler, which makes every
 * register and unregister call on the looper the service was created on. Clients report themselves
 * through setListenerAliveCount, and the static mTotalCount decides whether updates run. Each
 * location read arms a 30-minute idle timer on mIdleStopHandler that zeroes the count and stops
 * updates unless another read pushes it back.
 */
package com.talvirex.mobile.sharedlib;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

/**
 * main service for getting location
 *
 */
public class LocationService extends Service {

    private static final int HANDLER_START = 201;
    private static final int HANDLER_STOP = 202;
    private static int mTotalCount = 0;
    /**
     * 1000 * 60 * 10 ms is 600000 ms, a ten-minute minimum between updates until a client asks for
     * a shorter one.
     */
    private static final int DEFAULT_MIN_TIME_BW_UPDATES = 1000 * 60 * 10;
    private static final int DEFAULT_MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // meter

    /**
     * Accuracy levels that clients pass to setCriteria; a smaller value stands for a finer level,
     * so keeping the minimum keeps the finest request.
     */
    public static final int HIGH = 1000;
    public static final int MEDIUM = 1001;
    public static final int LOW = 1002;

    /**
     * Volatile because the listener writes it on the handler's thread while binder threads poll it
     * in getLastKnownLocation.
     */
    private volatile Location mCurrentLocation = null;
    private int mCircleInterval = DEFAULT_MIN_TIME_BW_UPDATES;
    private LocationManager mLocationManager;
    private Criteria mCriteria;
    private String mCurrentProvider;
    
    /**
     * Any message it receives, whatever its what code, resets the shared client count and stops
     * updates; getLastKnownLocation schedules it with code 101.
     */
    private Handler mIdleStopHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            mTotalCount = 0;
            stopUpdate();
        }
        
    };
    
    @Override
    public IBinder onBind(Intent intent) {
        System.out.println("bind");
        return serviceBinder;
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        System.out.println("unbind");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        init();
        startForeground(-1000, new Notification());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; no intent data
        // is read.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Starting itself again from onDestroy means a stop is followed by a fresh onCreate and a
        // new update request.
        Intent intent = new Intent(this, LocationService.class);
        startService(intent);
    }

    private ILocationService.Stub serviceBinder = new ILocationService.Stub() {

        @Override
        public Location getLastKnownLocation() throws RemoteException {
            // Polls once a second while no fix has arrived; waitedSeconds runs 0 to 60, so a
            // caller can block for 61 sleeps, about a minute, and may still get null. An
            // interrupted sleep does not count toward the limit.
            int waitedSeconds = 0;
            while(mCurrentLocation==null && waitedSeconds <= 60){
                try {
                    Thread.sleep(1000);
                    waitedSeconds++;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Each read cancels the pending idle stop and re-arms it for 1000 * 60 * 30 ms, so
            // updates stop only after 30 minutes without reads.
            mIdleStopHandler.removeMessages(101);
            mIdleStopHandler.sendEmptyMessageDelayed(101,1000l*60*30);
                 
            return mCurrentLocation;
        }

        @Override
        public void setCircleInterval(int millisecondsInterval) throws RemoteException {
            LocationService.this.setCircleInterval(millisecondsInterval);

        }

        @Override
        public void setCriteria(int accuray) throws RemoteException {
            LocationService.this.setCriteria(accuray);
        }

        @Override
        public synchronized void setListenerAliveCount(int count) throws RemoteException {
            // Clients send +1 or -1 and the total is clamped at zero. Example: count 1, two -1
            // calls give -1, clamped to 0, and updates stop; a later +1 gives 1 and restarts them.
            mTotalCount += count;
            if(mTotalCount <=0 ){
                mTotalCount = 0;
                stopUpdate();
            }else{
                startUpdate();
            }
        }
    };

    /**
     * The body runs only while mLocationManager is null, so the call from onCreate does the setup
     * and the one inside HANDLER_START does nothing afterwards. getBestProvider with true picks
     * among enabled providers only and can return null, which skips registration.
     */
    private void init() {
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (mCriteria == null) {
                mCriteria = createDefaultCriteria();
            }
            mCurrentProvider = mLocationManager.getBestProvider(mCriteria, true);
            startUpdate();
        }
    }

    /**
     * Posting instead of calling directly keeps every LocationManager call on mHandler's looper,
     * in the order requested.
     */
    private void startUpdate() {
        mHandler.sendEmptyMessage(HANDLER_START);
    }

    private void stopUpdate() {
        mHandler.sendEmptyMessage(HANDLER_STOP);
    }

    /**
     * An interval replaces the current one only when the current one is not positive or the new
     * one is smaller. Example: default 600000, request 30000 gives 30000; a later 60000 is ignored
     * but still re-registers with 30000.
     */
    public void setCircleInterval(int millisecondsInterval) {
        if (mCircleInterval >= 0) {
            if (mCircleInterval <= 0 || millisecondsInterval < mCircleInterval) {
                mCircleInterval = millisecondsInterval;
            }
            startUpdate();
        }
    }

    private LocationListener mLocationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            mCurrentLocation = location;
            System.out.println("Location Changed : " + location.toString());
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Requesting updates again with the same listener replaces its earlier request, so
            // HANDLER_START also applies a changed provider or interval.
            switch (msg.what) {
                case HANDLER_START:
                    init();
                    System.out.println("start/change location updates====" + mCurrentProvider + ", " + mCircleInterval / 1000);
                    if (mCurrentProvider != null)
                        mLocationManager.requestLocationUpdates(mCurrentProvider, mCircleInterval, DEFAULT_MIN_DISTANCE_CHANGE_FOR_UPDATES, mLocationListener);
                    break;
                case HANDLER_STOP:
                    System.out.println("stop location updates");
                    if (mLocationManager != null)
                        mLocationManager.removeUpdates(mLocationListener);
                    break;
            }

        }
    };

    @SuppressWarnings("deprecation")
    private Criteria createDefaultCriteria() {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE); // 低精度
        criteria.setAltitudeRequired(false); // 不要求海拔
        criteria.setBearingRequired(false); // 不要求方位
        criteria.setCostAllowed(false); // 不允许有话费
        criteria.setPowerRequirement(Criteria.POWER_LOW); // 低功耗
        criteria.setSpeedRequired(false);
        return criteria;
    }

    @SuppressWarnings("deprecation")
    private void setCriteria(int accuray) {

        Criteria criteria = new Criteria();
        switch (accuray) {
            case HIGH://High 高精度
                criteria.setAccuracy(Criteria.ACCURACY_FINE); // 高精度
                criteria.setAltitudeRequired(false); // 不要求海拔
                criteria.setBearingRequired(false); // 不要求方向
                criteria.setCostAllowed(true); // 允许有话费
                criteria.setPowerRequirement(Criteria.POWER_HIGH); // 高功耗
                criteria.setSpeedRequired(false);
                break;
            case MEDIUM://Medium 中等精度
                criteria.setAccuracy(Criteria.ACCURACY_FINE); // 高精度
                criteria.setAltitudeRequired(false); // 不要求海拔
                criteria.setBearingRequired(false); // 不要求方向
                criteria.setCostAllowed(false); // 不允许有话费
                criteria.setPowerRequirement(Criteria.POWER_MEDIUM); // 中等功耗
                criteria.setSpeedRequired(false);
                break;
            case LOW://Low 最低精度
                criteria.setAccuracy(Criteria.ACCURACY_COARSE); // 低精度
                criteria.setAltitudeRequired(false); // 不要求海拔
                criteria.setBearingRequired(false); // 不要求方位
                criteria.setCostAllowed(false); // 不允许有话费
                criteria.setPowerRequirement(Criteria.POWER_LOW); // 低功耗
                criteria.setSpeedRequired(false);
                break;
            default:
                criteria.setAccuracy(Criteria.ACCURACY_COARSE); // 低精度
                criteria.setAltitudeRequired(false); // 不要求海拔
                criteria.setBearingRequired(false); // 不要求方位
                criteria.setCostAllowed(false); // 不允许有话费
                criteria.setPowerRequirement(Criteria.POWER_LOW); // 低功耗
                criteria.setSpeedRequired(false);
                break;
        }
        mCriteria = criteria;
        if (mLocationManager != null)
            mCurrentProvider = mLocationManager.getBestProvider(mCriteria, true);
        startUpdate();
    }

}
