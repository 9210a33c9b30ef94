/*
 * Robolectric tests that build a TermsImpl on a game activity and open the real TermsActivity from
 * its intent. They drive that screen through its views, then check the listener's callbacks, the
 * stored state and the dialogs shown. setUp stores a fresh config and points downloads at a closed
 * port, so the stored data is what the screen shows. Views and strings are found by name through
 * resource identifiers.
 */
package com.velteno.libterms;

import static com.velteno.libterms.TermsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velteno.libterms.Terms.TermsComplianceLevel;
import com.velteno.libterms.config.SharedData;
import com.velteno.libterms.ui.TermsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The terms screen, started as a game starts it. */
@RunWith(RobolectricTestRunner.class)
public class TermsActivityTest {

    /**
     * JUnit makes a new test instance for each test method, so every test starts with an empty
     * event list.
     */
    private final RecordingListener listener = new RecordingListener();
    /**
     * Kept so that a test can push a download result into the same instance that opened the
     * screen.
     */
    private TermsImpl terms;

    @Before
    public void setUp() {
        System.setProperty("libterms.serverUrl", CLOSED_SERVER_URL);
        // Version 3, age 13, dated now and with no acceptance, so construction asks for the
        // screen.
        store(config(3, 13, null), new Date(), null);
    }

    @After
    public void tearDown() {
        forgetObservers();
    }

    private ActivityController<TermsActivity> openScreen(TermsComplianceLevel level, TermsUIConfig uiConfig) {
        terms = new TermsImpl(gameActivity(), listener, false, level, uiConfig, null);
        // The screen must already be pending after construction, or opening it would test nothing.
        assertEquals(Collections.singletonList(PENDING), listener.events);
        final Intent intent = terms.intentForTermsDialogActivity();
        // Checks that the manifest declares TermsActivity, so the intent resolves before the
        // activity is built.
        assertNotNull("TermsActivity is declared", context().getPackageManager().resolveActivity(intent, 0));
        // setup runs create, start, postCreate, resume and visible, so the views are ready when it
        // returns.
        return Robolectric.buildActivity(TermsActivity.class, intent).setup();
    }

    private static <T extends View> T view(Activity activity, String name) {
        // An unknown name gives identifier 0 and so a null view, which fails the test where that
        // view is used.
        return activity.findViewById(activity.getResources().getIdentifier("velteno_" + name, "id", activity.getPackageName()));
    }

    private static String string(Activity activity, String name) {
        return activity.getString(activity.getResources().getIdentifier("velteno_" + name, "string", activity.getPackageName()));
    }

    /**
     * SeekBar clamps progress to its maximum, which is how 20 becomes 18 in the first test.
     */
    private static void acceptAtAge(Activity activity, int age) {
        ((SeekBar) view(activity, "ageSeekBar")).setProgress(age);
        ((Button) view(activity, "acceptButton")).performClick();
    }

    private static <T extends View> T dialogView(String name) {
        // Takes the dialog Robolectric saw most recently. Asserting that it is showing catches a
        // dialog that was already dismissed.
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(dialog.getContext().getResources().getIdentifier("velteno_" + name, "id",
                dialog.getContext().getPackageName()));
    }

    private static String latestDialogMessage() {
        return ((TextView) dialogView("dialogMessage")).getText().toString();
    }

