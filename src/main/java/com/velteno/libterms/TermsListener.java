package com.velteno.libterms;

/**
 * Once Terms has checked and processed the server config plus the state of the shared data it will
 * make a decision on whether to show the dialog or not. Events in this class allow the game code to decide
 * on appropriate action on interaction with the Terms Dialog.
 */
public interface TermsListener {
    /**
     * Called when Terms knows for sure that the dialog will have to be displayed.
     * Use this to prevent beginning an activity until the user agrees to the terms.
     */
    void ageVerificationPendingDialogDisplay();

    /**
     * Called when the criteria for age compliance are met, either because the dialog isn't
     * required or after the user accepted it.
     */
    void ageVerificationCriteriaMet();

    /**
     * Called when the criteria for age compliance are not met.
     */
    void ageVerificationCriteriaNotMet();

    /**
     * Called on the main thread when the terms config reports that the user's country is
     * 'real name sensitive'.
     */
    void countryIsRealNameSensitive();
}
