/*
 * Decides, for a host activity, whether the terms and age dialog must be shown, and reports the
 * outcome to a weakly held TermsListener. Construction loads stored SharedData and resets it when
 * the compliance level has changed since the last run. It starts a config download when the last
 * check is reported as -1 or is older than fourteen days, then derives the dialog flags and either
 * announces a pending dialog or dispatches a compliance result. The download controller calls back
 * into termsDownloaded or termsDownloadFailed, which refresh the flags and finish any result that
 * was held back. Dialog acceptance arrives through the TermsActivityObservable singleton via
 * update, and two flags make the pending notice and the compliance result fire at most once per
 * instance.
 */
package com.velteno.libterms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.velteno.libterms.config.VeltenoSharedDataHandler;
import com.velteno.libterms.config.ServerConfig;
import com.velteno.libterms.config.SharedData;
import com.velteno.libterms.http.TermsConfigurationDownloadController;
import com.velteno.libterms.http.TermsConfigurationDownloadControllerAsyncImpl;
import com.velteno.libterms.http.TermsConfigurationRequestParameters;
import com.velteno.libterms.legal.RealNameSensitivity;
import com.velteno.libterms.legal.RealNameSensitivityImpl;
import com.velteno.libterms.model.TermsConfig;
import com.velteno.libterms.ui.TermsActivity;
import com.velteno.libterms.ui.TermsActivityObservable;
import com.velteno.libterms.ui.TermsObservable;
import com.velteno.libterms.ui.TermsTextIntentProvider;
import com.velteno.libterms.utils.TermsLog;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

/**
 * The Terms implementation class
 *
 */
public final class TermsImpl implements Terms, TermsConfigurationDownloadController.TermsConfigControllerListener, Observer {

    /**
     * Fourteen days, which is 1,209,600,000 ms; a stored config checked within this span is reused
     * without a download.
     */
    private static final long termsCacheDurationMillis = TimeUnit.DAYS.toMillis(14);
    private final Activity activity;
    /**
     * Held weakly so this object does not keep the listener alive; each notify method reads it
     * afresh and skips the call once the listener has been collected.
     */
    private final WeakReference<TermsListener> listenerRef;
    /**
     * Null unless injected; fetchTermsConfigIfStale creates the async controller the first time a
     * download is needed, so a fresh cache never builds one.
     */
    private TermsConfigurationDownloadController downloadController;
    private SharedData sharedData;
    /**
     * Together with complianceLevel, selects the dialog flags in populateDialogLogic. When true
     * for AGE_GATED or AGE_SENSITIVE with no stored config, it holds back the listener result
     * until the download ends.
     */
    private boolean preCoppa;
    private TermsUIConfig uiConfig;
    private Terms.TermsComplianceLevel complianceLevel;
    private RealNameSensitivity realNameSensitivity;
    private VeltenoSharedDataHandler sharedDataHandler;

    /**
     * Set once the pending-dialog callback has fired, so repeated informListenerOfDialog calls
     * after downloads do not send it again.
     */
    private boolean ageVerificationPendingNotified = false;
    /**
     * Set on the first dispatch of a compliance result; later dispatches do nothing, and no
     * pending notice is sent after it.
     */
    private boolean complianceEvaluated = false;

    /**
     * Public entry point; passes a null controller and null shared data so the full constructor
     * creates both itself.
     */
    public TermsImpl(final Activity activity,
                     TermsListener listener,
                     boolean preCoppa,
                     Terms.TermsComplianceLevel complianceLevel,
                     TermsUIConfig config,
                     String resourcePackageName) {
        this(activity, listener, null, null, preCoppa, complianceLevel, config, resourcePackageName);
    }

    /**
     * Lets a caller supply a download controller and SharedData in place of the defaults; the
     * shared data handler is built from the activity.
     */
    TermsImpl(final Activity activity,
              final TermsListener listener,
              TermsConfigurationDownloadController configController,
              SharedData testSharedData,
              boolean preCoppa,
              Terms.TermsComplianceLevel complianceLevel,
              TermsUIConfig config,
              String resourcePackageName) {
        this(activity, listener, configController, testSharedData, preCoppa, complianceLevel, config, resourcePackageName, new VeltenoSharedDataHandler(activity));
    }

