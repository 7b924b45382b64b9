/*
 * Decides whether the host app may use this library by matching an API key from the app's manifest
 * meta-data against a digest built from a verifier string and the package name. It also detects
 * which of several SDKs is on the classpath by trying to load marker classes. The SDK found picks
 * the verifier string, and getPlatform reports the matching platform name. isAuthorized runs
 * verifyPackage at most once per success, using static state: checked, metaDataFound and
 * available. Failures are logged and shown through an ErrorNotifier that is posted to the
 * main-thread handler.
 */
package com.dorbefen.locationmanager.security;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.ErrorNotifier;
import com.dorbefen.tslocationmanager.Application;
import com.dorbefen.xms.g.utils.GlobalEnvSetting;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

public class PlatformValidator {

    public static String getPlatform() {
        // Probes the SDKs in a fixed order (tertiary, primary, secondary, quinary, quaternary) and
        // returns the name for the first one that is present, or the last name when none is found;
        // verifyPackage uses the same order.
        return Application.decode(hasTertiarySdk() ? ""
                : hasPrimarySdk() ? ""
                : hasSecondarySdk() ? ""
                : hasQuinarySdk() ? ""
                : hasQuaternarySdk() ? ""
                : "");
    }

    private static final String primarySdkName = Application.decode("");
    private static final String secondarySdkName = Application.decode("");
    private static final String tertiarySdkName = Application.decode("");
    private static final String quaternarySdkName = Application.decode("");
    private static final String quinarySdkName = Application.decode("");
    private static final String senarySdkName = Application.decode("");

    private static final String signatureAlgorithm = Application.decode("");
    private static final String signatureKeyName = Application.decode("");

    private static final String hashClassName = Application.decode("");
    private static final String hashMethodName = Application.decode("");
    private static final String hashEncodingName = Application.decode("");
    private static final String digestMethodName = Application.decode("");
    private static final String debugFlagName = Application.decode("");

    private static final String packageSeparator = Application.decode("");
    private static final String logTagName = Application.decode("");
    private static final String errorPrefix = Application.decode("");
    private static final String warningPrefix = Application.decode("");
    private static final String metaDataFieldName = Application.decode("");
    private static final String applicationIdName = Application.decode("");
    private static final String platformPrefix = Application.decode("");
    private static final String platformSuffix = Application.decode("");
    private static final String fallbackMetaDataKey = Application.decode("");
    private static final String fallbackPlatformName = Application.decode("");

    // Trailing package segments that may be stripped before verifying again
    private static final List<String> knownSuffixes = Arrays.asList(new String[]{Application.decode(""), Application.decode(""), Application.decode(""), Application.decode(""), Application.decode(""), Application.decode(""), Application.decode("")});

    // Stores check result, to prevent unnecessary validation
    private static boolean checked = false;
    /**
     * Set to true by readApiKey only when a key string is found, and never reset, so it stays true
     * after one successful read.
     */
    private static boolean metaDataFound = false;
    /**
     * Holds the result of the most recent verifyPackage call.
     */
    private static boolean available = false;
    private static Handler mainHandler;

    /**
     * Runs verifyPackage only while checked is false, so a cached pass skips the manifest read and
     * the digest work on later calls.
     */
    public static boolean isAuthorized(Context context) {
        // Perform authorization check if not yet validated
        if (!checked) {
            available = verifyPackage(context);
        }
        // A debuggable app is always authorized, but verification has still run above, so its
        // errors are still reported.
        return isDebuggable(context) || (checked && available && metaDataFound);
    }

    public static void check(Context context) {
        isAuthorized(context);
    }

