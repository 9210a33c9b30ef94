/*
 * Starts a terms configuration download on a background AsyncTask and relays its result to a
 * caller's listener. The caller's listener and the activity are both held weakly. The task holds
 * this controller strongly as its listener, so the controller lives until the task reports back.
 * It caches a downloaded configuration and forwards each callback only if the caller's listener is
 * still reachable.
 */
package com.velteno.libterms.http;

import android.app.Activity;

import com.velteno.libterms.http.TermsConfigurationDownloadController.TermsConfigControllerListener;
import com.velteno.libterms.model.TermsConfig;

import java.lang.ref.WeakReference;

/**
 * Terms Configuration Controller. Handles downloading of the Terms config from the server on a background thread.
 */
public final class TermsConfigurationDownloadControllerAsyncImpl implements TermsConfigurationDownloadController, TermsConfigControllerListener {

    private final WeakReference<Activity> activityRef;

    private WeakReference<TermsConfigControllerListener> listenerRef;
    private TermsConfig currentConfig;

    /**
     * Constructor.
     * This constructor should be given a valid reference to an activity, so that the download task is started on its UI thread.
     * The activity is only held weakly, so it can be GCed.
     */
    public TermsConfigurationDownloadControllerAsyncImpl(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public void downloadTermsConfiguration(final TermsConfigurationRequestParameters requestParameters, final TermsConfigControllerListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("No listener");
        }
        // The listener is held weakly, so if the caller drops it before the task finishes, the
        // result is cached but not delivered.
        this.listenerRef = new WeakReference<>(listener);

        final Activity activity = activityRef.get();
        if (activity == null) {
            // With no activity left, the task is created and executed on whatever thread called
            // this method.
            startDownloadTask(this, requestParameters);
        } else {
            // Otherwise the task is created and executed on the activity's UI thread through
            // runOnUiThread.
            runDownloadOnUiThread(activity, this, requestParameters);
        }
    }

    private void startDownloadTask(TermsConfigControllerListener listener, TermsConfigurationRequestParameters requestParameters) {
        final TermsConfigurationAsyncTask asyncTask = new TermsConfigurationAsyncTask(listener);
        asyncTask.execute(requestParameters);
    }

    private void runDownloadOnUiThread(Activity activity, final TermsConfigControllerListener listener, final TermsConfigurationRequestParameters requestParameters) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startDownloadTask(listener, requestParameters);
            }
        });
    }

    @Override
    public TermsConfig getCurrentTermsConfig() {
        return this.currentConfig;
    }

    @Override
    public void termsDownloadFailed(String failureReason) {
        TermsConfigControllerListener listener = this.listenerRef.get();
        if (listener != null) {
            listener.termsDownloadFailed(failureReason);
        }
    }

    @Override
    public void termsDownloaded(TermsConfig termsConfig) {
        // The result is cached before forwarding, so getCurrentTermsConfig reflects it even when
        // the listener has been collected.
        this.currentConfig = termsConfig;

        TermsConfigControllerListener listener = this.listenerRef.get();
        if (listener != null) {
            listener.termsDownloaded(termsConfig);
        }
    }
}
