/*
 * Downloads a terms configuration synchronously on the calling thread, retrying on failure, then
 * reports to a listener. downloadTermsConfiguration stores the listener weakly and builds a
 * Restlet-backed REST service from the request parameters. It calls that service until a result
 * carries a configuration or the attempt limit is reached. The outcome is kept in termsConfig or
 * failureReason and pushed through termsDownloaded or termsDownloadFailed. getCurrentTermsConfig
 * is meant to be read after the download call returns.
 */
package com.velteno.libterms.http;

import com.velteno.libterms.http.REST.Restlet.TermsConfigurationRestletServiceController;
import com.velteno.libterms.http.REST.TermsConfigurationRESTService;
import com.velteno.libterms.http.TermsConfigurationDownloadController.TermsConfigControllerListener;
import com.velteno.libterms.http.utils.HTTPUtils;
import com.velteno.libterms.model.TermsConfig;
import com.velteno.libterms.utils.TermsLog;

import java.lang.ref.WeakReference;

/**
 * Terms Configuration Controller. Downloads the Terms config from the server on the calling thread.
 */
public final class TermsConfigurationDownloadControllerImpl implements TermsConfigurationDownloadController {

    private WeakReference<TermsConfigControllerListener> listenerRef = new WeakReference<>(null);

    private TermsConfigurationRESTService restService = null;
    private TermsConfig termsConfig;
    private String failureReason;

    /**
     * Default constructor
     */
    public TermsConfigurationDownloadControllerImpl() {}

    /**
     * Downloads the terms configuration, trying up to three times.
     *
     * @param requestParameters Parameters to enable the controller to communicate with server/ download terms
     * @param listener          Any listener. The implementor of the interface must be available and not null or GCed
     */
    @Override
    public void downloadTermsConfiguration(final TermsConfigurationRequestParameters requestParameters, final TermsConfigControllerListener listener) {
        try {

            performDownload(requestParameters, listener);
        } catch (Throwable t) {
            // This catches anything thrown along the way, including the null-listener exception
            // from setListener; in that case listenerRef still holds null and nobody is told. It
            // also catches exceptions from the listener's own termsDownloaded, and that listener
            // then also receives termsDownloadFailed.
            onDownloadFailed(t.getLocalizedMessage());
        }
    }

    private void performDownload(TermsConfigurationRequestParameters requestParameters, TermsConfigControllerListener listener) {
        setListener(listener);
        createRestService(requestParameters);

        TermsConfigurationDownloadResult downloadResult = downloadWithRetries();

        if (downloadResult != null && downloadResult.termsConfiguration != null) {
            onDownloadComplete(requestParameters.endpoint, downloadResult);
        } else {
            // failureReason here is the message of the most recent attempt that threw, or null if
            // every attempt returned no configuration without throwing.
            onDownloadFailed(this.failureReason);
        }

    }

    private void setListener(TermsConfigControllerListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Invalid Listener");
        } else {
            this.listenerRef = new WeakReference<>(listener);
        }
    }

    private void createRestService(TermsConfigurationRequestParameters requestParameters) {
        this.restService = new TermsConfigurationRestletServiceController(requestParameters);
    }

    /**
     * This is a do-while, so at least one attempt always runs. With a limit of 3, attempts that
     * fail, fail, then succeed stop the loop after the third and return its result.
     */
    private TermsConfigurationDownloadResult downloadWithRetries() {
        TermsConfigurationDownloadResult downloadResult = null;
        int retries = 0;
        do {
            try {
                // A result without a configuration counts as a failure and is retried just like an
                // exception.
                downloadResult = restService.downloadConfiguration();

            } catch (Throwable t) {
                TermsLog.e("Terms", "Error downloading terms configuration (attempt " + (retries + 1) + "): " + t);
                this.failureReason = t.getLocalizedMessage();
            }
            retries++;
        } while (retries < HTTPUtils.DEFAULT_NUMBER_OF_RETRIES && (downloadResult == null || downloadResult.termsConfiguration == null));

        return downloadResult;
    }

    private void onDownloadComplete(String endpoint, TermsConfigurationDownloadResult downloadResult) {
        TermsLog.d("Terms", "Terms configuration download complete [URL " + endpoint + "]");
        // The config is stored before notifying, so the listener, or a task that owns this
        // controller, can read it through getCurrentTermsConfig.
        this.termsConfig = downloadResult.termsConfiguration;
        this.notifyListenerSuccess();
    }

    private void onDownloadFailed(String failureReason) {
        this.failureReason = failureReason;
        this.notifyListenerFailure();
    }

    private void notifyListenerSuccess() {
        TermsConfigControllerListener listener = listenerRef.get();
        if (listener != null) {
            listener.termsDownloaded(termsConfig);
        }
    }

    private void notifyListenerFailure() {
        TermsConfigControllerListener listener = listenerRef.get();
        if (listener != null) {
            listener.termsDownloadFailed(failureReason);
        }
    }

    /**
     * Gets the terms configuration that has been successfully downloaded.
     *
     * @return Null if none has been downloaded.
     */
    @Override
    public TermsConfig getCurrentTermsConfig() {
        return this.termsConfig;
    }
}
