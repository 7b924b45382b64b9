/*
 * Holds the location service's settings as static fields and keeps them in step with
 * SharedPreferences and with JSON passed in by callers. A list of setting definitions drives the
 * generic paths. loadFromJson reads each listed key from the JSON, raises it to a minimum, runs an
 * optional transform method found by reflection, assigns the result to the static field named
 * after the key, and stores the untransformed value. applyDefaults does the same with default
 * values, and buildSettingsJson reads the stored values back out. The preferences object, the
 * definition list and the changed-key list are shared by all of these and must be ready before
 * they run. A separate check digests the package name, compares it with a key from the manifest
 * metadata and, on mismatch, logs a failure and posts it on the default EventBus.
 */
package com.dorbefen.locationmanager.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.security.PlatformValidator;
import com.dorbefen.tslocationmanager.Application;
import com.dorbefen.xms.g.location.DetectedActivity;
import com.dorbefen.xms.g.location.LocationRequest;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static, so every caller in the process shares one copy of each setting, and a write
 * from one thread is seen by the others without any locking done here.
 */
public class Config {
    /**
     * These are static final primitives and booleans with literal values, so the compiler inlines
     * them into any class that reads them; changing one means recompiling those users as well.
     */
    public static final long MIN_INTERVAL_SECONDS = 5L;
    public static final float DEFAULT_DISTANCE_FILTER = 100.0F;
    public static final long LONG_TIMEOUT_MS = 10000L;
    public static final int DEFAULT_BATTERY_THRESHOLD = 75;
    public static final boolean SANDBOX_MODE = false;
    public static final int MODE_DEFAULT = 0;
    public static final boolean ENABLE_GEOFENCE = false;
    public static final int MODE_ACTIVE = 1;
    public static final int NO_SCHEDULE = -1;
    public static final boolean ENABLED = true;
    public static final boolean PROVIDER_FUSED = false;
    public static final int NOT_SET = -1;
    public static final boolean DISABLED = false;
    public static final boolean MODE_ENABLED = true;
    public static final boolean USE_EXTERNAL_STORAGE = false;
    public static final boolean VERBOSE_LOGS = false;
    public static final int UNSET_VALUE = -1;
    public static final boolean DEBUG_DEFAULT = false;
    public static final int MAX_SAMPLES = 5;
    public static final int MAX_RETRIES = 3;
    public static final int DEFAULT_LEVEL = 0;
    public static final long SECOND_MS = 1000L;
    public static final long DEFAULT_TIMEOUT_MS = 10000L;
    public static final long UPDATE_INTERVAL_MS = 1000L;
    public static final boolean DEFAULT_ENABLED = true;
    public static final boolean PERSIST_DEFAULT = false;
    public static final long ZERO_TIME = 0L;
    public static final int DEFAULT_BATCH_SIZE = 25;

    /**
     * Live setting values. loadFromJson and applyDefaults assign them by reflection, using a
     * SettingDef key that must equal the field name exactly, so renaming a field needs the
     * matching key renamed too. They are boxed so reflection can store the boxed objects that
     * readJsonSetting and applyTransform return. The getters that unbox them expect the field to
     * have been set first.
     */
    public static Long startTime;
    public static Integer maxRecords;
    public static ArrayList<Integer> activityTypes;
    public static Boolean initialized;
    public static Integer notificationPriority;
    public static Long lastUpdateTimestamp;
    public static Boolean notificationEnabled;
    public static Boolean scheduleEnabled;
    public static Integer priorityMode;
    public static Integer desiredAccuracy;
    public static String licenseKey;
    public static String organizationId;
    public static Boolean trackingRequested;
    public static Integer maxRetryCount;
    public static Boolean stopOnTerminate;
    public static Integer batchSize;
    public static JSONObject geofenceJson;
    public static JSONObject configJson;
    public static JSONObject extrasJson;
    public static String serverUrl;
    public static String apiKey;
    public static String apiBaseUrl;
    public static String authorizationStrategy;
    public static Integer minSpeed;
    public static Long lastSyncTime;
    public static Boolean allowMockLocations;
    public static Boolean heartbeatEnabled;
    public static Boolean startOnBoot;
    public static Integer requestInterval;
    public static Boolean allowIdenticalLocations;
    public static Boolean stopOnStationary;
    public static Boolean isCharging;
    /**
     * Backing store for every persisted setting. readSetting, writeSetting's callers,
     * applyDefaults, buildSettingsJson and each persisting setter all use it, so it must be
     * non-null before any of them is called.
     */
    private static SharedPreferences settingsPrefs;
    public static Boolean isRunning;
    public static Boolean isScheduleActive;
    public static Boolean dozeOptimized;
    public static Integer syncInterval;
    public static Boolean foregroundService;
    public static Boolean isSyncing;
    public static Integer distanceFilterLevel;
    public static Boolean foregroundMode;
    public static String notificationTitle;
    public static String currentActivity;
    public static String notificationText;
    public static Boolean stopOnStillActivity;
    public static String deviceModel;
    public static Float angleThreshold;
    public static String userAgent;
    public static Float baseDistance;
    public static String customUserAgent;
    public static Integer minAccuracy;
    public static String deviceId;
    public static Float distanceScale;
    public static JSONArray locationsArray;
    public static Long lastLocationTime;
    public static String httpUrl;
    public static Long lastHeartbeatTime;
    public static Boolean autoSyncEnabled;
    public static Integer maxAge;
    public static String providerName;
    public static Long lastStopTime;
    public static Integer retryDelay;
    public static Boolean lowPowerMode;
    public static Float sensitivity;
    public static Boolean batteryOptimized;

