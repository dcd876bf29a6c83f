/*
 * Client side of the location service: binds to LocationService in the same package, counts this
 * process in or out through setListenerAliveCount, and fetches fixes with getLastKnownLocation on
 * background threads. One shared WorkThread polls every mCircleInterval ms and posts each fix to
 * every registered LocationWatcher through Sharedlib.mUiHandler, while one-shot WorkThreads serve
 * single requests. All state is static, so settings and watchers are shared by every caller in the
 * process. bindService must come first, since it stores the context that reconnects and unBind
 * use, and the service proxy stays null until the connection callback arrives.
 */
package com.talvirex.mobile.sharedlib;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for getting location
 */
public class LocationUtils {
    private static final int DEFAULT_CIRCLE_PERIOD = 1000 * 30; // 30 seconds
    private static final String SERVICE_ACTION = "com.talvirex.mobile.sharedlib.LocationService.REMOTE_SERVICE";

    private static Context mContext;
    /**
     * Period between client polls and the value pushed to the service; 1000 * 30 ms is 30 seconds.
     */
    private static int mCircleInterval = DEFAULT_CIRCLE_PERIOD; // ms , default 30 seconds
    private static WorkThread mWorkThread;
    private static Set<LocationWatcher> mLocationWatchers = new CopyOnWriteArraySet<LocationWatcher>();
    private static boolean mReleased = false; // -1 sent since this client last counted itself
    /**
     * Last fix fetched by any WorkThread, returned on the main thread while the service is not yet
     * connected.
     */
    protected static Location mCachedLocation = null;
    /**
     * -1 means no level chosen, so init sends no criteria and the service keeps its default.
     */
    private static int mAccury = -1;

    protected static ILocationService mILocationService;

