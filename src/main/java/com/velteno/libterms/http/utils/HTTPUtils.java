package com.velteno.libterms.http.utils;

import java.util.concurrent.TimeUnit;

/**
 * Utility methods for working with HTTP.
 */
public class HTTPUtils {

    public static final int DEFAULT_NUMBER_OF_RETRIES = 3;
    public static final String CACHE_CONTROL_HEADER = "Cache-Control";
    public static final String CACHE_CONTROL_MAX_AGE_PREFIX = "max-age=";

    private HTTPUtils() {
    }

    /**
     * Validates the cache control header value and extracts the cache expiry (max-age) value.
     * Examples: <ul>
     * <li>Cache-Control:max-age=86400, public</li>
     * <li>Cache-Control:public</li>
     * <li>Cache-Control:no-cache</li>
     * </ul>
     * @param cacheControlHttpHeader The value of the cache control header
     * @return The time when the cache expires from right now, expressed in milliseconds
     */
    public static Long extractCacheExpiryTimeFromCacheControlHeader(final String cacheControlHttpHeader) {
        // A null header throws NullPointerException here. Directives are split on commas, so
        // "max-age=86400, public" gives two parts.
        final String[] cacheControlValues = cacheControlHttpHeader.split(",");

        Long cacheExpiryMilliseconds = null;

        // If max-age appears more than once, the last value wins.
        for (String serverValue : cacheControlValues) {
            // directives after a comma are usually preceded by a space
            serverValue = serverValue.trim();
            if (serverValue.startsWith(CACHE_CONTROL_MAX_AGE_PREFIX)) {
                int indexOfEqualsSign = serverValue.indexOf("=");
                String cacheExpiryTimeInSeconds = serverValue.substring(indexOfEqualsSign + 1);
                // A non-numeric value such as "max-age=abc" throws NumberFormatException.
                Long cacheExpiryTime = Long.valueOf(cacheExpiryTimeInSeconds);
                // Seconds to milliseconds, e.g. max-age=86400 gives 1000 * 86400 = 86,400,000 ms.
                cacheExpiryMilliseconds = TimeUnit.SECONDS.toMillis(1) * cacheExpiryTime;
            }
        }

        // Headers without max-age, such as "public" or "no-cache", end here with an exception
        // rather than a null result.
        if (cacheExpiryMilliseconds == null) {
            throw new NullPointerException("Failed to find the max-age value from the cache-control header property");
        }

        return cacheExpiryMilliseconds;
    }
}