    /**
     * Application.decode runs here during class initialisation, so it must already work the first
     * time Config is touched.
     */
    public static final String defaultPath = Application.decode("");
    public static final String defaultHost = Application.decode("");
    public static final String AUTH_HEADER = Application.decode("");
    public static final String TRACKING_KEY = Application.decode("");
    /**
     * These blank finals are given their values in the static block below, in the order written
     * there.
     */
    public static final String emptyValue;
    public static final String emptyLabel;
    public static final String LOCATION_KEY;
    public static final String emptyName;
    public static final String defaultTag;
    public static final String DEBUG_KEY;
    private static final String prefsName;
    public static final String SERVER_KEY;
    public static final String tagPrefix;
    public static final String emptyText;
    public static final String eventName;
    public static final Float defaultThreshold;
    /**
     * Definitions that drive loadFromJson, applyDefaults and buildSettingsJson. Each entry
     * supplies a key, which is also the field name, along with a type code from 0 to 6, a default,
     * an optional minimum, an optional transform method name and the persistOnly and priority
     * flags. The list is walked in its own order.
     */
    public static ArrayList<SettingDef> settingDefs;
    /**
     * Keys present in the JSON given to the latest loadFromJson call. The list is cleared at the
     * start of each call and queried through hasChangedKey.
     */
    public static ArrayList<String> changedKeys;
    /**
     * When true, isTrackingRequested reports false even if trackingRequested is set.
     */
    private static boolean debugSuppressed;
    /**
     * Set by markInitStarted once verifyPackage obtains a digest. It is one of the three flags
     * that initializeIfNeeded checks before applying defaults.
     */
    private static boolean initStarted;
    private static boolean hasMetadata;
    private static boolean hasDeviceInfo;
    /**
     * Set to true by getApiKeyFromMetadata only when the manifest metadata holds the key it looks
     * for.
     */
    private static boolean hasLocation;
    /**
     * Set from isDebuggable at the start of verifyPackage. While true, reportSettingsFailure
     * replaces the topic and detail with fixed text.
     */
    private static boolean secureMode;
    /**
     * Becomes true after the first loadFromJson finishes and is exposed through isSettingsLoaded.
     * Nothing shown resets it to false.
     */
    private static boolean settingsLoaded;
    public static final Float DEFAULT_SPEED;
    public static final Integer DEFAULT_INTERVAL;
    public static final Float DEFAULT_SCALE;
    public static final Integer DEFAULT_LIMIT;
    public static final Boolean DEFAULT_FLAG;
    public static final Integer DEFAULT_COUNT;
    public static final Integer DEFAULT_DELAY;
    public static final Integer fallbackCount;
    public static final String nullValue;
    /**
     * Starts from DEFAULT_FLAG, so headless mode begins switched off.
     */
    public static Boolean headlessEnabled;
    /**
     * These starting values reach TSLog only when loadFromJson pushes them at its end.
     */
    public static Integer logLevel;
    public static Integer maxHistory;

    static {
        emptyValue = "";
        emptyLabel = "";
        LOCATION_KEY = Application.decode("");
        emptyName = "";
        defaultTag = "";
        DEBUG_KEY = Application.decode("");
        prefsName = Application.decode("");
        SERVER_KEY = Application.decode("");
        tagPrefix = "";
        emptyText = "";
        eventName = Application.decode("");
        defaultThreshold = 100.0F;
        settingDefs = new ArrayList<>();
        changedKeys = new ArrayList<>();
        debugSuppressed = false;
        initStarted = false;
        hasMetadata = false;
        hasDeviceInfo = false;
        hasLocation = false;
        secureMode = false;
        settingsLoaded = false;
        DEFAULT_SPEED = 10.0F;
        DEFAULT_INTERVAL = 60;
        DEFAULT_SCALE = 1.0F;
        DEFAULT_LIMIT = 25;
        DEFAULT_FLAG = false;
        DEFAULT_COUNT = 0;
        DEFAULT_DELAY = 60000;
        // This must follow the DEFAULT_COUNT assignment, because Java rejects reading a blank
        // final by its simple name before it is assigned in the initialiser; both names then refer
        // to the same Integer.
        fallbackCount = DEFAULT_COUNT;
        nullValue = null;
        headlessEnabled = DEFAULT_FLAG;
        logLevel = 5;
        maxHistory = 3;
    }

