/*
 * Static helpers for the game surface and renderer: key-code translation, calendar and clock
 * reads, app metadata lookup, memory and device queries, Base64 conversion and starting views
 * through intents. Most helpers reach the running activity through the static
 * GameSurfaceView.activity, so they work only after the surface view has set it. mapKeyCode keeps
 * state between a key-down and its matching key-up in backPressed and KeyState. collectGarbage
 * clears stateFlags bit 16, which requestGcFlag sets and GameSurfaceView.runFrame tests.
 */
package com.VelmeTec;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;
import android.widget.Toast;

import com.VelmeTec.gl.GlState;
import com.VelmeTec.k.NetworkState;
import com.bravotix.KeyState;
import com.facebook.android.R;

import java.util.Calendar;
import java.util.Locale;

public final class DeviceUtils {
    /**
     * Set when key 4 goes down with Alt on a device with FEATURE_DEVICE_R800, so that the matching
     * key-up also maps to 22 rather than 28; that key-up clears it.
     */
    private static boolean backPressed = false;
    /**
     * Parallel to metaResIds: the index of a matching key here picks the entry at the same index
     * there.
     */
    private static final String metaKeys[] = { "AppName", "AppDescription", "AppVersion", "AppVendor", "AppLink", "MIDlet-Icon", "MIDlet-Data-Size", "AppSupport" };
    /**
     * A value of 0 or more is a string resource id, -2 means read from the package manager
     * (handled for "AppVersion" and "AppName"), and -1 leaves the result null.
     */
    private static final int metaResIds[] = { R.string.AppName, R.string.AppDescription, -2, R.string.AppVendor, R.string.AppLink, -1, -1, R.string.AppSupport };
    private static String cachedString = null;
    private static Class launchClass;

    /**
     * Translates a platform key code into the game's code, and codes not listed come back
     * unchanged; for example 9 gives 19 and 15 gives 20. Key 4 gives 28, except on
     * FEATURE_DEVICE_R800 devices, where a down with Alt gives 22 and so does the up that follows
     * it.
     */
    public static int mapKeyCode(int keyCode, boolean altPressed, boolean down) {
        switch (keyCode) {
            case 4:
                if ((FeatureFlags.featureFlags & FeatureFlags.FEATURE_DEVICE_R800) != 0) {
                    if (!down) {
                        if (backPressed) {
                            backPressed = false;
                            // The alternate mapping is cleared together with backPressed, so it
                            // lasts for one press only.
                            KeyState.hasAlternate = false;
                            return 22;
                        }
                        // An up without a prior Alt-down breaks to the final return and gives 28,
                        // matching what the down produced.
                        keyCode = 28;
                        break;
                    } else if (altPressed) {
                        backPressed = true;
                        KeyState.hasAlternate = true;
                        KeyState.alternateKey = 22;
                        return 22;
                    } else {
                        return 28;
                    }
                } else {
                    return 28;
                }
            case 9:
                return 19;
            case 11:
                return 21;
            case 12:
                return 23;
            case 13:
                return 22;
            case 15:
                return 20;
        }
        return keyCode;
    }

    public static long uptimeMillis() {
        return SystemClock.elapsedRealtime();
    }

    public static long startOfDay(long millis) {
        Calendar instance = Calendar.getInstance();
        // Zero is taken as "use the current time", so the epoch instant itself cannot be passed.
        if (millis != 0) {
            instance.setTimeInMillis(millis);
        }
        instance.set(Calendar.HOUR_OF_DAY, 0);
        instance.clear(Calendar.MINUTE);
        instance.clear(Calendar.SECOND);
        instance.clear(Calendar.MILLISECOND);
        // Forcing DAY_OF_WEEK moves the date to the locale's first day of the same week, so the
        // result is midnight at the start of the week, not of the given day.
        instance.set(Calendar.DAY_OF_WEEK, instance.getFirstDayOfWeek());
        return instance.getTimeInMillis();
    }

    /**
     * Matches key against metaKeys without regard to case and reads the value its metaResIds entry
     * points to. The result is null for unknown keys, for -1 entries, and when a package-manager
     * read throws.
     */
    public static String getAppMeta(String key) {
        String name = null;
        PackageManager packageManager = GameSurfaceView.activity.getPackageManager();
        for (int i = 0; i < metaKeys.length; i++) {
            if (key.equalsIgnoreCase(metaKeys[i])) {
                if (metaResIds[i] >= 0) {
                    name = GameSurfaceView.activity.getResources().getString(metaResIds[i]);
                } else if (metaResIds[i] == -2) {
                    try {
                        if (key.equals("AppVersion")) {
                            name = packageManager.getPackageInfo(GameSurfaceView.activity.getPackageName(), 0).versionName;
                        } else if (key.equals("AppName")) {
                            name = (String) packageManager.getApplicationLabel(packageManager.getApplicationInfo(GameSurfaceView.activity.getPackageName(), 0));
                        }
                    } catch (Exception ex) {}
                }
            }
        }
        if (name != null) {
            return name;
        }
        return null;
    }

    /**
     * When text is null, the key is looked up as app metadata instead. Otherwise text must begin
     * with the key and a colon, compared without case, and the rest is returned trimmed and
     * lower-cased: text "Name: Foo " with key "name" gives "foo". Any other text gives null.
     */
    public static String parseKeyValue(String text, String key) {
        if (text == null) {
            return getAppMeta(key);
        }
        String prefix = key.toLowerCase() + ":";
        if (text != null) {
            String lowerCase = text.toLowerCase();
            if (lowerCase.startsWith(prefix)) {
                return lowerCase.substring(prefix.length(), lowerCase.length()).trim();
            }
        }
        return null;
    }

