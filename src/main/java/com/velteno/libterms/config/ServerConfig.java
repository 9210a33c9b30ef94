package com.velteno.libterms.config;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Constants relating to SDK and API versions, and static configuration for the server
 * to use for download/acceptance.
 */
public final class ServerConfig {

    /**
     * Production endpoint
     */
    public static final String ENDPOINT = "https%3A%2F%2Fservice.example";

    /**
     * Fall-back if Production fails
     */
    public static final String ENDPOINT_FALLBACK = "https://service.example";

    /**
     * Path for downloading terms configuration
     */
    public static final String TERMS_CONFIG_PATH = "getLatest";

    /**
     * SDK reported platform
     */
    public static final String PLATFORM = "Android";

    /**
     * SDK Version
     */
    public static final String SDK_VERSION = "3.2";

    /**
     * SDK Build Number
     */
    public static final String SDK_BUILD_NUMBER = "526";

    /**
     * Name of the API being used to communicate terms
     */
    public static final String TERMS_API_NAME = "TermsAPI";

    /**
     * Version of the API being used to communicate terms
     */
    public static final String TERMS_API_VERSION = "1.3";

    /**
     * The minimum age at which a user can accept any terms
     */
    public static final Integer GLOBAL_MINIMUM_AGE = 13;

    /**
     * Minimum / default wait time between validations
     */
    public static final Integer GLOBAL_DEFAULT_WAIT_TIME_SECONDS = (int) TimeUnit.MINUTES.toSeconds(10L);

    private ServerConfig() {
    }

    /**
     * With SDK_VERSION "3.2" and build "526" this gives "terms-3.2-526".
     */
    private static String getSdkIdentifier() {
        return "terms" + "-" + SDK_VERSION + "-" + SDK_BUILD_NUMBER;
    }

    /**
     * Gives "TermsAPI-1.3" before lower-casing.
     */
    private static String getApiIdentifier() {
        return TERMS_API_NAME + "-" + TERMS_API_VERSION;
    }

    /**
     * Identifier that combines the SDK version and build number with the API name and version,
     * lower-cased and separated by a comma.
     * <p/>
     * This string is reported in requests.
     */
    public static String getCombinedSDKAndAPIString() {
        // Yields "terms-3.2-526,termsapi-1.3". Locale.ENGLISH keeps lower-casing independent of
        // the device locale.
        return getSdkIdentifier().toLowerCase(Locale.ENGLISH) + "," + getApiIdentifier().toLowerCase(Locale.ENGLISH);
    }
}
