/*
 * A process-wide singleton Observable that announces the end of a download. Whether the download
 * succeeded is kept as state that observers read inside update, as DownloadWatcher does.
 */
package com.velteno.libterms.ui;

import java.util.Observable;

/**
 * Tells observers, such as an open TermsActivity, that a terms config download has finished.
 */
public final class TermsObservable extends Observable {

    public enum Events {
        TERMS_DOWNLOAD_FINISHED
    }

    private static final TermsObservable instance = new TermsObservable();

    private boolean downloadWasSuccessful;

    private TermsObservable() {
    }

    public static TermsObservable getInstance() {
        return instance;
    }

    public boolean downloadWasSuccessful() {
        return downloadWasSuccessful;
    }

    public void setDownloadWasSuccessful(boolean downloadWasSuccessful) {
        this.downloadWasSuccessful = downloadWasSuccessful;
    }

    /**
     * Set the success flag before calling this. Observers run synchronously on the calling thread
     * and read the flag inside update.
     */
    public void notifyEvent(Events event) {
        setChanged();
        notifyObservers(event);
    }
}