    /**
     * On API 26 and above this reports true whatever was configured. Below that it unboxes the
     * stored flag, so the field must already be set.
     */
    private static boolean isForegroundService() {
        // Always on from Android 8.0 (API 26)
        if (Build.VERSION.SDK_INT >= 26) {
            // The field itself is overwritten, not just the return value, so every later direct
            // read of foregroundService also sees true.
            foregroundService = true;
        }
        return foregroundService;
    }

    private static boolean isAllowMockLocations() {
        return allowMockLocations.booleanValue();
    }

    private static long getLastSyncTime() {
        return lastSyncTime.longValue();
    }

    /**
     * An empty string maps to null, so callers only need to test for null. The field must be
     * non-null, because isEmpty is called on it directly.
     */
    private static String getApiBaseUrl() {
        if (apiBaseUrl.isEmpty()) {
            return null;
        }
        return apiBaseUrl;
    }

    private static JSONObject getConfigJson() {
        return configJson;
    }

    private static String getHttpUrl() {
        return httpUrl;
    }

    private static Integer getSyncInterval() {
        return syncInterval;
    }

    /**
     * When no organisation id is set, a fixed decoded fallback is returned, so callers never get
     * null.
     */
    private static String getOrganizationId() {
        return organizationId != null ? organizationId : Application.decode("");
    }

    private static String getServerUrl() {
        return serverUrl;
    }

    private static Integer getMinSpeed() {
        return minSpeed;
    }

    private static boolean getForegroundMode() {
        return foregroundMode;
    }

    /**
     * Follows the same rule as getApiBaseUrl: an empty key becomes null, and the field must not be
     * null.
     */
    private static String getApiKey() {
        if (apiKey.isEmpty()) {
            return null;
        }
        return apiKey;
    }

    private static Integer getMaxAge() {
        return maxAge;
    }

    private static long getLastLocationTime() {
        return lastLocationTime.longValue();
    }

    /**
     * Only two strategy values are accepted, compared without regard to case. Any other value is
     * logged and replaced by a fixed value.
     */
    private static String getAuthorizationStrategy() {
        if (!authorizationStrategy.equalsIgnoreCase(Application.decode("")) && !authorizationStrategy.equalsIgnoreCase(Application.decode(""))) {
            TSLog.logger.warn(TSLog.warn(Application.decode("") + authorizationStrategy));
            // The replacement is written back into the field, so later calls return it without
            // logging the warning again.
            authorizationStrategy = Application.decode("");
        }
        return authorizationStrategy;
    }

    private static int getLogLevel() {
        return logLevel.intValue();
    }

    private static int getMaxHistory() {
        return maxHistory.intValue();
    }

    private static int getBatchSize() {
        return batchSize.intValue();
    }

    private static int getPriorityMode() {
        return priorityMode.intValue();
    }

    private static Integer getDesiredAccuracy() {
        return desiredAccuracy;
    }

    private static Integer getMaxRecords() {
        return maxRecords;
    }

    private static String getDeviceModel() {
        return deviceModel;
    }

    private static String getUserAgent() {
        return userAgent;
    }

    private static String getDeviceId() {
        return deviceId;
    }

    private static Integer getDistanceFilterLevel() {
        return distanceFilterLevel;
    }

    /**
     * An empty custom agent falls back to userAgent, which may itself be null.
     */
    private static String getCustomUserAgent() {
        return !customUserAgent.isEmpty() ? customUserAgent : userAgent;
    }

    /**
     * Works out a distance from baseDistance, sensitivity and a rounded bucket taken from the
     * requested filter. It returns the plain base when the filter is zero or negative, or when
     * low-power mode is on.
     */
    private static float scaleDistance(float distanceFilter) {
        if (distanceFilter <= 0 || Config.isLowPowerMode()) {
            return Config.baseDistance.floatValue();
        }
        // Round to the nearest step of 5 and clamp at zero
        float bucket = (float) (Math.floor(distanceFilter / 5.0 + 0.5) * 5.0 / 5.0);
        if (bucket < 0.0F) {
            bucket = 0.0F;
        }
        // Worked example: with base 10, sensitivity 0.5 and filter 12, the bucket is floor(12 / 5
        // + 0.5) * 5 / 5 = floor(2.9) = 2. The result is 10 + 10 × 0.5 × 2 = 20.
        return Config.baseDistance.floatValue() + (Config.baseDistance.floatValue() * Config.sensitivity.floatValue() * bucket);
    }

    private static long getStartTime() {
        return startTime.longValue();
    }

    /**
     * This only reflects the most recent loadFromJson, because that method clears the list before
     * refilling it.
     */
    private static Boolean hasChangedKey(String key) {
        return changedKeys.contains(key);
    }