    /**
     * Runs the whole startup decision: validate inputs, register for dialog acceptance, load and
     * stamp stored data, reconcile a compliance level change, maybe start a download, derive the
     * dialog flags, then inform the listener. Throws IllegalArgumentException for a null listener,
     * activity or handler, and UnsupportedOperationException for the deprecated FULLY_COMPLIANT
     * level.
     */
    TermsImpl(final Activity activity,
              final TermsListener listener,
              TermsConfigurationDownloadController configController,
              SharedData testSharedData,
              boolean preCoppa,
              Terms.TermsComplianceLevel complianceLevel,
              TermsUIConfig config,
              String resourcePackageName,
              VeltenoSharedDataHandler sharedDataHandler) {

        final String TAG = "Terms";

        TermsLog.d(TAG, "Terms constructing " +
                "[listener " + listener + "]" +
                "[configController " + configController + "]" +
                "[preCoppa " + preCoppa + "]" +
                "[resPkg " + resourcePackageName + "]" +
                "[cmpLvl " + complianceLevel.name() + "]");

        if(listener == null) throw new IllegalArgumentException("TermsListener must be set on construction of Terms");
        if(activity == null) throw new IllegalArgumentException("No activity");
        if(sharedDataHandler == null) throw new IllegalArgumentException("VeltenoSharedDataHandler must be set on construction of Terms");

        // Rejected here, so later switch cases for this level are not reached through
        // complianceLevel; it can still appear as the stored previous level in
        // handleComplianceLevelChange.
        if(Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT == complianceLevel) {
            throw new UnsupportedOperationException("Fully Compliant compliance level is no longer supported. Please change the compliance level to Fully Compliant Child Safe or Adult Content");
        }

        this.uiConfig = config;
        this.realNameSensitivity = new RealNameSensitivityImpl();

        // Registers for dialog accept events in place of any earlier instance, so the observable
        // keeps only the newest instance reachable.
        TermsActivityObservable.getInstance().deleteObservers();
        TermsActivityObservable.getInstance().addObserver(this);

        this.listenerRef = new WeakReference<TermsListener>(listener);
        this. activity = activity;
        this.downloadController = configController;
        this.preCoppa = preCoppa;
        this.complianceLevel = complianceLevel;

        // A supplied SharedData is used as given; otherwise one is built on the activity. Either
        // way, stored values are loaded before the resource package name is set and saved, so the
        // save keeps the earlier values.
        this.sharedData = testSharedData;
        if(this.sharedData == null) this.sharedData = new SharedData(activity);
        this.sharedData.loadStoredConfig();
        this.sharedData.setResourcePackageName(resourcePackageName);
        this.sharedData.saveStoredConfig();

        this.sharedDataHandler = sharedDataHandler;

        // Must run before the staleness check and the flag derivation, because on a level change
        // it clears the check date and stored config that those steps then read.
        handleComplianceLevelChange(this.sharedData, complianceLevel);
        fetchTermsConfigIfStale(this.sharedData);
        // Derives the flags from whatever config is stored now; termsDownloaded reruns this with
        // the fresh config.
        populateDialogLogic(this.sharedData);

        // While a pre-COPPA gated or sensitive app waits for its first config, compliance is
        // stored later, from termsDownloaded or termsDownloadFailed.
        if((isAgeGatedPendingDownload() == false) && (false == isDialogRequiredToBeDisplayed())) {
            // In this case we don't want to show the dialog, so this is the right place to store user age compliance.
            // If we have to show the dialog, we will do this after acceptance has happened.
            updateUserAgeCompliance();
        }

        // Either announces the pending dialog or dispatches the result at once, unless the result
        // is held back for the first download.
        informListenerOfDialog();

        TermsLog.publicAPI(TAG, "*** [TermsSDK] v" + ServerConfig.SDK_VERSION + " build " + ServerConfig.SDK_BUILD_NUMBER + " (release) ***");
    }

