package com.alnolia.anime.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.DisplayMetrics;
import android.view.Display;

import com.alnolia.mediaserver.download.TaskUtils;
import com.alnolia.mediaserver.downloadengine.StorageStats;

import org.apache.http.NameValuePair;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Static helpers shared by the screens. Times from the server (publishAt, dates) are milliseconds.
 */
public class AppUtils {

    /**
     * The year the server's new-season list belongs to; 0 until that list has loaded.
     */
    public static int currentYear;

    /**
     * Indexed by Calendar.DAY_OF_WEEK - 1, where Sunday is 1, so Sunday must stay first.
     */
    private static final String[] WEEKDAYS = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
    /**
     * Keys are never removed, so addUnique gives true once per key for the life of the process.
     */
    private static final Set<String> uniques = new HashSet<String>();
    // The version check is made once per process; null until then.
    private static Boolean versionChanged;

    private AppUtils() {
    }

    /**
     * True when the stored version differs from the running one. The first call stores the running
     * version, so later calls in the same process give the same answer.
     */
    public static synchronized boolean checkVersionChanged(Context context) {
        if (versionChanged == null) {
            PlaybackSettings settings = PlaybackSettings.getInstance(context);
            String version = getVersionName(context);
            // A stored version that is null or different counts as changed. getVersionName never
            // returns null, so equals cannot throw here.
            versionChanged = !version.equals(settings.getVersion());
            if (versionChanged) {
                settings.setVersion(version);
            }
        }
        return versionChanged;
    }

    /**
     * True the first time a key is added in this process.
     */
    public static synchronized boolean addUnique(String key) {
        return uniques.add(key);
    }

    /**
     * Reads the device clock, unlike the currentYear field, which follows the server's list.
     */
    public static int getCurrentYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    public static String formatTime(String pattern, long time) {
        // Each call builds its own formatter, since a SimpleDateFormat must not be shared across
        // threads unguarded. The device's default time zone applies.
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(time));
    }

    public static String formatDateShort(long time) {
        return formatTime("MM-dd", time);
    }

    public static int getYear(long time) {
        return toCalendar(time).get(Calendar.YEAR);
    }

    public static String getWeekdayName(long time) {
        return WEEKDAYS[toCalendar(time).get(Calendar.DAY_OF_WEEK) - 1];
    }

    public static boolean isSameDay(long time1, long time2) {
        Calendar c1 = toCalendar(time1);
        Calendar c2 = toCalendar(time2);
        // Day boundaries follow the default time zone, so 23:59 and 00:01 of the next day count as
        // different days.
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    private static Calendar toCalendar(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return c;
    }

    /**
     * Joins the items with the separator; a null array gives "".
     */
    public static String join(String separator, String[] items) {
        if (items == null) {
            return "";
        }
        return TextUtils.join(separator, items);
    }

    public static String orUnknown(String text) {
        return TextUtils.isEmpty(text) ? "未知" : text;
    }

    /**
     * The rating as text with its integer part in the given pixel size, e.g. "8.5" with "8" enlarged.
     */
    public static CharSequence buildSizedText(float rating, int integerPx) {
        String text = String.valueOf(rating);
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        // String.valueOf(float) gives "8.0" for whole ratings. NaN and Infinity have no dot, so
        // then the whole text is enlarged.
        int dotIndex = text.indexOf('.');
        if (dotIndex < 0) {
            dotIndex = text.length();
        }
        ssb.setSpan(new AbsoluteSizeSpan(integerPx), 0, dotIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ssb;
    }

    /**
     * Bytes in the largest fitting unit, e.g. 1572864 with 2 decimals gives "1.50MB".
     */
    public static String formatFileSize(long size, int decimals) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = size;
        int unit = 0;
        // Division stops at TB, so larger sizes show as thousands of TB. Negative sizes stay in B.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.US keeps "." as the decimal separator whatever the device locale.
        return String.format(Locale.US, "%." + decimals + "f%s", value, units[unit]);
    }

    /**
     * The mounted storage volumes downloads can go to, internal first.
     */
    public static List<StorageStats> getDownloadEntries(Context context) {
        return TaskUtils.getStorageVolumes(context);
    }

    /**
     * The versionName of the installed package, "" when it cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getMacAddress(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // Gives "" when there is no Wi-Fi service, no connection info or no address.
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        String mac = info == null ? null : info.getMacAddress();
        return mac == null ? "" : mac;
    }

    /**
     * The UMENG_CHANNEL meta-data of the manifest, "" when absent.
     */
    public static String getUmengChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // A numeric meta-data value comes back as a number, hence String.valueOf.
            if (info.metaData != null && info.metaData.get("UMENG_CHANNEL") != null) {
                return String.valueOf(info.metaData.get("UMENG_CHANNEL"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // no meta-data
        }
        return "";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * Meizu devices with a SmartBar: their Build has hasSmartBar().
     */
    public static boolean hasSmartBar() {
        try {
            // hasSmartBar is static, so it is invoked on null. If the method is missing or the
            // call fails, only the "mx2" device counts.
            return (Boolean) Build.class.getMethod("hasSmartBar").invoke(null);
        } catch (Exception e) {
            return "mx2".equals(Build.DEVICE);
        }
    }

    /**
     * True when the display has on-screen navigation keys: the real size exceeds the usable size.
     */
    public static boolean hasSoftKeys(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics real = new DisplayMetrics();
        // getRealMetrics needs API 17 or later.
        display.getRealMetrics(real);
        DisplayMetrics usable = new DisplayMetrics();
        display.getMetrics(usable);
        return real.widthPixels > usable.widthPixels || real.heightPixels > usable.heightPixels;
    }

    /**
     * Devices before Honeycomb, which play through the web page only.
     */
    public static boolean isLegacyDevice() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
    }

    public static void startActivityWithBundle(Context context, Class<?> cls, Bundle bundle) {
        Intent intent = new Intent(context, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // A start from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or the platform
        // refuses it.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Starts the activity with each pair as a String extra.
     */
    public static void startActivityWithParams(Activity activity, Class<?> cls, NameValuePair... params) {
        Intent intent = new Intent(activity, cls);
        // A null value is put as a null String extra.
        for (NameValuePair pair : params) {
            intent.putExtra(pair.getName(), pair.getValue());
        }
        activity.startActivity(intent);
    }
}
