/*
 * Holds the string keys, file names and numeric settings that the utility classes share. These are
 * property keys read at startup, the collector URL, the names of cached state files, and the JSON
 * field names used when client, session and event records are built. Every field is static final
 * except SERVER_URL, which can be reassigned at runtime to point at another collector.
 */
package com.briralix.analytics.util;

/**
 * Constants definitions for SDK.
 */
public class Constants {
    
    // AudCloud agent info.     
    public static final String          AE_APP_KEY           = "TalviRexAppId";                
    /**
     * Property key for the distribution channel, read through Sharedlib by
     * DeviceUtil.getClientInfo. When the property is missing or empty, the channel becomes
     * "Android".
     */
    public static final String          AE_CHANNEL           = "AEChannel";        

    // Server info. 
    public static String                SERVER_URL           = "http://data.analytics-collector.example/analytics/__ae.gif";

    // Misc
    public static final String          PREF_NAME            = "agent_state.com.briralix.analytics";
    /**
     * The cache file names are built by prefixing PREF_NAME, so CLIENT_CACHE is "client." followed
     * by PREF_NAME, and the session caches follow the same pattern.
     */
    public static final String          CLIENT_CACHE         = "client." + PREF_NAME;
    public static final String          CURRENT_SESSION_CACHE = "current.session." + PREF_NAME;
    public static final String          SESSION_CACHE = "session." + PREF_NAME;
    /**
     * LOG_CACHE is identical to PREF_NAME, with no prefix.
     */
    public static final String          LOG_CACHE            = PREF_NAME;
    /**
     * Name of the file that Logger.writeLog appends to, inside a "tmp" folder under the external
     * storage root.
     */
    public static final String          LOGGER_CACHE         = "logger.com.briralix.analytics";
    /**
     * Tag for logcat output from Logger and from FileUtil.getSDPath.
     */
    public static final String          TAG                  = "AeAgent";
    public static final String          EMPTY_STR            = "";
    public static final String          DOT                  = ".";
    public static final String          COMMA                = ",";
    public static final int             THOUSAND             = 1000;
    public static final long            SESSION_TIMEOUT_SECONDS         = 30;
    public static final String          SEPARATOR            = "_";
    /**
     * Regular expression whose group 1 captures a sign followed by two digits, such as "+08" or
     * "-05".
     */
    public static final String          TIMEZONE_REG         = "([\\+|\\-]\\d\\d)";
    public static final String          ZERO                 = "0";
    public static final int             TIMED_EVENT_SIZE             = 1000;
    public static final int             BATCH_SIZE                   = 200;
    
    // KeyValuePair for json format
    public static final String          LATITUDE             = "lat";
    /**
     * The "lat" and "lng" keys are used twice in getSessionInfo: first to read stored floats from
     * preferences, then as the JSON field names for those values.
     */
    public static final String          LONGITUDE            = "lng";
    /**
     * This key is also used both as a preference key and as a session JSON key.
     */
    public static final String          LOCATION_ACCURACY    = "location_accuracy";
    public static final String          LOCATION_TIME        = "location_time";
    /**
     * The user id is read from preferences and added to session info only when it is non-empty.
     */
    public static final String          USER_ID              = "user_id";
    public static final String          USER_INFO            = "user_info";
    public static final String          SESSION_ID           = "sid";
    
    public static final String          CHANNEL              = "channel";
    /**
     * The JSON field name "app_id" differs from AE_APP_KEY, which is the property name the value
     * is read from.
     */
    public static final String          APP_KEY              = "app_id";
    /**
     * Holds the package versionCode as an integer. VERSION_NAME below holds the versionName
     * string.
     */
    public static final String          APP_VERSION          = "app_version";
    public static final String          VERSION_NAME         = "version_name";    

    // Client info.