    /**
     * Reads one stored setting with the SharedPreferences getter that matches def.type. The codes
     * are 0 String, 1 Integer, 2 Float, 3 Boolean, 4 Long, 5 JSONObject text and 6 JSONArray text;
     * any other code gives null.
     */
    private static Object readSetting(SettingDef def) {
        Object value = null;
        try {
            switch (def.type) {
                case 0:
                    // A string default is optional: with a null default, a missing key reads as
                    // null.
                    if (def.defaultValue != null) {
                        value = def.defaultValue.toString();
                    }
                    return settingsPrefs.getString(def.key, (String) value);
                case 1:
                    // The default has to be of the boxed class that matches the type code. A
                    // mismatch throws a ClassCastException, which is handled below.
                    return Integer.valueOf(settingsPrefs.getInt(def.key, ((Integer) def.defaultValue).intValue()));
                case 2:
                    return Float.valueOf(settingsPrefs.getFloat(def.key, ((Float) def.defaultValue).floatValue()));
                case 3:
                    return Boolean.valueOf(settingsPrefs.getBoolean(def.key, ((Boolean) def.defaultValue).booleanValue()));
                case 4:
                    return Long.valueOf(settingsPrefs.getLong(def.key, ((Long) def.defaultValue).longValue()));
                case 5:
                    try {
                        // JSON settings are kept as text, so they are parsed again on every read.
                        // Text that is not valid JSON is logged and replaced by an empty object or
                        // array.
                        return new JSONObject(settingsPrefs.getString(def.key, def.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.decode("") + def.key));
                        e.printStackTrace();
                        return new JSONObject();
                    }
                case 6:
                    try {
                        return new JSONArray(settingsPrefs.getString(def.key, def.defaultValue.toString()));
                    } catch (JSONException e2) {
                        TSLog.logger.error(TSLog.error(Application.decode("") + def.key));
                        e2.printStackTrace();
                        return new JSONArray();
                    }
                default:
                    return null;
            }
        } catch (ClassCastException e3) {
            TSLog.logger.warn(TSLog.warn(Application.decode("") + def.key + Application.decode("")));
            return def.defaultValue;
        }
    }

    // Passes the value through the setting's named transform method, if it has one
    private static Object applyTransform(Object value, SettingDef def) {
        // A missing value falls back to the default before any transform runs, so the transform
        // receives the default.
        if (value == null) {
            value = def.defaultValue;
        }
        if (def.transform == null) {
            return value;
        }
        Method method = null;
        try {
            // The transform must be a static method declared on Config that takes the boxed type
            // for the code. getDeclaredMethod also finds private methods, and invoke is called
            // from Config itself, so private methods with a matching signature, such as
            // toLocationPriority or normalizeMode, can be named.
            switch (def.type) {
                case 0:
                    method = Config.class.getDeclaredMethod(def.transform, new Class[]{String.class});
                    break;
                case 1:
                    method = Config.class.getDeclaredMethod(def.transform, new Class[]{Integer.class});
                    break;
                case 4:
                    method = Config.class.getDeclaredMethod(def.transform, new Class[]{Long.class});
                    break;
                case 2:
                    method = Config.class.getDeclaredMethod(def.transform, new Class[]{Float.class});
                    break;
            }
            // For type codes 3, 5 and 6 no method is looked up, so a definition with a transform
            // name gets its default back rather than the value passed in.
            if (method != null) {
                // The receiver argument is ignored for a static method. For example, a transform
                // naming toLocationPriority with value 10 returns the balanced-power priority
                // constant.
                return method.invoke(Config.class, new Object[]{value});
            }
            return def.defaultValue;
        } catch (NoSuchMethodException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
            return null;
        } catch (IllegalAccessException e2) {
            TSLog.logger.error(TSLog.error(e2.getMessage()));
            e2.printStackTrace();
            return null;
        } catch (InvocationTargetException e3) {
            TSLog.logger.error(TSLog.error(e3.getMessage()));
            e3.printStackTrace();
            return null;
        }
    }

    // Reads a typed value from the JSON and raises it to the setting's minimum
    private static Object readJsonSetting(JSONObject json, SettingDef def) throws JSONException {
        // json.get throws JSONException when the key is absent; loadFromJson calls has first so
        // that this does not happen there.
        Object value = json.get(def.key);
        Object retval = null;
        // org.json represents a JSON null as JSONObject.NULL, whose equals(null) is true, so an
        // explicit null in the input yields the default.
        if (value.equals(null)) {
            return def.defaultValue;
        }
        try {
            // Codes 0, 5 and 6 keep whatever object json.get returned. The numeric and boolean
            // codes use org.json's typed getters, which accept numbers and numeric strings; input
            // that cannot be converted goes to the catch and returns the default.
            switch (def.type) {
                case 1:
                    value = Integer.valueOf(json.getInt(def.key));
                    break;
                case 2:
                    value = Float.valueOf((float) json.getDouble(def.key));
                    break;
                case 3:
                    value = Boolean.valueOf(json.getBoolean(def.key));
                    break;
                case 4:
                    value = Long.valueOf(json.getLong(def.key));
                    break;
            }
        } catch (NumberFormatException | JSONException e) {
            TSLog.logger.warn(TSLog.warn(Application.decode("") + def.key + Application.decode("") + value + Application.decode("") + def.defaultValue + Application.decode("")));
            return def.defaultValue;
        }
        // A minimum is only applied to codes 1, 2 and 4. For other codes, or when min is null, the
        // converted value is returned as it is.
        if (def.min == null) {
            return value;
        }
        boolean lt = false;
        switch (def.type) {
            case 1:
                if (((Integer) value).intValue() < ((Integer) def.min).intValue()) {
                    lt = true;
                }
                break;
            case 2:
                if (((Float) value).floatValue() < ((Float) def.min).floatValue()) {
                    lt = true;
                }
                break;
            case 4:
                if (((Long) value).longValue() < ((Long) def.min).longValue()) {
                    lt = true;
                }
                break;
        }
        // The value is only ever raised, with no upper bound. For example, an int with min 5 and
        // JSON value 2 is logged and becomes 5, while a JSON value of 8 stays 8.
        if (lt) {
            retval = def.min;
        }
        if (retval != null) {
            TSLog.logger.warn(TSLog.warn(Application.decode("") + def.key + Application.decode("") + value + Application.decode("") + retval));
            value = retval;
        }
        return value;
    }