    @Override
    public void finalize() throws Throwable {
        TermsActivityObservable.getInstance().deleteObserver(TermsImpl.this);
        super.finalize();
    }

    @Override
    public Intent intentForTermsDialogActivity(){
        // Launches TermsActivity with NEW_TASK and REORDER_TO_FRONT, so an already running dialog
        // is brought forward rather than stacked again. The UI config travels as an integer list
        // under the "uiConfig" extra only when one was given.
        final Intent intent = new Intent(activity, TermsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if(uiConfig != null) {
            intent.putIntegerArrayListExtra("uiConfig", uiConfig.uiConfigAsArrayList());
        }
        return intent;
    }

    @Override
    public Intent intentForTermsOfService(){
        // Each call builds a new provider from the last stored config, together with the resource
        // package name. That config is null before any successful download and after flushCache.
        return new TermsTextIntentProvider(sharedData.getLastTermsConfig(), activity, sharedData.getResourcePackageNameOrDefault()).intentForTermsOfService();
    }

    @Override
    public Intent intentForPrivacyPolicy(){
        return new TermsTextIntentProvider(sharedData.getLastTermsConfig(), activity, sharedData.getResourcePackageNameOrDefault()).intentForPrivacyPolicy();
    }

    @Override
    public Intent intentForEndUserLicenseAgreement(){
        return new TermsTextIntentProvider(sharedData.getLastTermsConfig(), activity, sharedData.getResourcePackageNameOrDefault()).intentForEndUserLicenseAgreement();
    }

    @Override
    public String textForTermsOfServiceButton() {
        // Looks up the string resource velteno_termsButton; the other two buttons use
        // velteno_privacyPolicyButton and velteno_eulaButton.
        return getLocalizedText("termsButton");
    }

    @Override
    public String textForPrivacyPolicyButton() {
        return getLocalizedText("privacyPolicyButton");
    }

    @Override
    public String textForEndUserLicenseAgreementButton() {
        return getLocalizedText("eulaButton");
    }

    /**
     * Returns null when there is no application context or no string resource named "velteno_"
     * plus the name exists in the resource package.
     */
    private String getLocalizedText(final String name) {
        final Context context = activity.getApplicationContext();
        if(context == null)
            return null;

        // getIdentifier returns 0 when nothing matches, for example when "velteno_eulaButton" is
        // absent from the package.
        final int id = context.getResources().getIdentifier("velteno_" + name, "string", sharedData.getResourcePackageNameOrDefault());

        if(id == 0)
            return null;

        return activity.getApplicationContext().getString(id);
    }
    
    /**
     * Does nothing while a pre-COPPA gated or sensitive app has no config yet; otherwise it
     * chooses the pending notice or the compliance result from isDialogRequiredToBeDisplayed.
     * Called from the constructor and after each successful download; the two once-only flags make
     * the repeats harmless.
     */
    private void informListenerOfDialog() {
        if(isAgeGatedPendingDownload()) {
            TermsLog.d("Terms", "informListenerOfDialog - preCOPPA age gated game without download - not doing anything yet");
            return;
        }

        if(isDialogRequiredToBeDisplayed()) {
            notifyAgeVerificationPending();
        } else {
            dispatchComplianceResult();
        }
    }

    /**
     * True only for pre-COPPA apps at AGE_GATED or AGE_SENSITIVE with no stored config, for
     * example on first launch, after a level change or after flushCache.
     */
    private boolean isAgeGatedPendingDownload() {
        if(this.preCoppa &&
            (complianceLevel == Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED || complianceLevel == Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE) &&
            sharedData.getLastTermsConfig() == null) {
            return true;
        }
        return false;
    }


    /**
     * Sends nothing once a compliance result has been dispatched, since the result supersedes the
     * pending notice.
     */
    private void notifyAgeVerificationPending() {
        if(!ageVerificationPendingNotified && !complianceEvaluated) {
            ageVerificationPendingNotified = true;
            TermsListener listener = listenerRef.get();
            if (listener != null) {
                listener.ageVerificationPendingDialogDisplay();
            }
        }
    }

    /**
     * Only AGE_SENSITIVE can report criteria not met, using the stored acceptance age; AGE_GATED
     * and both FULLY_COMPLIANT_*_CONTENT levels always report met. The flag is set before the
     * switch, so a throwing case still counts as dispatched.
     */
    private void dispatchComplianceResult() {
        if(!complianceEvaluated) {
            complianceEvaluated = true;

            switch(complianceLevel) {
                case TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE: {
                    boolean criteriaMet = hasUserMetRequiredAge();
                    if(criteriaMet) {
                        notifyCriteriaMet();
                    } else {
                        notifyCriteriaNotMet();
                    }
                }
                break;
                case TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT:
                    throw new UnsupportedOperationException("Fully Compliant compliance level is no longer supported. Please change the compliance level to Fully Compliant Child Safe or Adult Content");
                case TERMS_COMPLIANCE_LEVEL_AGE_GATED:
                case TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_CHILD_SAFE_CONTENT:
                case TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_ADULT_CONTENT: {
                    notifyCriteriaMet();
                }
                break;

                default:
                    throw new IllegalStateException("Unsupported compliance level");
            }
        }
    }

    private void notifyCriteriaMet() {
        TermsListener listener = listenerRef.get();
        if (listener != null) {
            listener.ageVerificationCriteriaMet();
        }
    }

    private void notifyCriteriaNotMet() {
        TermsListener listener = listenerRef.get();
        if(listener != null) {
            listener.ageVerificationCriteriaNotMet();
        }
    }

    /**
     * The server age wins when present; with no config, or no age in it, the global minimum from
     * ServerConfig applies. A server value of 0 makes any non-negative acceptance age pass.
     */
    private int getRequiredAge() {
        final TermsConfig termsConfig = sharedData.getLastTermsConfig();
        return (termsConfig == null || termsConfig.getAgeRequired() == null) ? ServerConfig.GLOBAL_MINIMUM_AGE : termsConfig.getAgeRequired();
    }


    /**
     * Fetches the terms configuration if it is out of date.
     * @param sharedData
     */
    private void fetchTermsConfigIfStale(SharedData sharedData) {
        final String TAG = "Terms";
        // A value of -1 is treated as never checked and forces a download, as does anything over
        // the cache duration. For example, 15 days is 1,296,000,000 ms, which is over the
        // 1,209,600,000 limit.
        final Long millisSinceCheck = sharedData.getMillisSinceLastCheckedDate();
        
        if(millisSinceCheck  != -1 && millisSinceCheck <= termsCacheDurationMillis) {
            TermsLog.d(TAG, "TermsConfig is up-to-date");
            return;
        }
        
        TermsLog.d(TAG, "Starting TermsConfigurationDownloadController...");

        if(downloadController == null) {
            downloadController = createDownloadController();
        }

        final String urlString = getTermsServerUrl();
        TermsLog.d(TAG, "Using Server URL: " + urlString);
        
        final TermsConfigurationRequestParameters params =
                new TermsConfigurationRequestParameters(activity, sharedData, urlString, preCoppa, complianceLevel);
        // Passes this object as the listener, so the result comes back through termsDownloaded or
        // termsDownloadFailed.
        downloadController.downloadTermsConfiguration(params, this);
    }

    private TermsConfigurationDownloadController createDownloadController() {
        return new TermsConfigurationDownloadControllerAsyncImpl(activity);
    }


    /**
     * Decodes the terms server url. An empty result is rejected; if UTF-8 decoding
     * is unsupported the plain default url is used instead. The system property
     * libterms.serverUrl, when set, takes the place of the default.
     * @return the terms server url
     */
    private String getTermsServerUrl() {
        // A non-null system property is returned as is, even when it is empty.
        final String serverUrlSetting = System.getProperty("libterms.serverUrl");
        if (serverUrlSetting != null) {
            return serverUrlSetting;
        }
        try
        {
            // Decodes the fixed percent-encoded default; the length check rejects an empty result
            // before it is used.
            final String urlString = URLDecoder.decode("https%3A%2F%2Fterms-config.example", "UTF-8");
            if (urlString != null && urlString.length() != 0) {
                return urlString;
            } else {
                throw new IllegalArgumentException("Could not parse the terms configuration url");
            }
        } catch (UnsupportedEncodingException e) {
            TermsLog.e("Terms", "Unsupported encoding" + e) ;
            return "https://terms-config.example";
        }
    }

    /**
     * Maps preCoppa and complianceLevel to three flags, lets the stored server config flip the
     * first two, and saves all three. In the branch labels, T, A and U are upper case when terms
     * acceptance, the age gate or passing under age is on; for example, taU means only
     * canPassUnderAge is true. The server never overrides canPassUnderAge.
     */
    private void populateDialogLogic(final SharedData sharedData) {
        boolean termAcceptanceRequired = false;
        boolean ageGateRequired = false;
        boolean canPassUnderAge = false;

        if (preCoppa && (complianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT || complianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_CHILD_SAFE_CONTENT || complianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_ADULT_CONTENT)) {
            // pre-coppa & fully compliant - resolves to tau
            TermsLog.d("Terms", "Dialog logic: pre-coppa & fully compliant - tau");
            termAcceptanceRequired = false;
            ageGateRequired = false;
            canPassUnderAge = false;
        } else if (preCoppa && complianceLevel == Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE) {
            // pre-coppa & age sensitive - resolves to taU
            TermsLog.d("Terms", "Dialog logic: pre-coppa & age sensitive - taU");
            termAcceptanceRequired = false;
            ageGateRequired = false;
            canPassUnderAge = true;
        } else if (preCoppa && complianceLevel == Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED) {
            // pre-coppa & age gated - resolves to tau
            TermsLog.d("Terms", "Dialog logic: pre-coppa & age gated - tau");
            termAcceptanceRequired = false;
            ageGateRequired = false;
            canPassUnderAge = false;
        } else if (!preCoppa && (complianceLevel == Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT || complianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_CHILD_SAFE_CONTENT || complianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_ADULT_CONTENT)) {
            // post-coppa & fully compliant - resolves to TaU
            TermsLog.d("Terms", "Dialog logic: post-coppa & fully compliant - TaU");
            termAcceptanceRequired = true;
            ageGateRequired = false;
            canPassUnderAge = true;
        } else if (!preCoppa && (complianceLevel == Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE)) {
            // post-coppa & age sensitive - resolves to TAU
            TermsLog.d("Terms", "Dialog logic: post-coppa & age sensitive - TAU");
            termAcceptanceRequired = true;
            ageGateRequired = true;
            canPassUnderAge = true;
        } else if (!preCoppa && (complianceLevel == Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED)) {
            // post-coppa & age gated - resolves to TAu
            TermsLog.d("Terms", "Dialog logic: post-coppa & age gated - TAu");
            termAcceptanceRequired = true;
            ageGateRequired = true;
            canPassUnderAge = false;
        }

        // An ageRequired of 0 turns the age gate off, and any positive value turns it on.
        // requiresTermsAccept turns acceptance off or on, and a null value leaves that flag alone.
        // Example: post-COPPA AGE_SENSITIVE starts as TAU, and ageRequired 0 with
        // requiresTermsAccept null leaves TaU.
        final TermsConfig lastTermsConfig = sharedData.getLastTermsConfig();
        if (lastTermsConfig != null) {
            if (lastTermsConfig.getAgeRequired() != null && lastTermsConfig.getAgeRequired() == 0 && ageGateRequired) {
                ageGateRequired = false;
                TermsLog.w("Terms", "Dialog logic: Server override - disabled age gate");
            }

            if (lastTermsConfig.getRequiresTermsAccept() != null && lastTermsConfig.getRequiresTermsAccept() == false && termAcceptanceRequired) {
                termAcceptanceRequired = false;
                TermsLog.w("Terms", "Dialog logic: Server override - disabled terms acceptance");
            }

            if (lastTermsConfig.getAgeRequired() != null && lastTermsConfig.getAgeRequired() > 0 && !ageGateRequired) {
                ageGateRequired = true;
                TermsLog.w("Terms", "Dialog logic: Server override - enabled age gate");
            }

            if (lastTermsConfig.getRequiresTermsAccept() != null && lastTermsConfig.getRequiresTermsAccept() && !termAcceptanceRequired) {
                termAcceptanceRequired = true;
                TermsLog.w("Terms", "Dialog logic: Server override - enabled terms acceptance");
            }
        }

        sharedData.setTermAcceptanceRequired(termAcceptanceRequired);
        sharedData.setAgeGateRequired(ageGateRequired);
        sharedData.setCanPassUnderAge(canPassUnderAge);
        sharedData.saveStoredConfig();
    }

    /**
     * On the first run it only records the level. On a change it measures the user's age against
     * the still-stored config first, because the next lines clear that config and getRequiredAge
     * would then fall back to the global minimum.
     */
    private void handleComplianceLevelChange(SharedData sharedData, Terms.TermsComplianceLevel currentLevel) {
        final Terms.TermsComplianceLevel previousLevel = sharedData.getPreviousTermsComplianceLevel();
        if(previousLevel == null) {
            sharedData.setPreviousTermsComplianceLevel(currentLevel);
            sharedData.saveStoredConfig();
        } else if(previousLevel != currentLevel) {
            TermsLog.w("Terms", "Compliance level change detected!");

            boolean userBelowRequiredAge = !hasUserMetRequiredAge();

            sharedData.setDateLastCheckedDate(null);
            sharedData.setLastTermsConfig(null);
            sharedData.setReacceptIsPending(false);

            // Moving from any fully compliant level to AGE_SENSITIVE or AGE_GATED always forces a
            // new acceptance and resets the stored age. A switch between the two age levels forces
            // it only for a user below the old required age. Any other change only clears the
            // cached data.
            if(previousLevel == Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT || previousLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_CHILD_SAFE_CONTENT || previousLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_ADULT_CONTENT) {
                if(currentLevel == Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE || currentLevel == Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED) {
                    sharedData.setReacceptIsPending(true);
                    sharedData.setAgeOfUserOnAccept(0); // age of zero will not pass any test
                }
            } else if(previousLevel == Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE && currentLevel == Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED) {
                if(userBelowRequiredAge) {
                    sharedData.setReacceptIsPending(true);
                }
            } else if(previousLevel == Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED && currentLevel == Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE) {
                if(userBelowRequiredAge) {
                    sharedData.setReacceptIsPending(true);
                }
            }

            if(sharedData.getReacceptIsPending()) {
                TermsLog.w("Terms", "Compliance level change necessitates a re-display of the dialog");
            }

            // Storing the new level makes the next launch treat it as unchanged.
            sharedData.setPreviousTermsComplianceLevel(currentLevel);
            sharedData.saveStoredConfig();
        }
    }

    /**
     * Iterates through the SharedData values and works out if the dialog needs to be displayed.
     * Finally acceptance is checked. If all is well then the dialog needn't be displayed!
     * @return
     */
    private boolean isDialogRequiredToBeDisplayed() {

        // Stage 0. If the shared data indicates the dialog isn't required as determined by populateDialogLogic then this logic can fall through early
        if((sharedData.getTermAcceptanceRequired() != null && sharedData.getTermAcceptanceRequired() == false) &&
                (sharedData.getAgeGateRequired() != null && sharedData.getAgeGateRequired() == false)) {

            TermsLog.d("Terms", "isDialogRequiredToBeDisplayed - populateDialogLogic determined that it's not required");
            return false;
        }

        // Stage 1. Finally check acceptance
        if(sharedData.getHasAcceptedOnFirstRun() != null && sharedData.getHasAcceptedOnFirstRun()) {

            // This flag is set by a server reaccept value or by a compliance level change, and
            // update clears it on acceptance.
            if(sharedData.getReacceptIsPending() != null && sharedData.getReacceptIsPending()) {
                TermsLog.d("Terms", "isDialogRequiredToBeDisplayed - pending reaccept");
                return true;
            }
            
            // The age re-check skips AGE_SENSITIVE, whose under-age users may continue. Example:
            // accepted at 13 and the server now requires 16, so 16 > 13 shows the dialog again.
            if(complianceLevel != Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE &&
                sharedData.getLastTermsConfig() != null &&
                sharedData.getLastTermsConfig().getAgeRequired() != null &&
                sharedData.getAgeOfUserOnAccept() != null &&
                sharedData.getLastTermsConfig().getAgeRequired() > sharedData.getAgeOfUserOnAccept()) {
                
                TermsLog.d("Terms", "isDialogRequiredToBeDisplayed - new age is older than current accept");
                return true;
            }

            TermsLog.d("Terms", "isDialogRequiredToBeDisplayed - not required - inform that we're all good");
            return false;
        }

        // Reached when acceptance was never recorded, including a null value, and at least one of
        // the two flags is not explicitly false; a null flag counts as required in stage 0.
        TermsLog.d("Terms", "isDialogRequiredToBeDisplayed - still not accepted on first run");
        return true;
    }
    
    /**
     * Reports the failure to TermsObservable, then completes any result the constructor held back,
     * using only stored data, from which populateDialogLogic saw no config.
     */
    @Override
    public void termsDownloadFailed(String reason) {
        TermsLog.d("Terms", "Terms config download failed " +
                "[reason " + reason + "]");

        TermsObservable termsObservable = TermsObservable.getInstance();
        termsObservable.setDownloadWasSuccessful(false);
        termsObservable.notifyEvent(TermsObservable.Events.TERMS_DOWNLOAD_FINISHED);

        // The result that construction held back for this download is given from the stored state.
        if(isAgeGatedPendingDownload()) {
            if(isDialogRequiredToBeDisplayed()) {
                notifyAgeVerificationPending();
            } else {
                // Stores age compliance before dispatching, in the same order as update.
                updateUserAgeCompliance();
                dispatchComplianceResult();
            }
        }

        // Fall back to the last stored config for the real name check.
        checkRealNameSensitivity(sharedData.getLastTermsConfig());
    }
    
    /**
     * Reloads stored data first, so values saved elsewhere, such as an acceptance recorded through
     * update, are not overwritten by this save.
     */
    @Override
    public void termsDownloaded(TermsConfig termsConfig) {
        TermsLog.d("Terms", "Terms config downloaded " +
                "[termsConfig " + termsConfig + "]");
        
        sharedData.loadStoredConfig();
        // A server reaccept value replaces the pending flag either way, so true or false from the
        // server overrides a flag set by a level change.
        if(termsConfig.getRequiresReaccept() != null) sharedData.setReacceptIsPending(termsConfig.getRequiresReaccept());
        if(termsConfig.getCountryCode() != null) sharedData.setCountryCode(termsConfig.getCountryCode());
        // Stamping the check date restarts the fourteen-day cache window.
        sharedData.setDateLastCheckedDate(new Date());
        sharedData.setLastTermsConfig(termsConfig);

        populateDialogLogic(sharedData);

        sharedData.saveStoredConfig();

        // As on construction: with no dialog to show, this is where user age compliance is stored.
        if(false == isDialogRequiredToBeDisplayed()) {
            updateUserAgeCompliance();
        }

        TermsObservable termsObservable = TermsObservable.getInstance();
        termsObservable.setDownloadWasSuccessful(true);
        termsObservable.notifyEvent(TermsObservable.Events.TERMS_DOWNLOAD_FINISHED);

        // Runs after the download event is published; for a held-back pre-COPPA result, this is
        // the first listener call.
        informListenerOfDialog();

        checkRealNameSensitivity(termsConfig);
    }

    /**
     * If the user is deemed to be using an app in a country that is 'real name sensitive' then trigger the event in the listener.
     * @param termsConfig
     */
    private void checkRealNameSensitivity(TermsConfig termsConfig) {
        // The decision is made from the given config, which is the last stored one, possibly null,
        // on the failure path.
        if(realNameSensitivity.isUserInACountryThatIsRealNameSensitive(termsConfig)) {

            notifyCountryRealNameSensitive();
        }
    }

    /**
     * The listener is read now but called later on the main looper, so the callback runs on the
     * main thread whatever thread delivered the download result.
     */
    private void notifyCountryRealNameSensitive() {
        final TermsListener listener = listenerRef.get();
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                if(listener != null) listener.countryIsRealNameSensitive();
            }
        };