    public static final String          DEVICE_BOARD         = "device_board";
    public static final String          DEVICE_BRAND         = "device_brand";
    public static final String          DEVICE_NAME          = "device_name";
    public static final String          DEVICE_MODEL         = "device_model";
    public static final String          CPU                  = "cpu";
    public static final String          DEVICE_MANUID        = "device_manuid";
    public static final String          DEVICE_MANUTIME      = "device_manutime";
    /**
     * DEVICE_ID carries the raw telephony device id. CID carries the result of the Md5 call on
     * that same id.
     */
    public static final String          DEVICE_ID            = "device_id";
    public static final String          CID                  = "cid";
    public static final String          DEVICE_MANUFACTURE   = "device_manufacture";
    /**
     * Stored as width and height joined by '*', for example "1080*1920".
     */
    public static final String          RESOLUTION           = "resolution";
    public static final String          OS                   = "os";
    public static final String          OS_VERSION           = "os_version";
    public static final String          PLATFORM             = "platform";
    public static final String          SDK                  = "sdk";
    /**
     * Filled from the locale country of the context's configuration.
     */
    public static final String          COUNTRY              = "country";
    public static final String          LANGUAGE             = "language";    
    /**
     * Session field filled with StringUtil.formatTimeZone applied to the whole-hour UTC offset.
     */
    public static final String          TIMEZONE             = "timezone";
    /**
     * When the operator name is an empty string, getSessionInfo stores UNKNOWN here instead.
     */
    public static final String          CARRIER              = "carrier";
    /**
     * Both access fields are omitted when there is no active network, and each falls back to
     * UNKNOWN when its name is an empty string.
     */
    public static final String          ACCESS               = "access";
    public static final String          ACCESS_SUBTYPE       = "access_subtype";
    public static final String          CLIENT_INFO          = "client_info";    
    public static final String          SESSION_INFO         = "session_info";
    
    // TIME INFO
    public static final String          START_TIME           = "start_time";
    public static final String          TERMINATE_TIME       = "terminate_time";
    public static final String          LAST_SESSION         = "last_session";
    public static final String          NEW_USER             = "new_user";
    
    // Event
    public static final String          EVENT                = "event";
    public static final String          KV                   = "kv";
    public static final String          NUMBER               = "number";
    public static final String          DURATION             = "duration";
    public static final String          MISSION              = "mission";
    public static final String          MISSION_START        = "mission_start";
    public static final String          MISSION_SUCCESS      = "mission_success";
    public static final String          MISSION_FAILED       = "mission_failed";
    public static final String          LEVEL_UP             = "level_up";
    public static final String          LEVEL                = "level";
    public static final String          OLD_LEVEL            = "old_level";
    public static final String          VIRTUAL_CURRENCY_AMOUNT  = "vc_amount";
    public static final String          CHARGE_REQUEST        = "charge_request";
    public static final String          CHARGE_SUCCESS        = "charge_success";
    public static final String          CURRENCY_AMOUNT  = "currency_amount";
    public static final String          CURRENCY_TYPE        = "currency_type";
    public static final String          ITEM                 = "item";
    public static final String          ITEM_USE             = "item_use";
    public static final String          VC_REWARD            = "vc_reward";
    public static final String          TOTAL_VIRTUAL_CURRENCY_AMOUNT = "total_vc_amount";
    public static final String          PURCHASE              = "purchase";
    public static final String          ORDER_ID             = "order_id";
    public static final String          PAYMENTYPE           = "payment_type";
    public static final String          ORDER_NAME           = "order_name";
    /**
     * The constant's name and its value differ: PAGES maps to the JSON field "activities".
     */
    public static final String          PAGES                = "activities";
    public static final String          CATEGORY             = "category";
    public static final String          UIF                  = "uif";
    public static final String          ACTION               = "action";
    public static final String          TYPE                 = "type";
    public static final String          TIME                 = "time";
    public static final String          ERROR                 = "error";
    public static final String          REASON                = "reason";
    public static final String          BODY                  = "body";
    /**
     * Substituted by getSessionInfo for carrier, access and access subtype names that are empty
     * strings.
     */
    public static final String          UNKNOWN              = "Unknown";
    public static final String          LAUNCH               = "launch";
    public static final String          TERMINATE            = "terminate";
    
}
