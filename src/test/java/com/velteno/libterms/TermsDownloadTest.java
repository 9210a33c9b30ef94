/*
 * Tests that run a local HTTP server over a properties file and let TermsImpl download from it.
 * They check what each download leaves in stored state, in listener callbacks and in the document
 * intents. Before each test the server starts on a free port over a temp file, and its URL reaches
 * the library through a system property. serve can rewrite that file before construction to change
 * the next download. Download results arrive on the main looper, so tests wait with idleUntil or a
 * DownloadWatcher.
 */
package com.velteno.libterms;

import static com.velteno.libterms.TermsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;
import com.velteno.libterms.Terms.TermsComplianceLevel;
import com.velteno.libterms.config.SharedData;
import com.velteno.libterms.http.TermsConfigurationDownloadController.TermsConfigControllerListener;
import com.velteno.libterms.http.TermsConfigurationDownloadControllerAsyncImpl;
import com.velteno.libterms.http.TermsConfigurationRequestParameters;
import com.velteno.libterms.http.utils.HTTPUtils;
import com.velteno.libterms.model.TermsConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import termsserver.TermsServer;

/** Downloads from the terms server's stand-in, and what each download changes. */
@RunWith(RobolectricTestRunner.class)
public class TermsDownloadTest {

    /**
     * Rewritten by serve after the server has started, and tests rely on the next download seeing
     * the new values.
     */
    private Path dataFile;
    private HttpServer server;