    protected static ServiceConnection mConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder service) {
            mILocationService = ILocationService.Stub.asInterface(service);
            // Counts this client in as soon as it connects, even before any watcher registers,
            // then pushes the stored accuracy and interval so settings made before the connection
            // still reach the service.
            countIn(true);
            init();
        }

        // Called when the connection with the service disconnects unexpectedly
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the proxy first makes waiting callers and WorkThreads pause until the
            // rebind delivers a new one; the restart brings the service back if it died.
            mILocationService = null;
            Intent i = new Intent(SERVICE_ACTION);
            i.setPackage(mContext.getPackageName());
            mContext.startService(i);
            mContext.bindService(i, mConnection, Context.BIND_AUTO_CREATE);
        }
    };

    /** Tells the service that this client counts (+1) or no longer does (-1). */
    private static void countIn(boolean alive) {
        try {
            // mReleased changes only after the remote call returns, so a failed call leaves the
            // flag as it was and a later register or unregister tries again.
            mILocationService.setListenerAliveCount(alive ? 1 : -1);
            mReleased = !alive;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private static void init() {
        try {
            // Only positive values are sent: the default interval 30000 passes, the default
            // accuracy -1 does not.
            if (mAccury > 0)
                mILocationService.setCriteria(mAccury);
            if (mCircleInterval > 0)
                mILocationService.setCircleInterval(mCircleInterval);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * One shared WorkThread serves all registered watchers; the set ignores duplicate
     * registrations. A watcher after the last one left counts this client in again.
     */
    protected static void registLocationWAtcher(LocationWatcher locationWatcher) {
        mLocationWatchers.add(locationWatcher);
        // Counting in again only when released keeps one +1 per client in the service's total;
        // without a proxy, onServiceConnected does the counting instead.
        if (mReleased && mILocationService != null) {
            countIn(true);
        }
        // The first watcher starts the shared thread; later ones just join the set it iterates.
        if (mWorkThread == null) {
            mWorkThread = new WorkThread();
            mWorkThread.start();
        }
    }

    protected static void unRegistLocationWAtcher(LocationWatcher locationWatcher) {
        mLocationWatchers.remove(locationWatcher);
        // The last watcher stops the loop; the thread finishes its current sleep before it sees
        // the flag.
        if ((mLocationWatchers == null || mLocationWatchers.size() == 0) && mWorkThread != null) {
            mWorkThread.stopSelf();
            mWorkThread = null;
        }
        // Sends -1 once when the set empties; the mReleased check keeps a second unregister from
        // sending another.
        if (mLocationWatchers.isEmpty() && !mReleased && mILocationService != null) {
            countIn(false);
        }
    }


    protected static void bindService(Context context) {
        mContext = context;
        Intent i = new Intent(SERVICE_ACTION);
        // setPackage limits the action to this app's own package; startService before bindService
        // keeps the service running after this client unbinds.
        i.setPackage(mContext.getPackageName());
        mContext.startService(i);
        mContext.bindService(i, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Expects a prior bindService. Registered watchers are dropped and the service told so.
     */
    protected static void unBind() {
        // -1 is sent only while watchers remain and this client is still counted.
        if (!mLocationWatchers.isEmpty() && !mReleased && mILocationService != null) {
            countIn(false);
        }
        mContext.unbindService(mConnection);
        mLocationWatchers.clear();
        if (mWorkThread != null)
            mWorkThread.stopSelf();
        mWorkThread = null;
    }

    protected static void setLocationAccury(int accury) {
        // Negative levels are ignored. The stored level only moves to a smaller value, and with
        // HIGH 1000, MEDIUM 1001, LOW 1002 that is the finer one: MEDIUM then LOW stays MEDIUM,
        // then HIGH becomes HIGH. The stored value, not the argument, is sent.
        if (accury >= 0) {
            if (mAccury <= 0 || accury < mAccury) {//兼容其他服务设置， mAccury 为静态变量，取最小值
                mAccury = accury;
            }
            try {
                if (mILocationService != null && mAccury > 0)
                    mILocationService.setCriteria(mAccury);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    protected static void setCircleInterval(int interval) {
        // Same rule for the period, so the shortest one wins. Example: 30000 stored, 10000 gives
        // 10000, a later 60000 leaves 10000 and sends it again. Zero is stored but not sent.
        if (interval >= 0) {
            if (mCircleInterval <= 0 || interval < mCircleInterval) {//兼容其他服务设置， mCircleInterval 为静态变量，取最小时间周期
                mCircleInterval = interval;
            }
            try {
                if (mILocationService != null && mCircleInterval > 0)
                    mILocationService.setCircleInterval(mCircleInterval);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts a thread per call that notifies only this watcher once, then ends.
     */
    protected static void getLastKnownLocation(LocationWatcher locationWatcher) {
        new WorkThread(locationWatcher).start();
    }

    /**
     * block current thread until the location service is connected; the main thread, which the
     * connection needs, gets the cached location instead of waiting
     */
    protected static Location getLastKnownLocation(Activity activity) throws RemoteException, InterruptedException {
        // Polls every 500 ms off the main thread; on the main thread it returns mCachedLocation at
        // once, which is null before any fetch. Once connected, the remote call can itself wait
        // about a minute for a first fix.
        while (mILocationService == null) {
            if (Looper.myLooper() == Looper.getMainLooper())
                return mCachedLocation;
            Thread.sleep(500);
        }
        return mILocationService.getLastKnownLocation();
    }

    /**
     * Static synchronized, so this and the other address lookups share the class lock and run one
     * at a time.
     */
    protected synchronized static List<Address> getAddressViaGeocoder(Context context, Location currentLocation) {
        return getAddressViaGeocoder(context, currentLocation, Locale.getDefault());
    }

    /**
     * get address information of given Location
     */
    protected synchronized static List<Address> getAddressViaGeocoder(Context context, Location currentLocation, Locale locale) {
        if (context == null) {
            throw new RuntimeException("Location Service not init");
        }
        Geocoder geoCoder = new Geocoder(context, locale);
        List<Address> list = null;
        try {
            double latitude = currentLocation.getLatitude();// 维度
            double longitude = currentLocation.getLongitude();// 经度
            // Asks for at most two addresses; an IOException leaves the list null and an empty
            // list is returned instead, so the result is never null.
            list = geoCoder.getFromLocation(latitude, longitude, 2);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (list == null) {
            list = new ArrayList<Address>();
        }
        return list;
    }

    /**
     * invoke google map api to get address of given Location
     */
    protected synchronized static List<Address> getAddressViaGoogleMapApi(Context context, Location currentLocation) {
        return getAddressViaGoogleMapApi(context, currentLocation, Locale.getDefault());
    }

    protected synchronized static List<Address> getAddressViaGoogleMapApi(Context context, Location currentLocation, Locale locale) {
        // Locale.ENGLISH makes %f print a decimal point with six digits, e.g. 12.500000,-3.250000,
        // whatever the device locale; the base URL comes from the GeocodeURL property and the
        // language code from locale.
        String requestURL = String.format(Locale.ENGLISH, Sharedlib.getInstance().getProperty("GeocodeURL") + "?latlng=%1$f,%2$f&sensor=true&language=" + locale.getLanguage(), currentLocation.getLatitude(), currentLocation.getLongitude());

        HttpGet httpGet = new HttpGet(requestURL);
        HttpClient client = new DefaultHttpClient();
        HttpResponse response;
        StringBuilder stringBuilder = new StringBuilder();

        List<Address> retList = null;
        try {
            response = client.execute(httpGet);
            HttpEntity entity = response.getEntity();
            InputStream stream = entity.getContent();
            BufferedReader br = new BufferedReader(new InputStreamReader(stream));
            String readLine;
            while ((readLine = br.readLine()) != null) {
                stringBuilder.append(readLine);
            }
            br.close();

            // The body lines are joined without separators, which JSON parsing does not mind.
            JSONObject jsonObject = new JSONObject(stringBuilder.toString());

            retList = new ArrayList<Address>();

            if ("OK".equalsIgnoreCase(jsonObject.getString("status"))) {
                JSONArray results = jsonObject.getJSONArray("results");
                int size = results.length();
                for (int i = 0; i < size; i++) {
                    JSONObject result = results.getJSONObject(i);
                    String formattedAddress = result.getString("formatted_address");
                    Address addr = new Address(Locale.getDefault());
                    addr.setAddressLine(0, formattedAddress);
                    retList.add(addr);
                }
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The client is shut down after success or a caught exception; retList is still null when
        // the failure came before parsing, and is then replaced by an empty list.
        client.getConnectionManager().shutdown();
        if (retList == null) {
            retList = new ArrayList<Address>();
        }
        return retList;
    }

    private static void notifyChanged(final LocationWatcher locationWatcher, final Location currentLocation) {
        // Wraps the callback in a Runnable sent as the message object to Sharedlib.mUiHandler,
        // which decides how it runs; the location passed on may be null.
        Message msg = new Message();
        msg.obj = new Runnable() {
            @Override
            public void run() {
                locationWatcher.onLocationReceived(currentLocation);
            }
        };
        Sharedlib.mUiHandler.sendMessage(msg);
    }

    /**
     * work thread for updating Location information If LocationWatcher null,
     * notify all LocationWatchers which invoke
     * LocationUtils.registLocationWAtcher, else notify that invoking
     * LocationUtils.getLastKnownLocation
     */
    static class WorkThread extends Thread {
        /**
         * Null for the shared broadcasting thread, set for a one-shot request.
         */
        LocationWatcher mLocationWatcher;
        /**
         * Volatile so a stopSelf call from another thread is seen by the loop.
         */
        volatile boolean running = true;

        WorkThread() {

        }

        WorkThread(LocationWatcher locationWatcher) {
            mLocationWatcher = locationWatcher;
        }

        @Override
        public void run() {
            while (running) {
                int sleepTime = 0;
                // Waits for the proxy with sleeps of 0, 100, up to 900 ms, 4500 ms in all, then
                // ends the thread if still unconnected.
                while (mILocationService == null && sleepTime < 1000) {
                    try {
                        Thread.sleep(sleepTime);
                        sleepTime += 100;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (mILocationService == null) {
                    return;
                }
                try {
                    // Can block about a minute in the service when no fix exists yet; the result,
                    // null included, is cached and delivered.
                    Location currentLocation = mILocationService.getLastKnownLocation();
                    mCachedLocation = currentLocation;
                    if (mLocationWatcher != null) {
                        notifyChanged(mLocationWatcher, currentLocation);
                        // A one-shot thread clears its flag here but still sleeps one interval
                        // before the loop exits.
                        stopSelf();
                    } else {
                        // The copy-on-write set iterates a snapshot, so watchers added or removed
                        // meanwhile are seen on the next cycle.
                        for (LocationWatcher locationWatcher : mLocationWatchers) {
                            notifyChanged(locationWatcher, currentLocation);
                        }
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                try {
                    // mCircleInterval is read each cycle, so a new period applies from the next
                    // sleep.
                    Thread.sleep(mCircleInterval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        public void stopSelf() {
            running = false;
        }
    }

}
