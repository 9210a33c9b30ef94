/*
 * Runs one terms configuration download off the main thread and reports its outcome to a listener
 * on the main thread. doInBackground drives a synchronous TermsConfigurationDownloadControllerImpl
 * with this task as its listener, so the controller's callbacks only record a failure reason.
 * onPostExecute then picks success or failure by whether the controller holds a configuration, and
 * passes on either the config or the recorded reason.
 */
package com.velteno.libterms.http;

import android.os.AsyncTask;

import com.velteno.libterms.http.TermsConfigurationDownloadController.TermsConfigControllerListener;
import com.velteno.libterms.model.TermsConfig;

public final class TermsConfigurationAsyncTask extends AsyncTask<TermsConfigurationRequestParameters, Integer, TermsConfig> implements TermsConfigControllerListener {

    private final TermsConfigControllerListener listener;
    private String failureReason;

    public TermsConfigurationAsyncTask(TermsConfigControllerListener listener) {
        // Held strongly until the task ends, so a listener that only this task holds, such as a
        // download controller, still receives the result.
        this.listener = listener;
    }

    @Override
    protected TermsConfig doInBackground(TermsConfigurationRequestParameters... params) {
        // Only the first parameter is used; executing the task with no parameters throws here.
        TermsConfigurationRequestParameters requestParameters = params[0];

        final TermsConfigurationDownloadController controller = new TermsConfigurationDownloadControllerImpl();

        controller.downloadTermsConfiguration(requestParameters, this);
        // This is null when every attempt failed, which sends onPostExecute down the failure path.
        return controller.getCurrentTermsConfig();
    }

    @Override
    protected void onPostExecute(TermsConfig termsConfigResult) {
        if (termsConfigResult != null) {
            deliverResult(termsConfigResult);
        } else {
            // failureReason is whatever the controller's last failure callback stored, or null if
            // it reported none.
            handleFailure(failureReason);
        }
    }

    private void deliverResult(TermsConfig termsConfigResult) {
        notifyListenerSuccess(termsConfigResult);
    }

    private void handleFailure(String failureReason) {
        this.failureReason = failureReason;
        notifyListenerFailure();
    }

    private void notifyListenerSuccess(TermsConfig termsConfigResult) {
        if (listener != null) {
            listener.termsDownloaded(termsConfigResult);
        }
    }

    private void notifyListenerFailure() {
        if (listener != null) {
            listener.termsDownloadFailed(failureReason);
        }
    }

    @Override
    public void termsDownloadFailed(String failureReason) {
        this.failureReason = failureReason;
    }

    @Override
    public void termsDownloaded(TermsConfig termsConfig) {
        failureReason = null;
    }
}
