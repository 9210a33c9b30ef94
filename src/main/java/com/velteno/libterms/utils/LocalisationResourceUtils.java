package com.velteno.libterms.utils;

import android.content.Context;

import com.velteno.libterms.model.TermsConfig;
import com.velteno.libterms.ui.TermsTextIntentProvider;

import java.util.Locale;

public class LocalisationResourceUtils {

    private static final String logTag = LocalisationResourceUtils.class.getSimpleName();
    public static final String ANCHOR_START_TAG = "<a";

    /**
     * Builds the acceptance label with each link term wrapped in an anchor to its intent's data
     * string. A link is added only when both its term and its target are non-blank.
     */
    public static String getTermsString(final TermsConfig termsConfig, Context context, String packageName) {
        final String termsString = getLocalisedString(context, packageName, "iAcceptLabel");
        final String privacyPolicyTerm = getLocalisedString(context, packageName, "inlineLink_privacyPolicy");
        final String EULATerm = getLocalisedString(context, packageName, "inlineLink_eula");
        final String TOSTerm = getLocalisedString(context, packageName, "inlineLink_tos");
        final TermsTextIntentProvider termsProvider = new TermsTextIntentProvider(termsConfig, context, packageName);
        final String privacyPolicyIntent = termsProvider.intentForPrivacyPolicy().getDataString();
        final String EULAIntent = termsProvider.intentForEndUserLicenseAgreement().getDataString();
        final String TOSIntent = termsProvider.intentForTermsOfService().getDataString();
        String result = termsString;

        // The first step reads from termsString; later steps read from result so earlier anchors
        // are kept.
        if (StringUtils.isNotBlank(privacyPolicyTerm) && StringUtils.isNotBlank(privacyPolicyIntent)) {
            // The term and the link are taken literally. Every occurrence is wrapped, not just the
            // first.
            result = termsString.replace(privacyPolicyTerm, "<a href=\"" + privacyPolicyIntent
                    + "\">" + privacyPolicyTerm + "</a>");
        }

        if (StringUtils.isNotBlank(EULATerm) && StringUtils.isNotBlank(EULAIntent)) {
            result = result.replace(EULATerm, "<a href=\"" + EULAIntent + "\">" + EULATerm + "</a>");
        }

        if (StringUtils.isNotBlank(TOSTerm) && StringUtils.isNotBlank(TOSIntent)) {
            result = result.replace(TOSTerm, "<a href=\"" + TOSIntent + "\">" + TOSTerm + "</a>");
        }
        return result;
    }

    /**
     * Helper method for fetching strings from external app. Terms relies on external app to provide the string, so
     * if it does not exist we simply return null.
     */
    private static String getLocalisedString(Context context, String packageName, String identifier) {
        // Resource names are prefixed with "velteno_" and looked up in the given package, so
        // that package must define them. A resource id of 0 means no such resource.
        final int resourceId = context.getResources().getIdentifier("velteno_" + identifier, "string", packageName);
        if (resourceId != 0) {
            return context.getString(resourceId);
        }
        return null;
    }

    /**
     * Returns the language code declared by the package's localisation resources, defaulting to "en".
     */
    public static String languageCodeFromLocalisationFiles(final Context context, final String packageName) {

        // Stays "en" unless the package defines velteno_language.
        String result = "en";

        if (context == null) {
            throw new IllegalArgumentException("Should specify context");
        }
        if (packageName == null) {
            throw new IllegalArgumentException("Should specify packageName");
        }

        final Locale currentLocale = Locale.getDefault();
        TermsLog.d(logTag, "Users current Locale: " + currentLocale);

        // Grab data from resource bundles in the external package
        final int resourceId = context.getResources().getIdentifier("velteno_language", "string", packageName);
        if (resourceId != 0) {
            result = context.getString(resourceId);
        }

        final String localeLanguage = currentLocale.getLanguage();
        // A mismatch with the device language is only logged. The package's value is still
        // returned.
        if (result.compareTo(localeLanguage) != 0) {

            TermsLog.w(logTag, "Country code mismatch. " + " Device locale language code is " + localeLanguage
                    + " which differs to language code determined from resource package " + result);
        }

        return result;
    }
}