    @Test
    public void acceptWithRequiredAgeMetStoresAcceptanceAndFinishes() {
        final TermsActivity activity = openScreen(TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED, null).get();
        // The slider ends at 18, shown as "18+": age 20 is taken as 18.
        acceptAtAge(activity, 20);

        assertEquals("18+", ((TextView) view(activity, "ageSeekBarText")).getText().toString());
        assertEquals(Arrays.asList(PENDING, MET), listener.events);
        final SharedData stored = storedData();
        assertEquals(true, stored.getHasAcceptedOnFirstRun());
        // 18 is the clamped value, not the 20 that was set.
        assertEquals(Integer.valueOf(18), stored.getAgeOfUserOnAccept());
        // 18 is at least the 13 required by setUp's config, so the stored compliance is over.
        assertEquals("over", storedAgeCompliance());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void acceptIsDisabledAtAgeZeroUnderTheGate() {
        final TermsActivity activity = openScreen(TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED, null).get();
        // Progress starts at 0, below the required 13, and with the age gate on, accept is
        // disabled there.
        assertFalse(((Button) view(activity, "acceptButton")).isEnabled());
    }

    @Test
    public void underAgeOnAgeGatedGameShowsLockdownWithoutCallback() {
        final TermsActivity activity = openScreen(TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED, null).get();
        // 10 is under the 13 required, and an age-gated game cannot pass under age.
        acceptAtAge(activity, 10);

        assertEquals(string(activity, "criteriaNotMetDescription"), latestDialogMessage());
        // The lockdown dialog stands in for a callback, so the game still has only the first
        // pending.
        assertEquals(Collections.singletonList(PENDING), listener.events);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void underAgeOnAgeSensitiveGamePassesWithCriteriaNotMet() {
        final TermsActivity activity = openScreen(TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE, null).get();
        acceptAtAge(activity, 10);

        // An age-sensitive game can pass under age: the screen reports not met and stores under.
        assertEquals(Arrays.asList(PENDING, NOT_MET), listener.events);
        assertEquals("under", storedAgeCompliance());
    }

    @Test
    public void declineShowsItsDialog() {
        final TermsActivity activity = openScreen(TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED, null).get();
        ((Button) view(activity, "declineButton")).performClick();

        assertEquals(string(activity, "declineErrorDescription"), latestDialogMessage());
    }

    @Test
    public void labelLinksToTheThreeDocuments() {
        final TermsActivity activity = openScreen(TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED, null).get();
        final CharSequence label = ((TextView) view(activity, "iAcceptLabel")).getText();

        final List<String> urls = new ArrayList<>();
        // The label is a Spanned with one URLSpan per document. Sorting makes the check
        // independent of span order.
        for (URLSpan span : ((Spanned) label).getSpans(0, label.length(), URLSpan.class)) {
            urls.add(span.getURL());
        }
        Collections.sort(urls);
        // These are the stored config's URLs from setUp, because no download succeeds against the
        // closed port.
        assertEquals(Arrays.asList("https://legal.example/stored/eula", "https://legal.example/stored/privacy",
                "https://legal.example/stored/terms"), urls);
    }

    @Test
    public void screenBroughtBackFromBackgroundFollowsTheDownload() {
        final ActivityController<TermsActivity> controller = openScreen(TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED, null);
        // Going through pause, stop, restart and resume checks that the screen still follows
        // downloads after it comes back.
        controller.pause().stop().restart().resume();

        // The server turns the age gate off.
        terms.termsDownloaded(config(4, 0, true));
        // GONE rather than merely disabled, because config(4, 0, true) requires age 0.
        assertEquals(View.GONE, view(controller.get(), "ageSeekBar").getVisibility());
    }

    @Test
    public void uiConfigFromIntentIsAppliedAndSurvivesSaveAndRestore() {
        final TermsUIConfig uiConfig = new TermsUIConfig();
        // Any value not equal to the layout's default would serve here.
        uiConfig.acceptButtonTextColor = 0xff123456;
        final ActivityController<TermsActivity> controller = openScreen(TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED, uiConfig);
        assertEquals(0xff123456, ((Button) view(controller.get(), "acceptButton")).getCurrentTextColor());

        // The restored activity gets the saved bundle but an intent with the uiConfig extra
        // removed, so the color can only come from saved state.
        final Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        final Intent withoutUiConfig = new Intent(controller.getIntent());
        withoutUiConfig.removeExtra("uiConfig");
        final TermsActivity restored = Robolectric.buildActivity(TermsActivity.class, withoutUiConfig).setup(saved).get();
        ((Button) view(restored, "declineButton")).performClick();
        // The decline dialog's button carries the same color, so the UI config also reaches
        // dialogs after a restore.
        assertEquals(0xff123456, ((Button) dialogView("dialogAcceptButton")).getCurrentTextColor());
    }
}