    /**
     * Updates memory first and then persists. apply updates the in-memory preferences at once and
     * writes to disk in the background, so a following read from settingsPrefs already sees the
     * new value.
     */
    private static void setLastSyncTime(long value) {
        lastSyncTime = Long.valueOf(value);
        SharedPreferences.Editor editor = Config.settingsPrefs.edit();
        editor.putLong(Application.decode(""), Config.lastSyncTime.longValue());
        editor.apply();
    }

    private static void setForegroundMode(Boolean isContinuous) {
        SharedPreferences.Editor editor = Config.settingsPrefs.edit();
        foregroundMode = isContinuous;
        editor.putBoolean(Application.decode(""), isContinuous.booleanValue());
        editor.apply();
    }

    /**
     * Stores the given threshold in angleThreshold and persists it. The getter's Float is unboxed
     * for putFloat, so a null threshold throws before anything is written.
     */
    private static void setDistanceFilterThreshold(Float threshold) {
        angleThreshold = threshold;
        SharedPreferences.Editor editor = settingsPrefs.edit();
        editor.putFloat(Application.decode(""), Config.getAngleThreshold());
        editor.apply();
    }

    /**
     * Memory only: the value is not written to settingsPrefs, so it does not survive a restart.
     */
    private static void setNotificationPriority(Integer value) {
        notificationPriority = value;
    }

    /**
     * Stages one value on the caller's editor using the type code; the caller commits it with
     * apply. Codes 1 to 4 unbox the value, so it must be the matching non-null boxed type.
     */
    private static void writeSetting(Object value, SettingDef def, SharedPreferences.Editor editor) {
        switch (def.type) {
            case 0:
                editor.putString(def.key, value != null ? value.toString() : null);
                return;
            case 1:
                editor.putInt(def.key, ((Integer) value).intValue());
                return;
            case 2:
                editor.putFloat(def.key, ((Float) value).floatValue());
                return;
            case 3:
                editor.putBoolean(def.key, ((Boolean) value).booleanValue());
                return;
            case 4:
                editor.putLong(def.key, ((Long) value).longValue());
                return;
            case 5:
            case 6:
                // JSON values are stored as their text so that readSetting can parse them again
                // with the same code.
                editor.putString(def.key, value.toString());
                return;
            default:
                return;
        }
    }

    /**
     * Logs a boxed header and row to the Android log and posts a SettingsFailureEvent on the
     * default EventBus. Subscribers receive the topic and detail after any replacement below.
     */
    private static void reportSettingsFailure(String topic, String detail) {
        // secureMode is set by verifyPackage before this is reached, so on a debuggable build both
        // strings are replaced with fixed text.
        if (secureMode) {
            topic = Application.decode("");
            detail = Application.decode("");
        }
        String msg = new StringBuffer().append(TSLog.header(topic)).append(TSLog.boxRow(detail)).toString();
        Log.i(Application.decode(""), msg);
        EventBus.getDefault().post(new SettingsFailureEvent(topic, detail));
    }

