package com.velteno.libterms.http;

import com.velteno.libterms.model.TermsConfig;

/**
 * Contains the results of a configuration download so as to abstract the Restlet API as
 * much as possible.
 */
public class TermsConfigurationDownloadResult {

    /**
     * The terms configuration download result
     */
    public final TermsConfig termsConfiguration;

    /**
     * Constructor
     */
    public TermsConfigurationDownloadResult(TermsConfig termsConfiguration) {
        // May be null; callers treat that as a failed download.
        this.termsConfiguration = termsConfiguration;
    }
}
