/*
 * Tests the decision TermsImpl makes at construction, with downloads pointed at a closed port so
 * they fail. Only the stored data, preCoppa and the compliance level decide. Each case stores
 * state with TermsTestSupport.store and constructs an instance. It then reads back the callbacks,
 * the stored dialog flags or the stored age compliance.
 */
package com.velteno.libterms;

import static com.velteno.libterms.TermsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.velteno.libterms.Terms.TermsComplianceLevel;
import com.velteno.libterms.config.SharedData;
import com.velteno.libterms.model.TermsConfig;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The decision whether the terms screen is needed, from stored state alone. */
@RunWith(RobolectricTestRunner.class)
public class TermsImplTest {

    @Before
    public void pointAtClosedServer() {
        System.setProperty("libterms.serverUrl", CLOSED_SERVER_URL);
    }

    @After
    public void tearDown() {
        forgetObservers();
    }

    /**
     * Returns only the listener; the TermsImpl itself is not kept.
     */
    private static RecordingListener construct(boolean preCoppa, TermsComplianceLevel level) {
        final RecordingListener listener = new RecordingListener();
        new TermsImpl(gameActivity(), listener, preCoppa, level, null, null);
        return listener;
    }

    @Test
    public void freshConfigAskForScreenUntilAcceptedThenCriteriaMet() {
        store(config(3, 13, null), new Date(), null);
        // No acceptance stored, so the screen is needed.
        assertEquals(Collections.singletonList(PENDING),
                construct(false, TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_ADULT_CONTENT).events);

        store(config(3, 13, null), new Date(), 20);
        // The same config with acceptance at 20, over the required 13, gives met without the
        // screen.
        assertEquals(Collections.singletonList(MET),
                construct(false, TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_ADULT_CONTENT).events);
        assertEquals("over", storedAgeCompliance());
    }

    /** Expected flags: terms acceptance required, age gate required, can pass under age. */
    private static void assertDialogLogic(TermsConfig config, boolean preCoppa, TermsComplianceLevel level, Boolean... expected) {
        store(config, new Date(), null);
        construct(preCoppa, level);
        final SharedData stored = storedData();
        // The message names preCoppa and level, so a failing row can be found.
        assertEquals(preCoppa + " " + level, Arrays.asList(expected),
                Arrays.asList(stored.getTermAcceptanceRequired(), stored.getAgeGateRequired(), stored.getCanPassUnderAge()));
    }

    @Test
    public void dialogLogicTableThenServerOverrides() {
        // The server gives neither age nor terms acceptance, so the three flags come from preCoppa
        // and level alone.
        final TermsConfig noOverrides = config(3, null, null);
        // In these preCoppa rows neither terms nor the age gate is required, and only
        // age-sensitive may pass under age.
        assertDialogLogic(noOverrides, true, TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_ADULT_CONTENT, false, false, false);
        assertDialogLogic(noOverrides, true, TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE, false, false, true);
        assertDialogLogic(noOverrides, true, TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED, false, false, false);
        // In these rows without preCoppa, terms are required each time. The gate is on for
        // age-sensitive and age-gated, and only age-gated blocks under age.
        assertDialogLogic(noOverrides, false, TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_CHILD_SAFE_CONTENT, true, false, true);
        assertDialogLogic(noOverrides, false, TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE, true, true, true);
        assertDialogLogic(noOverrides, false, TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED, true, true, false);

        // Server age 0 and terms false turn both off, even for an age-gated game.
        assertDialogLogic(config(3, 0, false), false, TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED, false, false, false);
        // Server age 16 and terms true turn both on for a preCoppa adult game, which still cannot
        // pass under age.
        assertDialogLogic(config(3, 16, true), true, TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_ADULT_CONTENT, true, true, false);
    }

    @Test
    public void levelChangeToAgeGatedShowsScreenAgainToUnderAgeUser() throws InterruptedException {
        // Accepted at age 10, under the required 13.
        final SharedData sharedData = store(config(3, 13, null), new Date(), 10);
        sharedData.setPreviousTermsComplianceLevel(TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE);
        // Saved again because the level was set after store had already saved.
        sharedData.saveStoredConfig();

        // The change clears the stored config, so a download starts; it fails, and is awaited
        // so that it ends within this test.
        final DownloadWatcher download = new DownloadWatcher();
        assertEquals(Collections.singletonList(PENDING),
                construct(false, TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED).events);
        download.await();
    }

    @Test
    public void preCoppaAgeGatedGameWhoseFirstDownloadFailsStillHearsTheResult() throws InterruptedException {
        // Nothing stored, so construction has to download.
        store(null, null, null);
        final DownloadWatcher download = new DownloadWatcher();
        final RecordingListener listener = construct(true, TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED);
        // A preCoppa age-gated game is silent until the download ends.
        assertEquals(Collections.emptyList(), listener.events);

        download.await();
        // Even though the download failed, its end gives met and stores over.
        assertEquals(Collections.singletonList(MET), listener.events);
        assertEquals("over", storedAgeCompliance());
    }

    @Test
    public void earlierInstanceCanBeCollectedOnceTheGameConstructsAgain() throws InterruptedException {
        store(config(3, 13, null), new Date(), null);
        // Only a weak reference is held, so the instance can be collected once nothing else refers
        // to it.
        final WeakReference<TermsImpl> earlier = new WeakReference<>(new TermsImpl(gameActivity(), new RecordingListener(), false,
                TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_ADULT_CONTENT, null, null));
        // Constructing again is the step after which the earlier instance must be collectable.
        construct(false, TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_ADULT_CONTENT);

        // Up to 50 rounds of gc with a 10 ms sleep, about half a second, because one gc request
        // need not collect.
        for (int i = 0; i < 50 && earlier.get() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertNull(earlier.get());
    }

    @Test
    public void documentMissingFromStoredConfigFallsBackToDefault() {
        final TermsConfig config = config(3, 13, null);
        // The stored config now lacks only the privacy policy.
        config.setPrivacyPolicy(null);
        store(config, new Date(), null);
        final TermsImpl terms = new TermsImpl(gameActivity(), new RecordingListener(), false,
                TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_ADULT_CONTENT, null, null);

        // The missing document falls back to its default, while the terms URL still comes from the
        // stored config.
        assertEquals("https://legal.example/privacy", terms.intentForPrivacyPolicy().getDataString());
        assertEquals("https://legal.example/stored/terms", terms.intentForTermsOfService().getDataString());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void deprecatedFullyCompliantLevelIsRejected() {
        // The deprecated level is rejected by the constructor itself.
        assertThrows(UnsupportedOperationException.class,
                () -> construct(false, TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT));
    }
}
