package com.velteno.libterms.http.REST;

import com.velteno.libterms.http.TermsConfigurationDownloadResult;

/**
 * A REST service that downloads the terms configuration from the server.
 */
public interface TermsConfigurationRESTService {

    /**
     * Each call is one download, and what came back is carried in the result.
     */
    TermsConfigurationDownloadResult downloadConfiguration();
}
