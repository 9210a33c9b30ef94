package com.velteno.libterms.utils;

/**
 * Utility methods for Strings.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * True for null, empty or whitespace only.
     */
    public static boolean isBlank(String string) {
        // trim strips only characters up to U+0020, so other Unicode spaces count as not blank.
        return string == null || string.trim().isEmpty();
    }

    public static boolean isNotBlank(String string) {
        return !isBlank(string);
    }
}