    /**
     * Created lazily on first use and bound to the main looper, so anything posted to it runs on
     * the UI thread.
     */
    public static Handler getHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    private static boolean verifyPackage(Context context) {
        String verifier;
        // The index is used only for the debug log below. An HMS environment keeps the initial 4,
        // and the fallback branch gives -2.
        int index = 4;

        if (GlobalEnvSetting.isHms()) {
            verifier = Application.decode("");
        } else {
            if (hasTertiarySdk()) {
                index = 3;
                verifier = Application.decode("");
            } else if (hasPrimarySdk()) {
                index = 4;
                verifier = Application.decode("");
            } else if (hasSecondarySdk()) {
                index = 1;
                verifier = Application.decode("");
            } else if (hasQuinarySdk()) {
                index = 2;
                verifier = Application.decode("");
            } else if (hasQuaternarySdk()) {
                index = -1;
                verifier = Application.decode("");
            } else {
                // fallback
                index = -2;
                verifier = Application.decode("");
            }
        }

        TSLog.logger.debug(Application.decode("") + index);

        String packageName = context.getPackageName();
        String apiKey = readApiKey(context);
        boolean isDebuggable = isDebuggable(context);

        // Marked checked before the key test. The failure paths below clear the flag again in
        // non-debuggable builds, so only a pass, or any result in a debuggable build, is cached.
        markChecked();

        if (apiKey == null) {
            // Replaces a placeholder in the message with text that depends on whether the
            // environment is HMS.
            String errorMsg = Application.decode("").replace(Application.decode(""), Application.decode((GlobalEnvSetting.isHms() ? "" : "")));
            reportError(context, Application.decode(""), errorMsg);
            // Outside debuggable builds the result is not cached, so the check runs again.
            if (!isDebuggable) {
                checked = false;
            }
            return false;
        }
        try {
            // Exact package-name
            if (verifySignature(packageName, verifier, apiKey)) {
                return true;
            }

            // Retry with the last package segment removed when it is a known suffix.
            String[] segments = packageName.split(Application.decode(""));
            // split takes a regular expression, so the separator string is matched as a regex. A
            // name with no separator yields one segment, which is then its own suffix.
            String suffix = segments[(segments.length - 1)];
            if (knownSuffixes.contains(suffix)) {
                // Drops the last segment. For example, segments [x, y, z] with z in knownSuffixes
                // are rejoined as x and y with the separator between them, and that name is
                // verified again.
                List<String> list = Arrays.asList(Arrays.copyOf(segments, segments.length - 1));
                String originalPackageName = join(list, Application.decode(""));
                if (verifySignature(originalPackageName, verifier, apiKey)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Any exception from splitting or hashing is only logged, and control falls through to
            // the failure report below.
            Log.e(Application.decode(""), TSLog.error(Application.decode("") + e.getMessage()));
        }

        // The reported message includes the API key that failed.
        String errorMsg = Application.decode("") + apiKey;
        reportError(context, Application.decode(""), errorMsg);
        // Outside debuggable builds the result is not cached, so the check runs again.
        if (!isDebuggable) {
            checked = false;
        }
        return false;
    }

    /**
     * Puts delim between elements only, not before the first one. An empty list gives "", and [a,
     * b] gives a, then delim, then b.
     */
    private static String join(List<String> list, String delim) {
        StringBuilder buf = new StringBuilder();
        boolean first = true;
        for (String s : list) {
            if (first) {
                first = false;
            } else {
                buf.append(delim);
            }
            buf.append(s);
        }
        return buf.toString();
    }

    private static String readApiKey(Context context) {
        try {
            // GET_META_DATA is required, because without it ai.metaData is not filled in.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = ai.metaData;
            if (metaData == null) {
                return null;
            }

            String apiKey = null;
            // In a GMS environment the first key takes precedence and the second is a fallback. In
            // an HMS environment only one key is checked, and in any other environment no key is
            // read.
            if (GlobalEnvSetting.isGms()) {
                if (metaData.containsKey(Application.decode("")))  {
                    // getString returns null when the value under the key is not a String, so such
                    // an entry counts as no key.
                    apiKey = metaData.getString(Application.decode(""));
                } else if (metaData.containsKey(Application.decode(""))) {
                    apiKey = metaData.getString(Application.decode(""));
                }
            } else if (GlobalEnvSetting.isHms()) {
                if (metaData.containsKey(Application.decode(""))) {
                    apiKey = metaData.getString(Application.decode(""));
                }
            }

            if (apiKey != null) {
                metaDataFound = true;
                return apiKey;
            } else {
                return null;
            }

        } catch (PackageManager.NameNotFoundException e) {
            reportError(context, Application.decode(""), e.getMessage());
        }
        return null;
    }

    private static void markChecked() {
        checked = true;
    }

    /**
     * Writes a boxed error block to the log, adding an extra row when the app is debuggable. It
     * then posts an ErrorNotifier to the main handler, so the notification runs on the UI thread
     * whichever thread reported the error.
     */
    private static void reportError(final Context context, String reason, String errorMessage) {
        StringBuffer output = new StringBuffer();

        String packageName = context.getPackageName();
        String mainMessage = Application.decode("") + packageName;
        output.append(TSLog.header(reason + mainMessage));
        output.append(TSLog.boxRow(errorMessage));

        if (isDebuggable(context)) {
            output.append(TSLog.boxRow(Application.decode("")));
        }
        output.append(Application.decode(""));
        Log.e(Application.decode(""), output.toString());
        getHandler().post(new ErrorNotifier(context, reason, errorMessage));
    }

    /**
     * Concatenates the verifier, a separator, the package name and two more fixed pieces, hashes
     * the result, and compares the formatted digest with the manifest key, ignoring case.
     */
    private static boolean verifySignature(String aPackage, String str, String apiKey) {
        StringBuilder sb = new StringBuilder();
        sb.append(str);
        sb.append(Application.decode(""));
        sb.append(aPackage);
        sb.append(Application.decode(""));
        sb.append(Application.decode(""));

        byte[] data = computeHash(sb.toString());
        if (data != null) {
            // BigInteger(1, data) reads the bytes as a non-negative number. The width term built
            // into the format string is twice the byte count, so 32 bytes give 64.
            String digest = String.format(Application.decode("") + (data.length * 2) + Application.decode(""), new Object[]{new BigInteger(1, data)});

            // Case insensitive comparison
            return digest.equalsIgnoreCase(apiKey);
        }
        // A failed hash (null) never matches.
        return false;
    }

    /**
     * Reads an int constant from ApplicationInfo by reflection, looking up the field by name, and
     * tests the app's flags against it. Returns false when the package or the field cannot be
     * found.
     */
    private static boolean isDebuggable(Context context) {
        boolean result = false;
        String packageName = context.getPackageName();
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            try {
                Field debugFlagField = ApplicationInfo.class.getDeclaredField(Application.decode(""));
                debugFlagField.getInt(debugFlagField);
                int applicationFlags = applicationInfo.flags;
                int debugFlagValue = debugFlagField.getInt(debugFlagField);
                if ((applicationFlags & debugFlagValue) != 0) {
                    result = true;
                }
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return result;
    }

    // Invoke digest via reflection
    private static byte[] computeHash(String message) {
        byte[] result = null;
        try {
            Class<?> hashClass = Class.forName(Application.decode(""));
            Method encodeMethod = hashClass.getMethod(Application.decode(""), new Class[]{String.class});
            Method digestMethod = hashClass.getMethod(Application.decode(""), new Class[]{byte[].class});
            result = (byte[]) digestMethod.invoke(
                    encodeMethod.invoke(hashClass, Application.decode("")),
                    new Object[]{message.getBytes(Application.decode(""))}
            );
        } catch (ClassNotFoundException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (NoSuchMethodException e2) {
            Log.e(Application.decode(""), Application.decode("") + e2.getMessage());
        } catch (IllegalAccessException e3) {
            Log.e(Application.decode(""), Application.decode("") + e3.getMessage());
        } catch (InvocationTargetException e4) {
            Log.e(Application.decode(""), Application.decode("") + e4.getMessage());
        } catch (Exception e5) {
            Log.e(Application.decode(""), Application.decode("") + e5.getMessage());
        }
        return result;
    }

    /**
     * Class.forName with one argument also initializes the class when it loads, and only
     * ClassNotFoundException maps to false.
     */
    private static boolean isClassPresent(String str) {
        boolean result = false;
        try {
            Class.forName(str);
            result = true;
        } catch (ClassNotFoundException e) {
        }
        return result;
    }

    private static boolean hasPrimarySdk() {
        return isClassPresent(Application.decode(""));
    }

    private static boolean hasSecondarySdk() {
        // Either of the two marker classes is enough to detect this SDK; the same holds for the
        // tertiary and quinary checks.
        return isClassPresent(Application.decode("")) || isClassPresent(Application.decode(""));
    }

    private static boolean hasTertiarySdk() {
        return isClassPresent(Application.decode("")) || isClassPresent(Application.decode(""));
    }

    private static boolean hasQuaternarySdk() {
        return isClassPresent(Application.decode(""));
    }

    private static boolean hasQuinarySdk() {
        return isClassPresent(Application.decode("")) || isClassPresent(Application.decode(""));
    }

}
