package com.velteno.libterms.http;

import com.velteno.libterms.model.TermsConfig;

/**
 * Downloads the terms configuration and tells a listener how the download went.
 */
public interface TermsConfigurationDownloadController {

    /**
     * Told of the outcome of a download.
     */
    interface TermsConfigControllerListener {
        void termsDownloaded(TermsConfig termsConfig);

        void termsDownloadFailed(String failureReason);
    }

    /**
     * The listener may hear the outcome after this returns, so callers must not expect a result
     * when it returns.
     */
    void downloadTermsConfiguration(TermsConfigurationRequestParameters requestParameters, TermsConfigControllerListener listener);

    /**
     * @return Null if none has been downloaded.
     */
    TermsConfig getCurrentTermsConfig();
}
