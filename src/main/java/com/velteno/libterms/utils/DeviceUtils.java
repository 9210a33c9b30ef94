/*
 * Answers two questions about the running app: whether the device's platform API level meets a
 * given minimum, and what name to use for the app, falling back to its package name when no better
 * one is found.
 */
package com.velteno.libterms.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Utility class for querying the device API level and the application name.
 */
public class DeviceUtils {

    private DeviceUtils() {

    }

    /**
     * Compares inclusively against Build.VERSION.SDK_INT, so asking for 16 on an API 16 device
     * returns true.
     */
    public static boolean isRunningOnDeviceWithMinimumAPILevel(final int requiredMinimumAPILevel) {
        return Build.VERSION.SDK_INT >= requiredMinimumAPILevel;
    }

    public static String getApplicationName(Context context) {
        final PackageManager packageManager = context.getPackageManager();

        // The package name is the default result, kept when the lookup throws or when the
        // ApplicationInfo name is null or empty.
        String applicationName = context.getPackageName();
        try {
            final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if ((applicationInfo.name != null) && !applicationInfo.name.isEmpty()) {
                applicationName = applicationInfo.name;
            }
        } catch (final PackageManager.NameNotFoundException e) {
            // The failure is only logged, so the caller gets the package name instead of an
            // exception.
            TermsLog.e(TermsLog.LOG_TAG, "Unable to get app name from package - " + e.getLocalizedMessage());
        }

        return applicationName;
    }

}