    @Before
    public void startServer() throws IOException {
        dataFile = Files.createTempFile("terms", ".properties");
        // Default served config: age 13, terms acceptance required, and only KR real-name
        // sensitive, which the served default country GB does not match.
        serve(13, true, "KR");
        // Port 0 lets the system pick a free port; the real port is read back from the server's
        // address.
        server = TermsServer.start(0, dataFile);
        System.setProperty("libterms.serverUrl", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() throws IOException {
        // A delay of 0 closes the server at once without waiting for open exchanges.
        server.stop(0);
        Files.delete(dataFile);
        forgetObservers();
    }

    /**
     * The version stays 3 and the documents use the v3 paths, so tests can tell a downloaded
     * config from the test helper's stored one by version and URL.
     */
    private void serve(int ageRequired, boolean requiresTermsAccept, String realNameSensitiveCountries) throws IOException {
        Files.write(dataFile, Arrays.asList("version=3",
                "termsOfService=https://legal.example/v3/terms",
                "eula=https://legal.example/v3/eula",
                "privacyPolicy=https://legal.example/v3/privacy",
                "ageRequired=" + ageRequired,
                "ageFailureWaitTime=600",
                "requiresTermsAccept=" + requiresTermsAccept,
                "defaultCountryCode=GB",
                "realNameSensitiveCountries=" + realNameSensitiveCountries), StandardCharsets.UTF_8);
    }

    /**
     * Passes null for the UI config and for the last argument.
     */
    private static TermsImpl construct(RecordingListener listener, boolean preCoppa, TermsComplianceLevel level) {
        return new TermsImpl(gameActivity(), listener, preCoppa, level, null, null);
    }

    @Test
    public void downloadStoresServerConfigAndScreenIsPendingOnce() throws InterruptedException {
        // Registered before construction, so it sees the download that construction starts.
        final DownloadWatcher download = new DownloadWatcher();
        final RecordingListener listener = new RecordingListener();
        construct(listener, false, TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_ADULT_CONTENT);
        download.await();

        assertTrue(download.successful);
        final SharedData stored = storedData();
        // 3 is the served version, so the download replaced what was stored.
        assertEquals(Integer.valueOf(3), stored.getLastTermsConfig().getVersion());
        assertEquals("https://legal.example/v3/terms", stored.getLastTermsConfig().getTermsOfService());
        // GB comes from the served defaultCountryCode.
        assertEquals("GB", stored.getCountryCode());
        // Age 13 and required terms keep the screen needed after the download, so pending is heard
        // exactly once.
        assertEquals(Collections.singletonList(PENDING), listener.events);
    }

    @Test
    public void preCoppaAgeSensitiveGameHearsNothingUntilDownloadThenResultAndCompliance() throws IOException, InterruptedException {
        // Age 0 and no terms acceptance, so nothing is left to ask the user.
        serve(0, false, "");
        final RecordingListener listener = new RecordingListener();
        construct(listener, true, TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE);
        // While the download runs, a preCoppa age-sensitive game gets no callback and no stored
        // compliance.
        assertEquals(Collections.emptyList(), listener.events);
        assertNull(storedAgeCompliance());

        // Each idle lets the download's result, posted to the main looper, run.
        idleUntil(() -> !listener.events.isEmpty());
        assertEquals(Collections.singletonList(MET), listener.events);
        assertEquals("over", storedAgeCompliance());
    }

    @Test
    public void configWithoutTermsOrAgeGateTurnsScreenOff() throws IOException, InterruptedException {
        // With neither terms nor age gate required, the download adds met after the pending from
        // construction.
        serve(0, false, "");
        final RecordingListener listener = new RecordingListener();
        construct(listener, false, TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_ADULT_CONTENT);

        idleUntil(() -> listener.events.size() == 2);
        assertEquals(Arrays.asList(PENDING, MET), listener.events);
    }

    @Test
    public void requiresReacceptBringsScreenBackForUserWhoAccepted() throws InterruptedException {
        // No config and no date, with acceptance at age 20; with no config, store records accepted
        // version 1.
        store(null, null, 20);
        final RecordingListener listener = new RecordingListener();
        construct(listener, true, TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE);

        idleUntil(() -> !listener.events.isEmpty());
        // The served version 3 is above the accepted version 1, and the callback after the
        // download is pending rather than met.
        assertEquals(Collections.singletonList(PENDING), listener.events);
    }

    @Test
    public void controllerThatCallerDoesNotKeepStillDeliversTheDownload() throws InterruptedException {
        final List<TermsConfig> downloaded = new ArrayList<>();
        final TermsConfigControllerListener callerListener = new TermsConfigControllerListener() {
            @Override public void termsDownloaded(TermsConfig termsConfig) { downloaded.add(termsConfig); }
            @Override public void termsDownloadFailed(String failureReason) { }
        };
        final Activity activity = gameActivity();
        // The controller is not kept in any variable, so only the library's own references hold it
        // while the download runs.
        new TermsConfigurationDownloadControllerAsyncImpl(activity).downloadTermsConfiguration(
                new TermsConfigurationRequestParameters(activity, storedData(), System.getProperty("libterms.serverUrl"), false,
                        TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED), callerListener);

        idleUntil(() -> {
            // Forcing collection while waiting shows that the result still reaches the listener
            // even if the controller could be collected.
            System.gc();
            return !downloaded.isEmpty();
        });
        assertEquals(Integer.valueOf(3), downloaded.get(0).getVersion());
    }

    @Test
    public void realNameSensitiveCountryIsAnnounced() throws IOException, InterruptedException {
        // GB is both real-name sensitive and the served default country, so the country callback
        // follows the pending.
        serve(13, true, "GB");
        final RecordingListener listener = new RecordingListener();
        construct(listener, false, TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_ADULT_CONTENT);

        idleUntil(() -> listener.events.contains(REAL_NAME));
        assertEquals(Arrays.asList(PENDING, REAL_NAME), listener.events);
    }

    @Test
    public void failedDownloadKeepsStoredConfigAndGivesNoCriteriaCallback() throws InterruptedException {
        // Stopping the server before construction makes the download fail.
        server.stop(0);
        // Version 7, dated 15 days back and with no acceptance, so construction starts a download
        // that the watcher sees fail.
        store(config(7, 13, null), new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(15)), null);
        final DownloadWatcher download = new DownloadWatcher();
        final RecordingListener listener = new RecordingListener();
        construct(listener, false, TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_ADULT_CONTENT);
        download.await();

        assertEquals(false, download.successful);
        // Still 7, because a failed download leaves the stored config as it was.
        assertEquals(Integer.valueOf(7), storedData().getLastTermsConfig().getVersion());
        // No criteria callback after the failure: the game has only the pending from construction.
        assertEquals(Collections.singletonList(PENDING), listener.events);
    }

    @Test
    public void flushCacheMakesNextConstructionDownload() throws InterruptedException {
        // Fresh stored version 7. Calling flushCache on the first instance is what makes the
        // second construction download version 3.
        store(config(7, 13, null), new Date(), null);
        final RecordingListener listener = new RecordingListener();
        construct(listener, false, TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_ADULT_CONTENT).flushCache();

        final DownloadWatcher download = new DownloadWatcher();
        construct(listener, false, TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_ADULT_CONTENT);
        download.await();
        assertEquals(Integer.valueOf(3), storedData().getLastTermsConfig().getVersion());
    }

    @Test
    public void documentIntentsUseDefaultsUntilDownloadThenServerUrls() throws InterruptedException {
        final DownloadWatcher download = new DownloadWatcher();
        final TermsImpl terms = construct(new RecordingListener(), false, TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_ADULT_CONTENT);
        // Before the download ends, the intents carry the default document URLs.
        assertEquals(Arrays.asList("https://legal.example/terms", "https://legal.example/privacy", "https://legal.example/eula"),
                documentUrls(terms));

        download.await();
        assertEquals(Arrays.asList("https://legal.example/v3/terms", "https://legal.example/v3/privacy", "https://legal.example/v3/eula"),
                documentUrls(terms));
        // The labels are fixed texts, in the same terms, privacy and EULA order as documentUrls.
        assertEquals(Arrays.asList("Terms of Service", "Privacy Policy", "EULA"), Arrays.asList(terms.textForTermsOfServiceButton(),
                terms.textForPrivacyPolicyButton(), terms.textForEndUserLicenseAgreementButton()));
    }

    private static List<String> documentUrls(TermsImpl terms) {
        final List<String> urls = new ArrayList<>();
        for (Intent intent : Arrays.asList(terms.intentForTermsOfService(), terms.intentForPrivacyPolicy(), terms.intentForEndUserLicenseAgreement())) {
            // Each intent must use ACTION_VIEW; its data string is the document URL.
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            urls.add(intent.getDataString());
        }
        return urls;
    }

    @Test
    public void cacheControlMaxAgeInMillisAndNoMaxAgeThrows() {
        // max-age 86400 seconds comes back as 86,400,000 milliseconds, and the public directive is
        // ignored.
        assertEquals(Long.valueOf(86_400_000L), HTTPUtils.extractCacheExpiryTimeFromCacheControlHeader("max-age=86400, public"));
        // With no max-age directive the call throws NullPointerException instead of returning a
        // value.
        assertThrows(NullPointerException.class, () -> HTTPUtils.extractCacheExpiryTimeFromCacheControlHeader("no-cache"));
    }
}
