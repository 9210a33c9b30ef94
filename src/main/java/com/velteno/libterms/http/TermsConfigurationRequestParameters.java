/*
 * Collects the values sent to the Terms API when fetching a terms configuration. The public
 * constructor fills them in a fixed order: endpoint, the SDK/API string from ServerConfig,
 * application name, age flag and language. It then maps the compliance level to its wire string,
 * and last copies the stored country, accepted version and age from SharedData, with defaults for
 * missing values. The sharedData passed in must already be loaded or reset to defaults, since its
 * getters dereference its stored data.
 */
package com.velteno.libterms.http;

import android.content.Context;

import com.velteno.libterms.Terms;
import com.velteno.libterms.config.ServerConfig;
import com.velteno.libterms.config.SharedData;
import com.velteno.libterms.utils.DeviceUtils;
import com.velteno.libterms.utils.LocalisationResourceUtils;

/**
 * Encapsulates the information required to contact the Terms API for a Terms Configuration.
 */
public final class TermsConfigurationRequestParameters {
    /**
     * The developers application ID
     */
    public String appId;
    /**
     * Whether the user is under the provided Age
     */
    public Boolean preCOPPA;
    /**
     * Compliance level as sent to the server
     */
    public String complianceLevelString;
    /**
     * Age where the user accepted
     */
    public Integer ageWhenAccepted;
    /**
     * Combined SDK and API version string
     */
    public String sdkVersion;
    /**
     * A fixed string, "Android"
     */
    public final String platform = ServerConfig.PLATFORM;
    /**
     * Stored country code, or "unknown"
     */
    public String countryCode;
    /**
     * Servers endpoint
     */
    public String endpoint;
    /**
     * Version accepted by the user
     */
    public Integer currentVersion;

    /**
     * Language code chosen from the localisation files of the resource package stored in
     * SharedData, or of the app's own package when none is stored.
     */
    public String acceptLanguage;

    /**
     * Leaves every field except platform null, so package code can fill them through
     * setComplianceLevel and applySharedData.
     */
    TermsConfigurationRequestParameters() {
    }

    public TermsConfigurationRequestParameters(Context context, SharedData sharedData, String endpoint, boolean preCOPPA, Terms.TermsComplianceLevel complianceLevel) {
        this.endpoint = endpoint;
        this.sdkVersion = ServerConfig.getCombinedSDKAndAPIString();
        this.appId = DeviceUtils.getApplicationName(context);
        this.preCOPPA = preCOPPA;
        this.acceptLanguage = LocalisationResourceUtils.languageCodeFromLocalisationFiles(context, sharedData.getResourcePackageNameOrDefault());

        this.setComplianceLevel(complianceLevel);

        applySharedData(sharedData);
    }

    void setComplianceLevel(Terms.TermsComplianceLevel complianceLevel) {
        // A null level throws NullPointerException from the switch; each listed level maps to one
        // fixed string.
        switch (complianceLevel) {
            case TERMS_COMPLIANCE_LEVEL_AGE_GATED:
                this.complianceLevelString = "ageGated";
                break;
            case TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE:
                this.complianceLevelString = "ageSensitive";
                break;
            case TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT:
                this.complianceLevelString = "fullyCompliant";
                break;
            case TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_CHILD_SAFE_CONTENT:
                this.complianceLevelString = "fullyCompliantChildSafeContent";
                break;
            case TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_ADULT_CONTENT:
                this.complianceLevelString = "fullyCompliantAdultContent";
                break;
            default:
                throw new IllegalStateException("Invalid compliance level");
        }
    }

    void applySharedData(SharedData sharedData) {
        String storedCountryCode = sharedData.getCountryCode();
        // Missing values are replaced rather than sent as null: the country becomes "unknown", and
        // the version and age become 0.
        countryCode = storedCountryCode != null ? storedCountryCode : "unknown";
        Integer storedVersion = sharedData.getVersionUserAccepted();
        currentVersion = storedVersion != null ? storedVersion : 0;
        Integer storedAge = sharedData.getAgeOfUserOnAccept();
        ageWhenAccepted = storedAge != null ? storedAge : 0;
    }
}
