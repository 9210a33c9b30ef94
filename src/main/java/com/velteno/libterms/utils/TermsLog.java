/*
 * Wraps android.util.Log with per-call switches. Each level has overloads that fill in an enabled
 * flag and a logThread flag, and only the four-argument version decides whether to write. Verbose,
 * debug and info default to disabled, so their two-argument calls print nothing, while warn and
 * error default to enabled. publicAPI ignores the switches and always writes at info level.
 */
package com.velteno.libterms.utils;

import android.util.Log;

/**
 * Simple class for handling logging behaviour within the Terms library.
 */
public class TermsLog {

    /**
     * Shared default tag, used by DeviceUtils when it logs a failed app-name lookup.
     */
    public static final String LOG_TAG = "Terms";

    private TermsLog() {

    }

    /**
     * Logs at info level unconditionally, unlike i(tag, message), which is disabled by default.
     */
    public static int publicAPI(String tag, String message) {
        return Log.i(tag, message);
    }

    public static int v(String tag, String message) {
        return v(tag, message, false, false);
    }

    public static int v(String tag, String message, boolean enabled) {
        return v(tag, message, enabled, false);
    }

    /**
     * Returns the byte count from Log.v when the message is written, or 0 when disabled, so a 0
     * also marks a suppressed message.
     */
    public static int v(String tag, String message, boolean enabled, boolean logThread) {
        int result = 0;

        if (enabled) {
            if (logThread) {
                // Prefixes the current thread's description and a space, so messages from
                // different threads can be told apart.
                message = Thread.currentThread().toString() + " " + message;
            }
            result = Log.v(tag, message);
        }

        return result;
    }

    /**
     * Disabled by default, so the library's plain d calls, such as those in SharedPreferencesUtils
     * and LocalisationResourceUtils, return 0 and log nothing.
     */
    public static int d(String tag, String message) {
        return d(tag, message, false, false);
    }

    public static int d(String tag, String message, boolean enabled) {
        return d(tag, message, enabled, false);
    }

    public static int d(String tag, String message, boolean enabled, boolean logThread) {
        int result = 0;

        if (enabled) {
            if (logThread) {
                message = Thread.currentThread().toString() + " " + message;
            }
            result = Log.d(tag, message);
        }

        return result;
    }

    /**
     * Like v and d, the two-argument info call is off unless a caller passes enabled as true.
     */
    public static int i(String tag, String message) {
        return i(tag, message, false, false);
    }

    public static int i(String tag, String message, boolean enabled) {
        return i(tag, message, enabled, false);
    }

    public static int i(String tag, String message, boolean enabled, boolean logThread) {
        int result = 0;

        if (enabled) {
            if (logThread) {
                message = Thread.currentThread().toString() + " " + message;
            }
            result = Log.i(tag, message);
        }

        return result;
    }

    /**
     * Warnings default to enabled, unlike v, d and i, so the locale-mismatch warning in
     * LocalisationResourceUtils is written.
     */
    public static int w(String tag, String message) {
        return w(tag, message, true, false);
    }

    public static int w(String tag, String message, boolean enabled) {
        return w(tag, message, enabled, false);
    }

    public static int w(String tag, String message, boolean enabled, boolean logThread) {
        int result = 0;

        if (enabled) {
            if (logThread) {
                message = Thread.currentThread().toString() + " " + message;
            }
            result = Log.w(tag, message);
        }

        return result;
    }

    /**
     * Errors default to enabled, so the catch blocks in DeviceUtils and SharedPreferencesUtils
     * always reach the log.
     */
    public static int e(String tag, String message) {
        return e(tag, message, true, false);
    }

    public static int e(String tag, String message, boolean enabled) {
        return e(tag, message, enabled, false);
    }

    public static int e(String tag, String message, boolean enabled, boolean logThread) {
        int result = 0;

        if (enabled) {
            if (logThread) {
                message = Thread.currentThread().toString() + " " + message;
            }
            result = Log.e(tag, message);
        }

        return result;
    }
}
