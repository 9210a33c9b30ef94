/*
 * Runs a game activity under Robolectric that builds a TermsImpl at the compliance level named by
 * a system property and asks for the terms screen only if the library calls
 * ageVerificationPendingDialogDisplay. The test registers an observer on the shared
 * TermsObservable before building the activity. If a screen was requested, it opens TermsActivity
 * from the recorded intent and lets the main looper run until the config download notifies. It
 * then sets the age and presses Accept, and prints the stored age compliance and the three
 * document links with their button texts.
 */
package com.velteno.libterms.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Button;
import android.widget.SeekBar;

import com.velteno.libterms.Terms;
import com.velteno.libterms.TermsImpl;
import com.velteno.libterms.TermsListener;
import com.velteno.libterms.config.VeltenoSharedDataHandler;
import com.velteno.libterms.ui.TermsActivity;
import com.velteno.libterms.ui.TermsObservable;

import java.util.Observer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: a game's part, run under Robolectric, its host. Outside the plain test run; README
 * gives the command, with -Dexample.level (a TermsComplianceLevel without its prefix) and -Dexample.age.
 */
@RunWith(RobolectricTestRunner.class)
public class TermsExample {

    /** The game's activity: it asks for the terms screen when the library says it is needed. */
    public static class GameActivity extends Activity implements TermsListener {
        /**
         * Assigned in onCreate; run reads game.terms only after setup has returned, so by then it
         * holds the TermsImpl.
         */
        Terms terms;
        /**
         * Lets the screen request be acted on after construction, because starting the screen
         * needs terms, which can still be null when the callback arrives.
         */
        boolean screenPending;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The property holds only the constant's suffix: the default AGE_GATED gives
            // TERMS_COMPLIANCE_LEVEL_AGE_GATED, and an unknown suffix makes valueOf throw
            // IllegalArgumentException, so the activity is never created.
            final Terms.TermsComplianceLevel level = Terms.TermsComplianceLevel.valueOf(
                    "TERMS_COMPLIANCE_LEVEL_" + System.getProperty("example.level", "AGE_GATED"));
            terms = new TermsImpl(this, this, false, level, null, null);
            // The library may decide during construction, before terms is set.
            if (screenPending) {
                // Robolectric does not launch the started activity; it records the intent, and run
                // fetches it with getNextStartedActivity.
                startActivity(terms.intentForTermsDialogActivity());
            }
        }

        @Override
        public void ageVerificationPendingDialogDisplay() {
            System.out.println("callback: ageVerificationPendingDialogDisplay");
            // This is the only callback that leads to the terms screen; the other three only log.
            screenPending = true;
        }

        @Override
        public void ageVerificationCriteriaMet() {
            System.out.println("callback: ageVerificationCriteriaMet");
        }

        @Override
        public void ageVerificationCriteriaNotMet() {
            System.out.println("callback: ageVerificationCriteriaNotMet");
        }

        @Override
        public void countryIsRealNameSensitive() {
            System.out.println("callback: countryIsRealNameSensitive");
        }
    }

    @Test
    public void run() throws InterruptedException {
        final boolean[] downloadFinished = {false};
        // The one-element array lets the lambda set a flag even though it can capture only
        // effectively final locals; any notification counts and its data is ignored.
        final Observer downloadObserver = (observable, data) -> downloadFinished[0] = true;
        // Registered before the activity is built, so a notification sent while the activity is
        // being set up is not missed.
        TermsObservable.getInstance().addObserver(downloadObserver);

        // setup drives create, start and resume, so any callback and the pending startActivity
        // have already happened when it returns.
        final GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        final Intent termsIntent = shadowOf(game).getNextStartedActivity();
        // Null when no screen was requested; the test then skips straight to printing the stored
        // state.
        if (termsIntent != null) {
            final TermsActivity screen = Robolectric.buildActivity(TermsActivity.class, termsIntent).setup().get();
            // The user reads the screen while the terms config arrives from the server.
            for (int waited = 0; !downloadFinished[0] && waited < 30_000; waited += 20) {
                // Each round runs the tasks queued on the paused main looper so posted results can
                // be delivered. The loop gives up after 30000 ms in 20 ms steps (1500 rounds) and
                // carries on even if no notification came.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // Defaults to 20; a non-numeric value throws NumberFormatException.
            final int age = Integer.parseInt(System.getProperty("example.age", "20"));
            // The seek bar and button are found by resource name through getIdentifier because
            // their ids come from the library's resources; an unknown name gives 0, findViewById
            // then returns null, and the cast call fails.
            System.out.println("user chooses age " + age + " and presses Accept");
            ((SeekBar) screen.findViewById(screen.getResources().getIdentifier("velteno_ageSeekBar", "id", screen.getPackageName()))).setProgress(age);
            ((Button) screen.findViewById(screen.getResources().getIdentifier("velteno_acceptButton", "id", screen.getPackageName()))).performClick();
            // Whether Accept closes the screen depends on the chosen age and the downloaded
            // config, and isFinishing reports which happened.
            System.out.println("terms screen " + (screen.isFinishing() ? "closed" : "still open"));
        }
        // Unregistered so the shared singleton keeps no reference to this test's flag.
        TermsObservable.getInstance().deleteObserver(downloadObserver);

        // A fresh handler over the game's context reads what the Accept step stored.
        System.out.println("stored age compliance: " + new VeltenoSharedDataHandler(game).getUserAgeCompliance());
        // getDataString gives each intent's URI as a string, printed beside the library's button
        // label.
        System.out.println("terms of service: " + game.terms.intentForTermsOfService().getDataString()
                + " [" + game.terms.textForTermsOfServiceButton() + "]");
        System.out.println("privacy policy: " + game.terms.intentForPrivacyPolicy().getDataString()
                + " [" + game.terms.textForPrivacyPolicyButton() + "]");
        System.out.println("EULA: " + game.terms.intentForEndUserLicenseAgreement().getDataString()
                + " [" + game.terms.textForEndUserLicenseAgreementButton() + "]");
    }
}
