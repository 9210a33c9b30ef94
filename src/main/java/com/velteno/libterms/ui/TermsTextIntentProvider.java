/*
 * Builds browser intents for the terms of service, the privacy policy and the EULA. Each URL is
 * chosen in order from a "velteno_"-prefixed string resource override, then the terms config, then
 * a default string resource. The result is wrapped in an ACTION_VIEW intent flagged to start a new
 * task.
 */
package com.velteno.libterms.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import com.velteno.libterms.model.TermsConfig;
import com.velteno.libterms.utils.StringUtils;

public final class TermsTextIntentProvider
{
    private final Context context;
    private final TermsConfig termsConfig;
    private final String packageName;

    public TermsTextIntentProvider(final TermsConfig termsConfig, Context context, String packageName) {
        this.termsConfig = termsConfig;
        this.context = context;
        this.packageName = packageName;
    }

    /**
     * A missing resource gives null, whether it shows up as an id of 0 or as a NotFoundException.
     */
    private String getVeltenoString(String name) {

        try {
            Resources resources = context.getResources();
            String identifierString = "velteno_" + name;
            int identifier = resources.getIdentifier(identifierString, "string", packageName);

            return identifier != 0 ? context.getString(identifier) : null;
        }
        catch (Resources.NotFoundException e) {
            return null;
        }
    }

    private Intent buildViewIntent(String url) {

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        // NEW_TASK lets the intent be started from a non-activity context, such as the application
        // context.
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return browserIntent;
    }

    private Intent resolveUrlIntent(
            String userOverrideKey,
            UrlSupplier urlSupplier,
            String defaultUrlStringKey) {

        String overrideUrl = getVeltenoString(userOverrideKey);
        // A non-blank override string always wins over both the config and the default.
        if (StringUtils.isNotBlank(overrideUrl)) {
            return buildViewIntent(overrideUrl);
        }

        // When a config is present its URL is used even if it is blank; a null URL falls through to
        // the default.
        if (termsConfig != null) {
            // The supplier is called only here, after the null check, so it can use termsConfig
            // directly.
            String url = urlSupplier.getUrl();
            if (url != null) {
                return buildViewIntent(url);
            }
        }

        // This is the last resort; the default key is read without a blank check.
        String defaultUrl = getVeltenoString(defaultUrlStringKey);
        return buildViewIntent(defaultUrl);
    }

    public Intent intentForTermsOfService() {

        return resolveUrlIntent(
                "termsOfServiceUrl",
                new UrlSupplier() {
                    public String getUrl() {
                        return termsConfig.getTermsOfService();
                    }
                },
                "defaultTermsOfServiceUrl");
    }

    public Intent intentForPrivacyPolicy() {

        return resolveUrlIntent(
                "privacyPolicyUrl",
                new UrlSupplier() {
                    public String getUrl() {
                        return termsConfig.getPrivacyPolicy();
                    }
                },
                "defaultPrivacyPolicyUrl");
    }

    public Intent intentForEndUserLicenseAgreement() {
        return resolveUrlIntent(
                "eulaUrl",
                new UrlSupplier() {
                    public String getUrl() {
                        return termsConfig.getEula();
                    }
                },
                "defaultEulaUrl");
    }

    /**
     * Defers reading a field of termsConfig until resolveUrlIntent has confirmed that the config
     * is non-null.
     */
    private interface UrlSupplier {
        String getUrl();
    }
}
