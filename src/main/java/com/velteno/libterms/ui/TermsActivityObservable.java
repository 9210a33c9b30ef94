/*
 * A process-wide singleton Observable through which the terms screen reports what the user did.
 * The chosen age is kept in a field beside the event rather than sent with it.
 */
package com.velteno.libterms.ui;

import java.util.Observable;

/**
 * Tells observers, such as TermsImpl, what the user did on the TermsActivity.
 */
public final class TermsActivityObservable extends Observable {

    public enum Events {
        DIALOG_ACCEPT_WAS_PRESSED
    }

    private static final TermsActivityObservable instance = new TermsActivityObservable();

    private Integer ageOnAcceptance;

    private TermsActivityObservable() {
    }

    public static TermsActivityObservable getInstance() {
        return instance;
    }

    public Integer getAgeOnAcceptance() {
        return ageOnAcceptance;
    }

    public void setAgeOnAcceptance(Integer ageOnAcceptance) {
        this.ageOnAcceptance = ageOnAcceptance;
    }

    /**
     * java.util.Observable skips notifyObservers while the changed flag is clear, and it clears
     * that flag after notifying, so setChanged must come first.
     */
    public void notifyEvent(Events event) {
        setChanged();
        notifyObservers(event);
    }
}