    private static void loadFromJson(JSONObject json) {
        // Cleared first so the list describes only this JSON.
        changedKeys.clear();
        SharedPreferences.Editor editor = settingsPrefs.edit();
        for (int i = 0; i < settingDefs.size(); i++) {
            SettingDef def = settingDefs.get(i);
            // Definitions marked persistOnly are never taken from JSON. Keys absent from the JSON
            // keep both their field value and their stored value.
            if (!def.persistOnly && json.has(def.key)) {
                try {
                    // The key is recorded before it is read, so it counts as changed even if a
                    // JSONException stops this entry.
                    changedKeys.add(def.key);
                    Object storageValue = readJsonSetting(json, def);
                    Object value = applyTransform(storageValue, def);
                    // The field receives the transformed value while storage receives the raw one.
                    // Because the transform runs again on each load, a priority given as 10 is
                    // stored as 10 while the field holds the balanced-power constant.
                    setFieldByName(value, def);
                    writeSetting(storageValue, def, editor);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // TSLog is updated only after every field has been assigned, so it sees the log level and
        // history size from this JSON.
        TSLog.setLogLevel(Config.getLogLevel());
        TSLog.setMaxHistory(Config.getMaxHistory());
        // One apply commits every staged write from the loop together.
        editor.apply();
        settingsLoaded = true;
    }

    private static void setDebugSuppressed(boolean value) {
        debugSuppressed = value;
    }

    private static boolean forceSettingsSync(Context context) {
        return verifyPackage(context);
    }

    private static String getNotificationText() {
        return notificationText;
    }

    /**
     * Maps priority codes to the location library's priority constants. The codes -2, -1 and 0
     * give high accuracy, 10 balanced, 100 low power, and 1000 and 3000 no power.
     */
    private static Integer toLocationPriority(Integer priority) {
        int value;
        switch (priority) {
            case -2:
            case -1:
            case 0:
                value = LocationRequest.getPRIORITY_HIGH_ACCURACY();
                break;
            case 10:
                value = LocationRequest.getPRIORITY_BALANCED_POWER_ACCURACY();
                break;
            case 100:
                value = LocationRequest.getPRIORITY_LOW_POWER();
                break;
            case 1000:
            case 3000:
                value = LocationRequest.getPRIORITY_NO_POWER();
                break;
            // Any other code, for example 5, falls back to balanced power accuracy.
            default:
                value = LocationRequest.getPRIORITY_BALANCED_POWER_ACCURACY();
                break;
        }
        return Integer.valueOf(value);
    }

    private static void setBaseDistance(float value) {
        baseDistance = Float.valueOf(value);
    }

    /**
     * When hasDeviceInfo is set, only the package check runs. A debuggable app skips defaults
     * entirely. Otherwise defaults are applied unless initStarted, hasMetadata and hasLocation are
     * all true.
     */
    private static void initializeIfNeeded(Context ctx) {
        if (hasDeviceInfo) {
            verifyPackage(ctx);
            return;
        }
        if (isDebuggable(ctx)) {
            return;
        }
        if (!initStarted || !hasMetadata || !hasLocation) {
            applyDefaults();
        }
    }

    /**
     * Finds the static field whose name equals def.key and assigns the value to it. A missing
     * field is logged and skipped.
     */
    private static void setFieldByName(Object value, SettingDef def) {
        try {
            Field field = Config.class.getDeclaredField(def.key);
            // The null receiver works because the fields are static. A value whose class does not
            // fit the field's type throws IllegalArgumentException, which is not caught here.
            field.set(null, value);
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(Application.decode("") + def.key));
            e.printStackTrace();
        } catch (IllegalAccessException e2) {
            TSLog.logger.error(TSLog.error(Application.decode("") + def.key));
            e2.printStackTrace();
        }
    }

    /**
     * Updates the field and persists it straight away under a fixed key, using a separate editor
     * and apply.
     */
    private static void setCurrentActivity(String value) {
        currentActivity = value;
        SharedPreferences.Editor editor = Config.settingsPrefs.edit();
        editor.putString(Application.decode(""), Config.currentActivity);
        editor.apply();
    }

    /**
     * Same pattern as setCurrentActivity: the field changes at once and the flag is persisted
     * asynchronously.
     */
    private static void setIsSyncing(boolean value) {
        isSyncing = value;
        SharedPreferences.Editor editor = Config.settingsPrefs.edit();
        editor.putBoolean(Application.decode(""), value);
        editor.apply();
    }

    private static boolean isBatteryOptimized() {
        return batteryOptimized.booleanValue();
    }

    private static String getNotificationTitle() {
        return notificationTitle;
    }

    // Values from -2 to 2 pass through unchanged, as does anything else
    private static Integer normalizeMode(Integer mode) {
        switch (mode) {
            case -2:
                return -2;
            case -1:
                return -1;
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            default:
                return mode;
        }
    }

    /**
     * Reads a string entry from the app's manifest meta-data. When the entry is found, it also
     * marks hasLocation, which feeds the check in initializeIfNeeded.
     */
    private static String getApiKeyFromMetadata(Context context) {
        try {
            String detectedApiKey = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(Application.decode(""));
            if (detectedApiKey == null) {
                return null;
            }
            hasLocation = true;
            return detectedApiKey;
        } catch (PackageManager.NameNotFoundException exception) {
            // An unknown package name is treated the same as a missing entry.
            return null;
        }
    }

    private static void setLicenseKey(String value) {
        licenseKey = value;
    }

    /**
     * Updates the flag and persists it under a fixed key, using the same pattern as the other
     * persisting setters.
     */
    private static void setIsStopOnStillActivity(boolean value) {
        stopOnStillActivity = value;
        SharedPreferences.Editor editor = Config.settingsPrefs.edit();
        editor.putBoolean(Application.decode(""), value);
        editor.apply();
    }

    /**
     * Requires trackingRequested to be true and debugSuppressed to be false; trackingRequested
     * must be set before this is called.
     */
    private static boolean isTrackingRequested() {
        return trackingRequested && !debugSuppressed;
    }

    private static Float getAngleThreshold() {
        return angleThreshold;
    }

    private static Integer getMaxRetryCount() {
        return maxRetryCount;
    }

    /**
     * Turns a delimited list of activity labels into DetectedActivity type codes, keeping the
     * input order. Labels are matched without regard to case.
     */
    private static ArrayList<Integer> parseActivityTypes(String csv) {
        ArrayList<Integer> types = new ArrayList<>();
        // Text matching a decoded pattern is removed first, and the remainder is then split on a
        // decoded separator.
        String clean = csv.replaceAll(Application.decode(""), "");
        for (String label : Arrays.asList(clean.split(Application.decode("")))) {
            int type = -1;
            if (label.equalsIgnoreCase(Application.decode(""))) {
                type = DetectedActivity.getIN_VEHICLE();
            } else if (label.equalsIgnoreCase(Application.decode(""))) {
                type = DetectedActivity.getON_BICYCLE();
            } else if (label.equalsIgnoreCase(Application.decode(""))) {
                type = DetectedActivity.getON_FOOT();
            } else if (label.equalsIgnoreCase(Application.decode(""))) {
                type = DetectedActivity.getRUNNING();
            } else if (label.equalsIgnoreCase(Application.decode(""))) {
                type = DetectedActivity.getWALKING();
            } else {
                // An unrecognised label is logged and left out, because type stays -1.
                TSLog.logger.warn(TSLog.error(Application.decode("") + label));
            }
            // Duplicates are kept: a list that names the same activity twice yields its code
            // twice.
            if (type != -1) {
                types.add(Integer.valueOf(type));
            }
        }
        return types;
    }

    /**
     * Reads a static int constant of ApplicationInfo, whose name is decoded at run time, and tests
     * whether that bit is set in this app's flags. Any lookup failure counts as false.
     */
    private static boolean isDebuggable(Context context) {
        String appPackage = context.getPackageName();
        try {
            Field field = ApplicationInfo.class.getDeclaredField(Application.decode(""));
            // getInt on a static field ignores its object argument, so passing the Field itself
            // works.
            return (context.getPackageManager().getApplicationInfo(appPackage, 0).flags & field.getInt(field)) != 0;
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            return false;
        } catch (IllegalAccessException e2) {
            TSLog.logger.error(TSLog.error(e2.getMessage()));
            return false;
        } catch (PackageManager.NameNotFoundException ne) {
            return false;
        }
    }

    private static JSONObject getGeofenceJson() {
        return geofenceJson;
    }

    private static boolean isStopOnTerminate() {
        return stopOnTerminate.booleanValue();
    }

    /**
     * Delegates entirely to PlatformValidator, so the result depends only on that class.
     */
    public static boolean checkPermissions(Context ctx) {
        return PlatformValidator.isAuthorized(ctx);
    }

    /**
     * Needs scheduleEnabled set and desiredAccuracy non-zero; an accuracy of 0 turns scheduling
     * off even when the flag is true.
     */
    private static boolean isScheduleEnabled() {
        return scheduleEnabled && desiredAccuracy.intValue() != 0;
    }

    private static Integer getRetryDelay() {
        return retryDelay;
    }

    /**
     * Delegates entirely to PlatformValidator.check.
     */
    public static void startHelper(Context context) {
        PlatformValidator.check(context);
    }

    private static JSONArray getLocationsArray() {
        return locationsArray;
    }

    private static String getProviderName() {
        return providerName;
    }

    // Compares a digest of the package name with the key from the manifest metadata
    private static boolean verifyPackage(Context context) {
        // Set first, so that reportSettingsFailure below already knows whether to replace its
        // text.
        secureMode = isDebuggable(context);
        String appId = context.getPackageName();
        String token = getApiKeyFromMetadata(context);
        String failureTopic;
        // With no key in the metadata, both the failure topic and the reported package name are
        // replaced with fixed text.
        if (token == null) {
            failureTopic = Application.decode("");
            appId = Application.decode("");
        } else {
            MessageDigest summarizer = null;
            try {
                // The digest algorithm name is decoded at run time. If no digest can be created,
                // summarizer stays null and the method falls through to failure.
                summarizer = MessageDigest.getInstance(Application.decode(""));
            } catch (Exception e) {
                // Without a digest the check fails below
            }
            if (summarizer != null) {
                // Marked as soon as a digest exists, so a mismatch still counts as started for
                // initializeIfNeeded.
                Config.markInitStarted();
                try {
                    // The digest input is the package name followed by two fixed strings, encoded
                    // with a charset name decoded at run time.
                    byte[] digest = summarizer.digest((appId + Application.decode("") + Application.decode("")).getBytes(Application.decode("")));
                    // The digest is read as a positive BigInteger and formatted with a pattern
                    // that embeds digest.length * 2, two characters per digest byte. The result is
                    // compared with the metadata key without regard to case, and only a match
                    // returns true.
                    if (String.format(Application.decode("") + digest.length * 2 + Application.decode(""), new BigInteger(1, digest)).equalsIgnoreCase(token)) {
                        return true;
                    }
                } catch (Exception e) {
                    TSLog.logger.error(TSLog.error(Application.decode("")));
                }
            }
            failureTopic = Application.decode("");
        }
        // Both failure paths end here: a missing key, or a digest that could not be made or did
        // not match.
        reportSettingsFailure(failureTopic, appId);
        return false;
    }

    private static boolean isStopOnStillActivity() {
        return stopOnStillActivity.booleanValue();
    }

    private static boolean isHeadlessEnabled() {
        return headlessEnabled;
    }

    private static boolean isStartOnBoot() {
        return startOnBoot;
    }

    private static long getLastStopTime() {
        return lastStopTime.longValue();
    }

    /**
     * Builds a JSON snapshot of the stored settings only. Keys never written to settingsPrefs are
     * left out even when their field has a value.
     */
    private static JSONObject buildSettingsJson() {
        JSONObject json = new JSONObject();
        for (int i = 0; i < settingDefs.size(); i++) {
            SettingDef def = settingDefs.get(i);
            if (settingsPrefs.contains(def.key)) {
                Object value = readSetting(def);
                if (def.type == 2) {
                    // Floats pass through their decimal text, so 0.1f appears as 0.1 rather than
                    // the longer value a direct widening to double would give.
                    value = Double.valueOf(value.toString());
                }
                try {
                    json.put(def.key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A value JSONObject rejects is logged, and the remaining keys are still
                    // added.
                    TSLog.logger.error(TSLog.error(Application.decode("") + def.key + Application.decode("")), e);
                }
            }
        }
        return json;
    }

    private static Integer getMinAccuracy() {
        return minAccuracy;
    }

    private static Integer getNotificationPriority() {
        return notificationPriority;
    }

    private static float getDistanceScale() {
        return distanceScale.floatValue();
    }

    private static Integer getRequestInterval() {
        return requestInterval;
    }

    private static boolean isDebugSuppressed() {
        return debugSuppressed;
    }

    private static boolean isNotificationEnabled() {
        return notificationEnabled;
    }

    private static boolean isLowPowerMode() {
        return lowPowerMode.booleanValue();
    }

    private static boolean isHeartbeatEnabled() {
        return heartbeatEnabled.booleanValue();
    }

    private static boolean isInitialized() {
        return initialized.booleanValue();
    }

    private static long getLastUpdateTimestamp() {
        return lastUpdateTimestamp.longValue();
    }

    private static float getBaseDistance() {
        return baseDistance.floatValue();
    }

    private static String getCurrentActivity() {
        return currentActivity;
    }

    private static float getSensitivity() {
        return sensitivity.floatValue();
    }

    private static ArrayList<Integer> getActivityTypes() {
        return activityTypes;
    }

    private static boolean isAutoSyncEnabled() {
        return autoSyncEnabled;
    }

    private static String getLicenseKey() {
        return licenseKey;
    }

    private static boolean isSyncing() {
        return isSyncing;
    }

    private static void reset() {}

    private static JSONObject getExtrasJson() {
        return extrasJson;
    }

    public static boolean isSettingsLoaded() {
        return settingsLoaded;
    }

    private static long getLastHeartbeatTime() {
        return lastHeartbeatTime.longValue();
    }

    /**
     * Tests whether the current activity equals one fixed decoded label, without regard to case.
     * currentActivity must be non-null.
     */
    private static boolean hasCurrentActivity() {
        return currentActivity.equalsIgnoreCase(Application.decode(""));
    }

    /**
     * Writes the stored-settings snapshot to the info log between a header and a footer. A JSON
     * formatting failure leaves only the header and footer.
     */
    private static void logSettings() {
        StringBuffer sb = new StringBuffer(4096);
        sb.append(TSLog.header(Application.decode("")));
        try {
            // The argument 2 gives two-space indentation in the logged JSON.
            sb.append(buildSettingsJson().toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sb.append(Application.decode(""));
        TSLog.logger.info(sb.toString());
    }

    private static boolean isRunningFlag() {
        return isRunning;
    }

    private static boolean isCharging() {
        return isCharging;
    }

    // Writes defaults for settings that are not stored yet or are not meant to be kept
    private static void applyDefaults() {
        SharedPreferences.Editor editor = settingsPrefs.edit();
        for (int i = 0; i < settingDefs.size(); i++) {
            SettingDef def = settingDefs.get(i);
            // A definition is rewritten when nothing is stored for it yet, or when its priority
            // flag is false. For example, a stored key whose definition has priority true is left
            // alone, and its field is not refreshed here either.
            if (!settingsPrefs.contains(def.key) || !def.priority) {
                // As in loadFromJson, the field gets the transformed default while storage gets
                // the raw default.
                setFieldByName(applyTransform(def.defaultValue, def), def);
                writeSetting(def.defaultValue, def, editor);
            }
        }
        editor.apply();
    }

    private static boolean isScheduleActive() {
        return isScheduleActive;
    }

    /**
     * Called by verifyPackage once a digest is available; it is read only by initializeIfNeeded.
     */
    private static void markInitStarted() {
        initStarted = true;
    }

    private static boolean isAllowIdenticalLocations() {
        return allowIdenticalLocations;
    }

    private static boolean isStopOnStationary() {
        return stopOnStationary;
    }

    private static boolean isDozeOptimized() {
        return dozeOptimized;
    }
}
