/*
 * Shared helpers for the tests: a listener that records callbacks as strings, builders for configs
 * and stored state, a wait loop on the main looper, and an observer of download results. Stored
 * state goes through SharedData on the Robolectric application context. A store before
 * construction and storedData after it therefore see the same persisted record. Both observables
 * are singletons, so forgetObservers must run after each test.
 */
package com.velteno.libterms;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.velteno.libterms.config.SharedData;
import com.velteno.libterms.config.VeltenoSharedDataHandler;
import com.velteno.libterms.model.TermsConfig;
import com.velteno.libterms.ui.TermsActivityObservable;
import com.velteno.libterms.ui.TermsObservable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the tests share: a game's activity and listener, stored state, and waiting for downloads. */
final class TermsTestSupport {

    /** Nothing listens on this loopback port, so a download started there fails at once. */
    static final String CLOSED_SERVER_URL = "http://127.0.0.1:1";

    /**
     * One name per listener callback, so tests compare plain lists of strings.
     */
    static final String PENDING = "pending";
    static final String MET = "met";
    static final String NOT_MET = "notMet";
    static final String REAL_NAME = "realName";

    private TermsTestSupport() {
    }

    static final class RecordingListener implements TermsListener {
        /**
         * Appended in call order, so assertions check order and count, and a repeated callback
         * shows up as a duplicate.
         */
        final List<String> events = new ArrayList<>();

        @Override public void ageVerificationPendingDialogDisplay() { events.add(PENDING); }
        @Override public void ageVerificationCriteriaMet() { events.add(MET); }
        @Override public void ageVerificationCriteriaNotMet() { events.add(NOT_MET); }
        @Override public void countryIsRealNameSensitive() { events.add(REAL_NAME); }
    }

    static Activity gameActivity() {
        // A new, resumed plain Activity on each call.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedData storedData() {
        final SharedData sharedData = new SharedData(context());
        // Read fresh from storage, so it shows what was last saved, not another instance's unsaved
        // changes.
        sharedData.loadStoredConfig();
        return sharedData;
    }

    static String storedAgeCompliance() {
        // The tests see null before any criteria decision and over or under after one.
        return new VeltenoSharedDataHandler(context()).getUserAgeCompliance();
    }

    /**
     * Boxed parameters let tests pass null for a value the server did not give.
     */
    static TermsConfig config(Integer version, Integer ageRequired, Boolean requiresTermsAccept) {
        final TermsConfig config = new TermsConfig();
        config.setVersion(version);
        config.setAgeRequired(ageRequired);
        config.setRequiresTermsAccept(requiresTermsAccept);
        config.setTermsOfService("https://legal.example/stored/terms");
        config.setPrivacyPolicy("https://legal.example/stored/privacy");
        config.setEula("https://legal.example/stored/eula");
        return config;
    }

    /** Replaces all stored state with a config checked at the given date and, when age is given, an acceptance at that age. */
    static SharedData store(TermsConfig config, Date checked, Integer acceptedAge) {
        final SharedData sharedData = new SharedData(context());
        // Defaults first, so nothing from an earlier store or test survives.
        sharedData.setToDefaults();
        sharedData.setLastTermsConfig(config);
        sharedData.setDateLastCheckedDate(checked);
        if (acceptedAge != null) {
            sharedData.setHasAcceptedOnFirstRun(true);
            sharedData.setAgeOfUserOnAccept(acceptedAge);
            // With no config, the accepted version is 1.
            sharedData.setVersionUserAccepted(config != null ? config.getVersion() : 1);
        }
        // Saved so that a TermsImpl built next reads it.
        sharedData.saveStoredConfig();
        return sharedData;
    }

    /** Runs the main looper until the condition holds, as onPostExecute of a download needs. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Deadline of 30 seconds. The condition is checked after each idle, so one that already
        // holds returns after a single idle.
        final long deadline = System.currentTimeMillis() + 30_000;
        while (true) {
            // Runs tasks posted to the main looper, including results posted from download
            // threads.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting");
            }
            // Sleeping lets background downloads move on between idles.
            Thread.sleep(10);
        }
    }

    /** Observes TermsObservable and remembers whether the last download succeeded. */
    static final class DownloadWatcher implements java.util.Observer {
        /**
         * Boxed so that null means no download has ended yet.
         */
        volatile Boolean successful;

        DownloadWatcher() {
            // Registers on construction, so it must be created before the download it should see
            // starts.
            TermsObservable.getInstance().addObserver(this);
        }

        @Override
        public void update(java.util.Observable observable, Object data) {
            successful = ((TermsObservable) observable).downloadWasSuccessful();
        }

        void await() throws InterruptedException {
            // Waits for the first notification only; a watcher reused for a second download would
            // return at once.
            idleUntil(() -> successful != null);
        }
    }

    /** Observables are process-wide singletons: drop what one test registered. */
    static void forgetObservers() {
        TermsActivityObservable.getInstance().deleteObservers();
        TermsObservable.getInstance().deleteObservers();
    }
}