        Handler handler = new Handler(activity.getMainLooper());
        handler.post(r);
    }

    @Override
    public void update(Observable observable, Object data) {
        TermsActivityObservable.Events event = (TermsActivityObservable.Events)data;
        switch(event) {
            case DIALOG_ACCEPT_WAS_PRESSED: {
                // Reloads before writing so the acceptance does not overwrite a config saved
                // since; the accepted version is 0 when no config is stored.
                sharedData.loadStoredConfig();
                sharedData.setAgeOfUserOnAccept(TermsActivityObservable.getInstance().getAgeOnAcceptance());
                if(sharedData.getLastTermsConfig() != null) {
                    sharedData.setVersionUserAccepted(sharedData.getLastTermsConfig().getVersion());
                } else {
                    sharedData.setVersionUserAccepted(0);
                }
                sharedData.setHasAcceptedOnFirstRun(true);
                sharedData.setReacceptIsPending(false);
                sharedData.saveStoredConfig();

                // Compliance is stored before the dispatch. The dispatch does nothing if a result
                // was already sent, for example when a downloaded config required no dialog.
                updateUserAgeCompliance();

                dispatchComplianceResult();
            }
            break;

            default:
                throw new IllegalStateException("Unknown event while observing TermsActivity");
        }
    }

    /**
     * Put the state of user age compliance into the shared data handler.
     */
    private void updateUserAgeCompliance() {
        sharedDataHandler.setUserAgeCompliance(computeUserAgeCompliance());
    }

    /**
     * A null acceptance age fails. For example, age 15 against a required 13 passes, and 12 fails.
     */
    private boolean hasUserMetRequiredAge() {
        final Integer ageAtAcceptance = sharedData.getAgeOfUserOnAccept();

        return ageAtAcceptance != null && ageAtAcceptance >= getRequiredAge();
    }

    private String computeUserAgeCompliance() {
        final boolean criteriaMet = hasUserMetRequiredAge();
        return getAgeComplianceString(complianceLevel, criteriaMet);
    }

    /**
     * Only AGE_SENSITIVE depends on the age check; child-safe content always records "under", and
     * the other levels record "over".
     */
    private String getAgeComplianceString(Terms.TermsComplianceLevel level, boolean userIsOfAge) {
        switch(level) {
            case TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT:
            case TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_ADULT_CONTENT:
            case TERMS_COMPLIANCE_LEVEL_AGE_GATED:
                return "over";
            case TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_CHILD_SAFE_CONTENT:
                return "under";
            case TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE:
            return userIsOfAge ? "over" : "under";
            default:
                TermsLog.e("Terms", "Unsupported compliance level: " + level);
                return "over";
        }
    }

    /**
     * Clears the stored config and check date but keeps acceptance and age; this instance's dialog
     * flags are not recomputed until the next download.
     */
    public void flushCache() {
        TermsLog.i("Terms", "*** Clearing Cache ***");

        sharedData.loadStoredConfig();
        sharedData.setLastTermsConfig(null);
        sharedData.setDateLastCheckedDate(null);
        
        sharedData.saveStoredConfig();
    }
}
