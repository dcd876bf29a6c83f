/*
 * Handles device registration with the push server and the checks around it. login posts device
 * data, stores the returned token through setRegistrationId, and reports success or an error
 * through an intent run in the app's intent service. The token lives in PushPreference together
 * with the app version code that was current when it was stored. getToken drops the token when
 * that version changes, and isRegistered and the tag, user-variable and click requests all read it
 * through getToken. Other helpers register with or unregister from GCM, check the manifest for GCM
 * or this SDK's own components, and build a hashed device id.
 */
package com.pelvavia.android.register;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.pelvavia.android.PushConfig;
import com.pelvavia.android.PushManager;
import com.pelvavia.android.PushPreference;
import com.pelvavia.android.common.PushResponse;
import com.pelvavia.android.http.request.BaseRequest;
import com.pelvavia.android.http.response.BaseResponse;
import com.pelvavia.android.log.LogUtil;
import com.pelvavia.android.service.CoreMsgIntentService;
import com.pelvavia.android.util.HttpUtil;
import com.pelvavia.android.util.StrUtil;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.security.MessageDigest;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public final class RegisterManager {
    /**
     * 30 days in milliseconds, 2,592,000,000. The 1000L keeps the product in long arithmetic,
     * since the result exceeds the int maximum of 2,147,483,647.
     */
    public static final long DEFAULT_ON_SERVER_LIFESPAN_MS = 1000L * 3600 * 24 * 30; // 30 days
    public final static int PUSH_MAX_REGISTERATION_COUNT = 20;

    /**
     * Empty until generateUDID has run in this process; getUdid returns whatever was last set.
     */
    private static String XGCM_UDID = "";
    private final static String XGCM_API_KEY = "YOUR_API_KEY";
    private final static String XGCM_API_VERSION = "1.1";

    private static final String GSF_PACKAGE = "com.google.android.gsf";

    public static String getApiVersion() {
        return XGCM_API_VERSION;
    }

    public static String getApiKey() {
        return XGCM_API_KEY;
    }

    public static String getUdid() {
        return XGCM_UDID;
    }

    /**
     * Every path past the early return sends the REGISTERED intent. It carries registration_id on
     * success, error UN_HANDLE when the reply cannot be processed, and error NETWORK_ISSUE when
     * there is no reply or the status is not OK.
     */
    public static void login(Context context, String regId, String service) {
        // Registering needs either a third-party push service or a push id;
        // without one, the registration is skipped.
        if (!PushConfig.instance().isTPSService() && StrUtil.isEmpty(regId)) {
            return;
        }

        BaseRequest request = new BaseRequest("POST", PushConfig.instance().getServer() + "v2/sdk/devices", HttpUtil.getLoginParams(regId, service));
        BaseResponse result = request.execute();
        Intent registrationStatus = new Intent("com.pelvavia.push.android.intent.REGISTERED");
        if (result != null && result.isStatusOk()) {
            try {
                JSONObject dataJsonObject = result.getJSONData();

                // getString and getBoolean throw when the key is missing, which lands in the catch
                // below; the token is stored before isNew is read, so it may already be saved by
                // then.
                String token = dataJsonObject.getString("token");
                // false marks the token as coming from this server rather than GCM; storing it
                // also records the current app version, which getToken checks.
                RegisterManager.setRegistrationId(token, false);

                if (PushConfig.instance().isMiPushService()) {
                    // With the MiPush service, the server token is also set as this device's
                    // MiPush alias.
                    MiPushClient.setAlias(context, token, null);
                }

                boolean isNew = dataJsonObject.getBoolean("isNew");
                PushPreference.instance().setNewUser(isNew);

                // User variables are merged into preferences only when the reply holds a non-empty
                // object under that key.
                if (dataJsonObject.has("userVars")) {
                    JSONObject userVarsJsonObject = dataJsonObject.getJSONObject("userVars");
                    if (userVarsJsonObject != null && userVarsJsonObject.length() > 0) {
                        PushPreference.instance().updateUserVars(userVarsJsonObject);
                    }
                }

                dataJsonObject.has("tags");

                registrationStatus.putExtra("registration_id", token);
            } catch (Exception e) {
                LogUtil.error("com.pelvavia.android.http", "Process response of login failed", e);
                registrationStatus.putExtra("error", "UN_HANDLE");
            }
        } else {
            registrationStatus.putExtra("error", "NETWORK_ISSUE");
        }

        // The result intent goes to the intent service path from PushConfig through
        // CoreMsgIntentService.
        CoreMsgIntentService.runIntentInService(context, registrationStatus, PushConfig.instance().getAppIntentServicePath());
    }

    /** GCM **/

    /**
     * Register with GCM
     *
     * @param context - application context
     */
    public static void registToGCM(final Context context) {
        // The backoff is set to 6000 ms on each registration attempt, before the request is sent.
        PushPreference.instance().setGCMRequestBackoff(6000);
        String projectID = PushConfig.instance().getGCMProjectID();
        // Only one project id is passed, so the flattened string is that id unchanged.
        String flatSenderIds = getFlatSenderIds(projectID);
        Intent intent = new Intent("com.google.android.c2dm.intent.REGISTRATION");
        intent.setPackage(GSF_PACKAGE);
        // The app extra carries a PendingIntent, which the legacy registration intent uses to
        // identify the calling package.
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        intent.putExtra("sender", flatSenderIds);
        // This only starts registration; the result arrives later as a REGISTRATION broadcast to
        // the app's receivers, not as a return value.
        context.startService(intent);
        LogUtil.verbose("com.pelvavia.android.push.gcm", "Broadcast register to GCM : Registering app " + context.getPackageName() + " of senders " + flatSenderIds);
    }

    /**
     * Unregister with GCM
     *
     * @param context - application context
     */
    public static void unregisterFromGCM(final Context context) {
        Intent intent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
        intent.setPackage(GSF_PACKAGE);
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        context.startService(intent);
        LogUtil.verbose("com.pelvavia.android.push.gcm", "Broadcast unregister to GCM : Unregistering app " + context.getPackageName());
    }

    /**
     * Check if gcm is available on device
     *
     * @param context
     * @return true if gcm is available on device, otherwise false
     */
    public static boolean gcmEnabled(Context context) {
        // checkDevice runs first, so a device without the GSF package fails before the manifest is
        // read. Any exception from either check gives false.
        try {
            checkDevice(context);
            checkGCMManifest(context);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /** XGCM **/

    /**
     * Check if xgcm configuration in AndroidManifest.xml is correct, which includes:
     * 1. The configuration of services and broadcast has correct name path, if they are not correct, then all messages can't be handled.
     * 2. The configuration of neccessary permissions.
     *
     * @param context
     *
     */
    public static boolean xgcmEnabled(Context context) {
        // Any failed check is turned into false after its stack trace is printed.
        try {
            checkXGCMManifest(context);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /** Register **/

    /**
     * Notify CMS that a notification was read
     *
     * @param nid notification id
     */
    public static void notificationRead(String nid) {
        // Posts a click for this notification id with the current token. Ack code 0 triggers a
        // debug broadcast, any other code is logged, and exceptions never reach the caller.
        try {
            BaseRequest request = new BaseRequest("POST", PushConfig.instance().getServer() + "v2/sdk/stats/messageclicks",
                    HttpUtil.getMessageClicksParams(nid, getToken()).toString());
            PushResponse response = new PushResponse(request.execute());

            if (response.getAckCode() == 0) {
                PushManager.sendPushBroadcast(PushManager.getApplicationContext(), "com.pelvavia.push.android.intent.DEBUG_MESSAGE",
                        "Notification feedback to CMS successfully");
            } else {
                LogUtil.error("com.pelvavia.android.push.pushmanager", "Notification feedback to CMS Failed with message: "
                        + response.getMessage() + " nid:" + nid);
            }
        } catch (Exception e) {
            LogUtil.error("com.pelvavia.android.unhandled", e);
            e.printStackTrace();
        }
    }

    public static PushResponse unregisterTag(String tags) {
        // The tags string is converted into a JSON array body and sent with DELETE to the
        // token-based tags URL that registerToChannel posts to.
        BaseRequest request = new BaseRequest("DELETE", HttpUtil.getTagsUrl(RegisterManager.getToken()),
                StrUtil.getJsonArrayFromString(tags).toString());
        PushResponse pushResponse = new PushResponse(request.execute());

        // The response is returned in both branches, so callers must read its ack code themselves.
        if (pushResponse.getAckCode() == 0) {
            PushManager.sendPushBroadcast(PushManager.getApplicationContext(), "com.pelvavia.push.android.intent.DEBUG_MESSAGE",
                    "Unregistered channel to CMS successfully");
        } else {
            PushManager.sendPushBroadcast(PushManager.getApplicationContext(), "com.pelvavia.push.android.intent.DEBUG_MESSAGE",
                    "Unregistered channel to CMS failed with message: ");
            LogUtil.error("com.pelvavia.android.register", "Failed unregister channel with param: "
                    + " and the response:" + pushResponse);
        }

        return pushResponse;
    }

    /**
     * Register device the specific channel on server
     *
     * @param tags - channels need to be registered
     */
    public static PushResponse registerToChannel(String tags) {
        PushResponse pushResponse = null;
        // POST to the same token-based tags URL that unregisterTag sends DELETE to, with the same
        // JSON array body.
        BaseRequest request = new BaseRequest("POST", HttpUtil.getTagsUrl(RegisterManager.getToken()),
                StrUtil.getJsonArrayFromString(tags).toString());
        pushResponse = new PushResponse(request.execute());

        if (pushResponse.getAckCode() == 0) {
            PushManager.sendPushBroadcast(PushManager.getApplicationContext(), "com.pelvavia.push.android.intent.DEBUG_MESSAGE",
                    "From CMS Server: successfully added device!");
            LogUtil.verbose("com.pelvavia.android.notification", "From CMS \uff1a Device successfully registered!");
        } else {
            LogUtil.error("com.pelvavia.android.register", "From CMS \uff1a Device registered channel failed with param: " + " and response: " + pushResponse);
        }

        return pushResponse;
    }

    public static PushResponse registerUserVar(String token, String uservars) {
        // The uservars text is sent unchanged as the PATCH body, and the URL is built from
        // getToken().
        BaseRequest request = new BaseRequest("PATCH", HttpUtil.getUserVarUrl(RegisterManager.getToken()), uservars);
        PushResponse pushResponse = new PushResponse(request.execute());

        if (pushResponse.getAckCode() == 0) {
            LogUtil.info("com.pelvavia.android.push.pushmanager", "Succefully send user data.");
        } else {
            LogUtil.error("com.pelvavia.android.push.pushmanager", "Failed send user data with message: " + pushResponse);
        }

        return pushResponse;
    }

    /**
     * Returns the stored token, or an empty string when the app's version code has changed since
     * it was stored; in that case the stored token is also cleared. Example: cached code 5 and
     * current code 6, so the token is cleared and an empty string returned. The clear stores code
     * 6, so the next call returns the empty string without clearing again. A cached code of
     * Integer.MIN_VALUE skips the check.
     */
    public static String getToken() {
        String registrationId = PushPreference.instance().getAppToken();
        int appVersion = PushPreference.instance().getCachedAppCode();
        int currentVersion = PushConfig.instance().getAppCode(PushManager.getApplicationContext());
        if (appVersion != Integer.MIN_VALUE && appVersion != currentVersion) {
            LogUtil.verbose("com.pelvavia.android.push.gcm", "App version changed from" + appVersion + " to " + currentVersion
                    + "resetting registration id");
            clearRegistrationId(false);
            registrationId = "";
        }

        return registrationId;
    }

    /**
     * Check if device is Push Platform Service registered
     *
     * @return true if device is Push Platform Service registered, otherwise false
     */
    public static boolean isRegistered() {
        // Goes through getToken, so a version change clears the token here as a side effect and
        // this reports unregistered.
        return getToken().length() > 0;
    }

    /**
     * Clear register id
     *
     * @return registration id before clearing
     */
    public static String clearRegistrationId(boolean isFromGCM) {
        // An empty id clears the token through the same path that sets it, so the current version
        // code is recorded too.
        return setRegistrationId("", isFromGCM);
    }

    /**
     * Store provided register id in the shared preference
     *
     * @param regId - appToken to be registered.
     * @return registration id before setting new id
     */
    public static String setRegistrationId(String regId, boolean isFromGCM) {
        // Read before writing, so the caller gets the previous token; the version code stored next
        // is what getToken compares against.
        String oldRegisterationId = PushPreference.instance().getAppToken();
        PushPreference.instance().setAppToken(regId, isFromGCM);
        PushPreference.instance().setCachedAppCode(PushConfig.instance().getAppCode(PushManager.getApplicationContext()));
        return oldRegisterationId;
    }

    /**
     * A stored id is reused; otherwise one is built from the device id, SIM serial and Android id,
     * then saved. String concatenation turns a null value into the text null, so hashing does not
     * throw on a missing value.
     */
    public static String generateUDID(Context appContext) {
        String udid = "";
        udid = PushPreference.instance().getUdid();

        if (StrUtil.isEmpty(udid)) {
            final TelephonyManager tm = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);
            final String tmDevice = "" + tm.getDeviceId();
            final String tmSerial = "" + tm.getSimSerialNumber();
            final String androidId = "" + Settings.Secure.getString(appContext.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // The Android id hash fills the high 64 bits. The device id hash shifted left 32 bits
            // and ORed with the SIM serial hash fills the low 64 bits.
            final UUID deviceUuid = new UUID(androidId.hashCode(),
                    ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
            udid = deviceUuid.toString();
            // The UUID text is hashed, so the stored id is 32 uppercase hex characters when MD5
            // succeeds.
            udid = Md5(udid);
            PushPreference.instance().setUdid(udid);
        }
        // Set for a stored id too, so getUdid() has it after a restart.
        XGCM_UDID = udid;

        return udid;
    }

    @SuppressLint("DefaultLocale")
    public static String Md5(String input) {
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.update(input.getBytes(), 0, input.length());
            byte[] p_md5Data = m.digest();
            String mOutput = new String();
            int b;
            for (int i = 0; i < p_md5Data.length; i++) {
                b = (0xFF & p_md5Data[i]);
                if (b <= 0xF)
                    mOutput += "0";
                mOutput += Integer.toHexString(b);
            }
            input = mOutput.toUpperCase();
        } catch (Exception e) {
            // Ignored
        }
        return input;
    }

    /*
     * Helper function. It verifies that Android SDK is
     * is version 2.2 and above and it has GSF package
     */
    private static void checkDevice(Context context) {
        int version = Build.VERSION.SDK_INT;
        // FROYO is API level 8, the lowest level accepted.
        if (version < Build.VERSION_CODES.FROYO) {
            throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of "
                    + version + ")");
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            // Only the presence of the GSF package is checked; a NameNotFoundException becomes
            // UnsupportedOperationException.
            packageManager.getPackageInfo(GSF_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
        }
    }

    /*
     * Helper function. It verifies that application's AndroidManifest declares
     * proper permission and has a receiver for com.google.android.c2dm.intent.RECEIVE
     */
    private static void checkGCMManifest(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();

        // check for permission
        String permissionName = packageName + ".permission.C2D_MESSAGE";
        try {
            packageManager.getPermissionInfo(permissionName, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permissionName);
        }

        // check for receivers
        PackageInfo receiversInfo;
        try {
            receiversInfo = packageManager.getPackageInfo(
                    context.getPackageName(), PackageManager.GET_RECEIVERS);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Could not get receivers for package " + packageName);
        }
        ActivityInfo[] receivers = receiversInfo.receivers;
        if (receivers == null || receivers.length == 0) {
            throw new IllegalStateException("No receiver for package " + packageName);
        }
        LogUtil.verbose("com.pelvavia.android.push.gcm", "number of receivers for " + packageName + ": " + receivers.length);
        // Collects receivers guarded by the GCM send permission; checkReceiver then requires every
        // receiver for the REGISTRATION and RECEIVE actions to be in this set.
        Set<String> allowedReceivers = new HashSet<String>();
        for (ActivityInfo receiver : receivers) {
            if ("com.google.android.c2dm.permission.SEND".equals(receiver.permission)) {
                allowedReceivers.add(receiver.name);
            }
        }
        if (allowedReceivers.isEmpty()) {
            throw new IllegalStateException("No receiver allowed to receive com.google.android.c2dm.permission.SEND");
        }
        checkReceiver(context, allowedReceivers, "com.google.android.c2dm.intent.REGISTRATION");
        checkReceiver(context, allowedReceivers, "com.google.android.c2dm.intent.RECEIVE");
    }

    /*
     * Helper function. It verifies that XGCM manifest is correct
     */
    private static void checkXGCMManifest(Context context) {
        // Throws IllegalStateException at the first failed check. The order is permissions, then
        // the PushService service by action and class name, then the PushBroadcastReceiver
        // receiver, then the notification service's enabled state.
        PackageManager pm = context.getPackageManager();
        String pkgName = context.getPackageName();
        // checkPermission returns 0 when granted and -1 when denied, so any missing permission
        // makes the sum negative.
        int mustPermissionSum = 0;
        mustPermissionSum += pm
                .checkPermission("android.permission.INTERNET", pkgName);
        mustPermissionSum += pm.checkPermission(
                "android.permission.WAKE_LOCK", pkgName);
        mustPermissionSum += pm.checkPermission(
                "android.permission.ACCESS_NETWORK_STATE", pkgName);
        mustPermissionSum += pm.checkPermission(
                "android.permission.READ_PHONE_STATE", pkgName);
        mustPermissionSum += pm.checkPermission(
                "android.permission.BLUETOOTH", pkgName);

        mustPermissionSum += pm.checkPermission(
                "android.permission.RECEIVE_BOOT_COMPLETED", pkgName);
        mustPermissionSum += pm.checkPermission(
                "android.permission.VIBRATE", pkgName);
        mustPermissionSum += pm.checkPermission(
                "android.permission.GET_TASKS", pkgName);

        if (mustPermissionSum < 0) {
            throw new IllegalStateException("Manifest file lacks necessary permission.");
        }

        ResolveInfo serviceResolveInfo = null;
        Intent xgcmPushIntent = new Intent("com.pelvavia.android.push.PushService");
        List<ResolveInfo> serviceResolveInfos = pm
                .queryIntentServices(xgcmPushIntent, 0);
        // A match by action alone is not enough: one of the resolved services must also have
        // exactly this class name.
        if (serviceResolveInfos.isEmpty()) {
            throw new IllegalStateException("Manifest file lacks PushService declaration "
                    + "or the action name is not correct.");
        }
        for (ResolveInfo serviceResolveInfoTemp : serviceResolveInfos) {
            if (serviceResolveInfoTemp.serviceInfo.name.equals("com.pelvavia.android.service.PushService")){
                serviceResolveInfo = serviceResolveInfoTemp;
                break;
            }
        }
        if (serviceResolveInfo == null){
            throw new IllegalStateException("PushService name path is not correct.");
        }

        ResolveInfo receiverResolveInfo = null;
        Intent pushBroadcastRecieverIntent = new Intent("com.pelvavia.push.android.intent.RECEIVE");
        List<ResolveInfo> receiverResolveInfos = pm
                .queryBroadcastReceivers(pushBroadcastRecieverIntent, PackageManager.GET_INTENT_FILTERS);
        if (receiverResolveInfos.isEmpty()) {
            throw new IllegalStateException("Manifest file lacks receiver to handle message "
                    + "or the receiver's action name is not correct.");
        }
        for (ResolveInfo receiverResolveInfoTemp : receiverResolveInfos) {
            if (receiverResolveInfoTemp.activityInfo.name.equals("com.pelvavia.android.broadcast.PushBroadcastReceiver")) {
                receiverResolveInfo = receiverResolveInfoTemp;
                break;
            }
        }
        if (receiverResolveInfo == null){
            throw new IllegalStateException("PushBroadcastReceiver name path is not correct.");
        }

        String notificationHandleServiceName = PushConfig.instance().getNotificationIntentServicePath();
        ComponentName name = new ComponentName(context.getPackageName(),
                notificationHandleServiceName);
        if (pm.getComponentEnabledSetting(name) != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
            throw new IllegalStateException("Manifest file not declare a service to handle the received message, "
                    + "this may cause that your application can not receive the message.");
        }
    }

    /*
     * Helper function for gcm checkGCMManifest function. It verifies that a class
     * is properly set to receive com.google.android.c2dm.intent.RECEIVE intent.
     */
    private static void checkReceiver(Context context, Set<String> allowedReceivers, String action) {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        Intent intent = new Intent(action);
        // Limiting the intent to this package keeps other apps' receivers out of the check.
        intent.setPackage(packageName);
        List<ResolveInfo> receivers = pm.queryBroadcastReceivers(intent, PackageManager.GET_INTENT_FILTERS);
        if (receivers.isEmpty()) {
            throw new IllegalStateException("No receivers for action " + action);
        }
        LogUtil.verbose("com.pelvavia.android.push.gcm", "Found " + receivers.size() + " receivers for action " + action);

        // make sure receivers match
        for (ResolveInfo receiver : receivers) {
            // One receiver without the send permission fails the whole check, even if the others
            // have it.
            String name = receiver.activityInfo.name;
            if (!allowedReceivers.contains(name)) {
                throw new IllegalStateException("Receiver " + name + " is not set with permission com.google.android.c2dm.permission.SEND");
            }
        }
    }

    /**
     * Generate GCM registry string from sender id
     *
     * @param senderIds - varargs list of sender id
     * @return GCM registry string
     */
    private static String getFlatSenderIds(String... senderIds) {
        // Joins the ids with commas: ("1", "2") gives "1,2", and a single id comes back unchanged.
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        StringBuilder builder = new StringBuilder(senderIds[0]);
        for (int i = 1; i < senderIds.length; i++) {
            builder.append(',').append(senderIds[i]);
        }
        return builder.toString();
    }
}