    /**
     * Always writes to the start of dest; src and dest must be arrays of compatible types, as
     * System.arraycopy requires.
     */
    public static void copyArray(Object src, int srcPos, Object dest, int length) {
        System.arraycopy(src, srcPos, dest, 0, length);
    }

    /**
     * Returns null instead of throwing when the resource lookup fails.
     */
    public static String[] getStringArray2(int resId) {
        String[] ret = null;
        try {
            ret = GameSurfaceView.activity.getResources().getStringArray(resId);
        } catch (Exception ex) {
        }
        return ret;
    }

    /**
     * Calendar numbers Sunday 1 through Saturday 7; subtracting 1 and turning 0 into 7 gives
     * Monday 1 through Sunday 7. A millis of 0 means now.
     */
    public static int getDayOfWeek(long millis) {
        Calendar instance = Calendar.getInstance();
        if (millis != 0) {
            instance.setTimeInMillis(millis);
        }
        int result = instance.get(Calendar.DAY_OF_WEEK) - 1;
        return result == 0 ? 7 : result;

    }

    /**
     * Clearing bit 16 marks the request from requestGcFlag as served, so runFrame does not collect
     * again for it.
     */
    public static void collectGarbage() {
        try {
            System.gc();
        } catch (Exception ex) {
        }
        GameSurfaceView.stateFlags &= -17;
    }

    /**
     * Ignores null and swallows any failure to start the activity, unlike openUri, which lets
     * exceptions propagate to the caller.
     */
    public static void openUrl(String url) {
        if (url != null) {
            try {
                GameSurfaceView.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception ex) {
            }
        }
    }

    /**
     * True for the raw codes that mapKeyCode translates, for 19 to 22 and 28 which it produces,
     * and for 66. The key handlers consume these codes instead of passing them to the view.
     */
    public static boolean isNavigationKey(int keyCode) {
        switch (keyCode) {
            case 4:
            case 9:
            case 11:
            case 12:
            case 13:
            case 15:
            case 19:
            case 20:
            case 21:
            case 22:
            case 28:
            case 66:
                return true;
            default:
                return false;
        }
    }

    public static void requestGcFlag() {
        GameSurfaceView.stateFlags |= 16;
    }

    public static void openUri(String uri) {
        GameSurfaceView.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    /**
     * freeMemory and totalMemory describe the heap the runtime has currently allocated, not the
     * maximum it may grow to.
     */
    public static long getFreeMemory() {
        return Runtime.getRuntime().freeMemory();
    }

    public static boolean isDevice(String s) {
        return s.equalsIgnoreCase(Build.MODEL);
    }

    public static long getTotalMemory() {
        return Runtime.getRuntime().totalMemory();
    }

    public static String base64Encode(String data) {
        // Base64.DEFAULT output includes line breaks. The text is converted to bytes with the
        // platform default charset.
        return Base64.encodeToString(data.getBytes(), Base64.DEFAULT);
    }

    public static long getCurrentTime() {
        return Calendar.getInstance().getTimeInMillis();
    }

    /**
     * The decoded bytes become text with the platform default charset, as in base64Encode.
     */
    public static String base64Decode(String data) {
        return new String(Base64.decode(data, Base64.DEFAULT));
    }

    public static int getYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    public static byte getWeekOfYear() {
        // WEEK_OF_YEAR is at most 53 and so fits a byte.
        return (byte) Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);
    }

    public static String getLanguage2() {
        return Locale.getDefault().getLanguage();
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of launchClass to the front and finishes
     * the activities above it instead of stacking a new one; runFrame calls this when stateFlags
     * bit 2048 is set.
     */
    protected static void launchMainActivity() {
        Intent intent = new Intent(GameSurfaceView.activity, launchClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        GameSurfaceView.activity.startActivity(intent);
    }

    /**
     * A network type of -1 counts as no connection, and any other value counts as connected.
     */
    public static boolean isNetworkAvailable() {
        return NetworkState.getNetworkType() != -1;
    }

    public static void showSupportToast() {
        // Toasts must be created on the UI thread. The heap total is shown in KB, so 33554432
        // bytes prints as 32768KB.
        GameSurfaceView.activity.runOnUiThread(new Runnable() {
            public final void run() {
                String supportText = DeviceUtils.getAppMeta("AppSupport");
                Toast.makeText(GameSurfaceView.activity, supportText, Toast.LENGTH_LONG).show();
                String deviceInfo = DeviceUtils.getModel() + "," + DeviceUtils.getManufacturer() + "," + GlState.getRenderer() + "," + DeviceUtils.getLanguage2() + "," + String.valueOf(DeviceUtils.getTotalMemory() / 1024) + "KB";
                Toast.makeText(GameSurfaceView.activity, deviceInfo, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Returns the trimmed name of the first account of type "com.google", or null when there is
     * none; the array entries are nulled after reading.
     */
    public static String getGoogleAccount() {
        String s = null;
        Account[] accountsByType = AccountManager.get(GameSurfaceView.getAppContext()).getAccountsByType("com.google");
        if (accountsByType.length > 0) {
            s = accountsByType[0].name.trim();
            int i = 0;
            for (i = 0; i < accountsByType.length; i++) {
                accountsByType[i] = null;
            }
        }
        return s;
    }
}
