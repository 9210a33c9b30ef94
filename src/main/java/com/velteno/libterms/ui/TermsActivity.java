/*
 * Full-screen gate that asks the user to accept terms, pass an age check, or both, depending on
 * flags in SharedData. onCreate inflates the layout by name, wires the buttons and seek bar,
 * applies a theme from the intent's uiConfig or the default factory, and fills the text from the
 * stored terms config. A finished download reported through TermsObservable refreshes that text.
 * Accept either reports the chosen age through TermsActivityObservable and finishes, or starts a
 * timed lockdown shown as a non-cancelable dialog, while decline only shows an info dialog. The
 * lockdown expiry, the dialog flag and the UI config survive recreation through the saved instance
 * state.
 */
package com.velteno.libterms.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velteno.libterms.TermsUIConfig;
import com.velteno.libterms.config.ServerConfig;
import com.velteno.libterms.config.SharedData;
import com.velteno.libterms.model.TermsConfig;
import com.velteno.libterms.utils.DeviceUtils;
import com.velteno.libterms.utils.GraphicsUtils;
import com.velteno.libterms.utils.LocalisationResourceUtils;
import com.velteno.libterms.utils.StringUtils;
import com.velteno.libterms.utils.TermsLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

public final class TermsActivity extends Activity implements Observer
{
    private final String logTag = getClass().getSimpleName();

    /**
     * Created lazily by getSharedData, so read it through that method; the field stays null until
     * the first call.
     */
    private SharedData sharedData;

    /**
     * Ids handed to showDialog; onCreateDialog switches on them, so each must stay a distinct
     * constant.
     */
    private final int lockdownDialogId = 1;
    private final int declineErrorDialogId = 2;
    private final int declineErrorNoTermsDialogId = 3;

    /**
     * Absolute time at which the lockdown ends; null means no lockdown has started.
     */
    private Date lockdownExpiryTime;
    /**
     * Set once the lockdown dialog is shown, so onResume knows there is a dialog to dismiss after
     * expiry.
     */
    private boolean lockdownDialogWasDisplayed = false;
    private TermsUIConfig uiConfig;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // A null or zero expiry is not saved; restoreState then leaves the field untouched because
        // the key is absent.
        if (lockdownExpiryTime != null && lockdownExpiryTime.getTime() != 0) {
            outState.putLong("lockdownExpiryTime", lockdownExpiryTime.getTime());
        }
        outState.putBoolean("lockdownDialogWasDisplayed", lockdownDialogWasDisplayed);
        if (uiConfig != null) {
            // The config is stored as a list of Integers, the same form the launching intent uses
            // for its uiConfig extra.
            outState.putIntegerArrayList("termsUIConfig", uiConfig.uiConfigAsArrayList());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        restoreState(savedInstanceState);
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // getBoolean yields false when the key is missing.
            lockdownDialogWasDisplayed = savedInstanceState.getBoolean("lockdownDialogWasDisplayed");
            if (savedInstanceState.containsKey("lockdownExpiryTime")) {
                lockdownExpiryTime = new Date(savedInstanceState.getLong("lockdownExpiryTime"));
            }
            if (savedInstanceState.containsKey("termsUIConfig")) {
                uiConfig = TermsUIConfig.uiConfigFromList(savedInstanceState.getIntegerArrayList("termsUIConfig"));
            }
        }
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Keep the soft keyboard hidden
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // getPackageName is overridden below, so this is the resource package taken from
        // SharedData, not necessarily the app's own package.
        String resourcePackage = getPackageName();
        int layoutId = getBaseContext().getResources().getIdentifier("terms", "layout", resourcePackage);
        // Fails fast, because every later view lookup depends on this layout being set.
        if (layoutId == 0) {
            throw new IllegalStateException("Failed to obtain terms layout resource (package " + resourcePackage + ")");
        }
        setContentView(layoutId);

        ArrayList<Integer> uiConfigExtra = getIntent().getIntegerArrayListExtra("uiConfig");
        if (uiConfigExtra != null) {
            uiConfig = TermsUIConfig.uiConfigFromList(uiConfigExtra);
        }

        // Buttons are bound before the state update because updateAcceptButtonState reads the age
        // text, which bindButtons sets to "0".
        bindButtons();
        updateAcceptButtonState();

        // Without an intent extra the default theme is built, so from here on uiConfig is set both
        // for theming and for the dialogs.
        if (uiConfig == null) {
            uiConfig = DialogThemeFactory.createDefaultConfig(TermsActivity.this, resourcePackage);
        }
        if (uiConfig != null) {
            applyTheme(uiConfig);
        }

        // Throws if SharedData lacks either flag or if both flags are false; see updateTermsView.
        updateTermsView(getSharedData());

        TermsObservable.getInstance().addObserver(this);

        // Runs after theming, so a config restored from the bundle is used by dialogs created
        // later but not by the views already themed above.
        restoreState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Added again each time the activity comes back, since onStop removes it.
        TermsObservable.getInstance().addObserver(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Removed in onStop rather than in onDestroy, so download updates are not received while
        // the activity is hidden; onStart adds it again.
        TermsObservable.getInstance().deleteObserver(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If the lockdown expired while the activity was paused or hidden, coming back clears the
        // lockdown dialog.
        if (!isLockdownActive() && lockdownDialogWasDisplayed) {
            dismissDialog(lockdownDialogId);
        }

        updateAcceptButtonState();
        enableImmersiveMode();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void enableImmersiveMode() {
        // Only from Lollipop upward: the existing system UI flags are kept and layout-fullscreen
        // is added, so content is laid out under the status bar.
        if (DeviceUtils.isRunningOnDeviceWithMinimumAPILevel(Build.VERSION_CODES.LOLLIPOP)) {
            int flags = getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }

    @Override
    public String getPackageName() {
        // Every getIdentifier call in this class goes through this override, so resources are
        // resolved against the package that SharedData names.
        return getSharedData().getResourcePackageNameOrDefault();
    }

    /**
     * Looks up a view id by name, adding the "velteno_" prefix, and returns null when the
     * resource is missing. Callers turn that null into a logged NullPointerException.
     */
    private View findVeltenoView(String name) {
        Resources resources = getBaseContext().getResources();
        String identifierString = "velteno_" + name;
        int identifier = resources.getIdentifier(identifierString, "id", getPackageName());
        return identifier != 0 ? findViewById(identifier) : null;
    }

    /**
     * String counterpart of findVeltenoView: it returns null when no "velteno_"-prefixed string
     * exists.
     */
    private String getVeltenoString(String name) {
        Resources resources = getBaseContext().getResources();
        String identifierString = "velteno_" + name;
        int identifier = resources.getIdentifier(identifierString, "string", getPackageName());
        return identifier != 0 ? getString(identifier) : null;
    }

    /**
     * Each view is used inside a try block, so a missing resource is logged with a hint before the
     * NullPointerException is rethrown.
     */
    private void bindButtons() {
        final Button acceptButton = (Button)findVeltenoView("acceptButton");
        try {
            acceptButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onAcceptPressed();
                }
            });
        } catch (final NullPointerException e) {
            TermsLog.e(logTag, "NullPointerException thrown updating the accept button UI component - is the Terms library res folder up-to-date?");
            throw e;
        }

        Button declineButton = (Button)findVeltenoView("declineButton");
        try {
            declineButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onDeclinePressed();
                }
            });
        } catch (final NullPointerException e) {
            TermsLog.e(logTag, "NullPointerException thrown updating the decline button UI component - is the Terms library res folder up-to-date?");
            throw e;
        }

        final TextView ageText = (TextView)findVeltenoView("ageSeekBarText");
        try {
            // From here on the text is non-blank, so getAgeSelected reads the seek bar's progress
            // instead of returning its blank-text 0.
            ageText.setText("0");
        } catch (final NullPointerException e) {
            TermsLog.e(logTag, "NullPointerException thrown updating the age textfield UI component - is the Terms library res folder up-to-date?");
            throw e;
        }

        SeekBar bar = (SeekBar)findVeltenoView("ageSeekBar");
        try {
            // The max is read once, at bind time, and the top value is shown with a plus; e.g.
            // with a max of 18, progress 18 shows "18+" and 17 shows "17".
            final int maxProgress = bar.getMax();
            bar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (progress >= maxProgress) {
                        ageText.setText(progress + "+");
                    } else {
                        ageText.setText("" + progress);
                    }
                    // Each change re-evaluates Accept, so moving from 0 to 1 enables it when the
                    // age gate is on.
                    updateAcceptButtonState();
                }

                public void onStartTrackingTouch(SeekBar seekBar) {}
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
        }
        catch (final NullPointerException e) {
            TermsLog.e(logTag, "NullPointerException thrown updating the age seek bar UI component - is the Terms library res folder up-to-date?");
            throw e;
        }
    }

    private void updateAcceptButtonState() {
        Button acceptButton = (Button) findVeltenoView("acceptButton");
        // Accept is disabled only when the age gate is required and the selected age is 0; without
        // the gate this method always enables it.
        boolean acceptDisabled = getAgeSelected() == 0 && getSharedData().getAgeGateRequired();

        try {
            acceptButton.setEnabled(!acceptDisabled);
            acceptButton.setFocusable(!acceptDisabled);
            // Alpha runs from 0 to 255, so 50 dims the disabled button's background to roughly a
            // fifth of full opacity.
            acceptButton.getBackground().setAlpha(acceptDisabled ? 50 : 255);
        } catch (final NullPointerException e) {
            TermsLog.e(logTag, "NullPointerException thrown updating a UI component - is the Terms library res folder up-to-date?");
            throw e;
        }
    }

    private void updateTermsView(SharedData sharedData) {
        // Both flags must be present and at least one must be true; these checks run before any
        // view is touched.
        if (sharedData == null) {
            throw new IllegalArgumentException("No shared data");
        }
        if (sharedData.getTermAcceptanceRequired() == null) {
            throw new IllegalArgumentException("No terms flag");
        }
        if (sharedData.getAgeGateRequired() == null) {
            throw new IllegalArgumentException("No age flag");
        }
        if (!sharedData.getTermAcceptanceRequired() && !sharedData.getAgeGateRequired()) {
            throw new IllegalStateException("Can't show a dialog with neither the terms nor the age gate required. The dialog should only be activated in response to the ageVerificationPendingDialogDisplay() callback.");
        }

        // Reads the field rather than the parameter; callers pass getSharedData(), which has set
        // the field by this point.
        String termsLink = LocalisationResourceUtils.getTermsString(this.sharedData.getLastTermsConfig(), getApplicationContext(), getPackageName());
        TextView linkText = (TextView)findVeltenoView("iAcceptLabel");

        try {
            // Runs after applyTheme in onCreate and again on each download, so this fixed color
            // replaces any linkTextColor the theme set.
            linkText.setLinkTextColor(0xff00ff99);
            // The terms string is HTML, and LinkMovementMethod makes its anchors clickable.
            linkText.setText(Html.fromHtml(termsLink));
            linkText.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (final NullPointerException e) {
            TermsLog.e(logTag, "NullPointerException thrown updating a UI component - is the Terms library res folder up-to-date?");
            throw e;
        }

        Button acceptButton = (Button)findVeltenoView("acceptButton");
        Button declineButton = (Button)findVeltenoView("declineButton");
        // With terms required, the link is shown and the standard button labels are used;
        // otherwise the link is hidden and the no-terms labels apply.
        if (sharedData.getTermAcceptanceRequired()) {
            try {
                linkText.setVisibility(View.VISIBLE);
                acceptButton.setText(getVeltenoString("acceptButton"));
                declineButton.setText(getVeltenoString("declineButton"));
            } catch (final NullPointerException e) {
                TermsLog.e(logTag, "NullPointerException thrown updating a UI component - is the Terms library res folder up-to-date?");
                throw e;
            }
        }
        else {
            try {
                linkText.setVisibility(View.GONE);
                acceptButton.setText(getVeltenoString("acceptButtonNoTerms"));
                declineButton.setText(getVeltenoString("declineButtonNoTerms"));
            } catch (final NullPointerException e) {
                TermsLog.e(logTag, "NullPointerException thrown updating a UI component - is the Terms library res folder up-to-date?");
                throw e;
            }
        }

        TextView ageSeekBarTextView = (TextView)findVeltenoView("ageSeekBarText");
        SeekBar ageSeekBar = (SeekBar)findVeltenoView("ageSeekBar");
        TextView ageLabelTextView = (TextView)findVeltenoView("ageLabelTextView");

        // The age label, the bar and the value text are shown or hidden together, following the
        // age gate flag.
        if (sharedData.getAgeGateRequired()) {
            try {
                ageLabelTextView.setVisibility(View.VISIBLE);
                ageSeekBar.setVisibility(View.VISIBLE);
                ageSeekBarTextView.setVisibility(View.VISIBLE);
            } catch (final NullPointerException e) {
                TermsLog.e(logTag, "NullPointerException thrown updating a UI component - is the Terms library res folder up-to-date?");
                throw e;
            }
        }
        else {
            try {
                ageLabelTextView.setVisibility(View.GONE);
                ageSeekBar.setVisibility(View.GONE);
                ageSeekBarTextView.setVisibility(View.GONE);
            } catch (final NullPointerException e) {
                TermsLog.e(logTag, "NullPointerException thrown updating a UI component - is the Terms library res folder up-to-date?");
                throw e;
            }
        }
    }

    private void applyTheme(TermsUIConfig uiConfig) {
        // A transparent window background means only the main layout's own background shows.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        Button acceptButton = (Button)findVeltenoView("acceptButton");
        Button declineButton = (Button)findVeltenoView("declineButton");
        TextView ageLabelTextView = (TextView)findVeltenoView("ageLabelTextView");
        TextView iAcceptLabel = (TextView)findVeltenoView("iAcceptLabel");
        LinearLayout mainLayout = (LinearLayout)findVeltenoView("mainLayout");

        TextView ageSeekBarText = (TextView)findVeltenoView("ageSeekBarText");
        SeekBar ageSeekBar = (SeekBar)findVeltenoView("ageSeekBar");

        // Each field is optional; a null keeps the layout's own styling for that part.
        if (uiConfig.ageSeekBarTextBackgroundImage != null) {
            ageSeekBarText.setBackgroundResource(uiConfig.ageSeekBarTextBackgroundImage);
        }

        if (uiConfig.ageSeekBarThumbImage != null) {
            ageSeekBar.setThumb(GraphicsUtils.createStateListDrawableForButtonUsingResource(getBaseContext(), uiConfig.ageSeekBarThumbImage));

        }

        if (uiConfig.ageSeekBarProgressImage != null) {
            ageSeekBar.setProgressDrawable(getResources().getDrawable(uiConfig.ageSeekBarProgressImage));
        }

        if (uiConfig.acceptButtonBackgroundImage != null) {
            GraphicsUtils.setBackground(acceptButton, GraphicsUtils.createStateListDrawableForButtonUsingResource(getBaseContext(), uiConfig.acceptButtonBackgroundImage));
        }

        if (uiConfig.declineButtonBackgroundImage != null) {
            GraphicsUtils.setBackground(declineButton, GraphicsUtils.createStateListDrawableForButtonUsingResource(getBaseContext(), uiConfig.declineButtonBackgroundImage));
        }

        if (uiConfig.labelColor != null) {
            ageLabelTextView.setTextColor(uiConfig.labelColor);
            iAcceptLabel.setTextColor(uiConfig.labelColor);
        }

        if (uiConfig.linkTextColor != null) {
            // The link color is set separately from labelColor, which covers only the plain text.
            iAcceptLabel.setLinkTextColor(uiConfig.linkTextColor);
        }

        if (uiConfig.acceptButtonTextColor != null) {
            acceptButton.setTextColor(uiConfig.acceptButtonTextColor);
        }

        if (uiConfig.declineButtonTextColor != null) {
            declineButton.setTextColor(uiConfig.declineButtonTextColor);
        }

        if (uiConfig.ageSeekBarTextColor != null) {
            ageSeekBarText.setTextColor(uiConfig.ageSeekBarTextColor);
        }

        if (uiConfig.activityBackgroundImage != null) {
            // The activity background also goes through the button state-list helper, applied to
            // the main layout.
            GraphicsUtils.setBackground(mainLayout, GraphicsUtils.createStateListDrawableForButtonUsingResource(getBaseContext(), uiConfig.activityBackgroundImage));
        }
    }

    /**
     * Returns 0 when the value text view is missing or blank, and also when the seek bar is
     * missing; otherwise it returns the bar's progress.
     */
    private Integer getAgeSelected() {
        TextView ageSeekBarTextView = (TextView)findVeltenoView("ageSeekBarText");
        if (ageSeekBarTextView == null || ageSeekBarTextView.getText() == null || StringUtils.isBlank(ageSeekBarTextView.getText().toString())) {
            return 0;
        }

        try {
            SeekBar ageSeekBar = (SeekBar) findVeltenoView("ageSeekBar");
            return ageSeekBar.getProgress();
        } catch (final NullPointerException e) {
            return 0;
        }
    }

    private void startLockdown() {

        // setup lockdown mode
        Integer lockdownSeconds =
                ServerConfig.GLOBAL_DEFAULT_WAIT_TIME_SECONDS;

        // The per-config failure wait is used when present, else the global default.
        TermsConfig lastTermsConfig = getSharedData().getLastTermsConfig();
        if (lastTermsConfig != null && lastTermsConfig.getAgeFailureWaitTime() != null) {
            lockdownSeconds = getSharedData().getLastTermsConfig().getAgeFailureWaitTime();
        }

        lockdownExpiryTime = new Date();
        // The expiry is now plus the wait; e.g. a wait of 300 seconds sets the expiry to the
        // current time plus 300000 ms.
        lockdownExpiryTime.setTime(lockdownExpiryTime.getTime() + TimeUnit.SECONDS.toMillis(lockdownSeconds));
    }

    private boolean isLockdownActive() {

        // The lockdown is active only while the expiry lies strictly in the future; null means it
        // never started.
        return lockdownExpiryTime != null && lockdownExpiryTime.getTime() > new Date().getTime();
    }

    private void onAcceptPressed() {

        Integer age = getAgeSelected();

        // Accept succeeds if the age requirement is met or if the shared data lets under-age users
        // pass; both paths report the same age and event, then finish.
        if (isAgeRequirementMet()) {
            TermsActivityObservable.getInstance().setAgeOnAcceptance(age);
            TermsActivityObservable.getInstance().notifyEvent(TermsActivityObservable.Events.DIALOG_ACCEPT_WAS_PRESSED);
            finish();
            return;
        }

        if (getSharedData().getCanPassUnderAge()) {
            TermsActivityObservable.getInstance().setAgeOnAcceptance(age);
            TermsActivityObservable.getInstance().notifyEvent(TermsActivityObservable.Events.DIALOG_ACCEPT_WAS_PRESSED);
            finish();
            return;
        }

        // Otherwise a lockdown starts and the non-cancelable lockdown dialog is shown; the flag
        // lets onResume dismiss it once the time runs out.
        startLockdown();
        lockdownDialogWasDisplayed = true;
        showDialog(lockdownDialogId);
    }

    private void onDeclinePressed() {

        // Decline never finishes the activity; it only shows a message worded for the terms case
        // or the no-terms case.
        if (getSharedData().getTermAcceptanceRequired()) {
            showDialog(declineErrorDialogId);
        }
        else {
            showDialog(declineErrorNoTermsDialogId);
        }
    }

    @Override
    public void onBackPressed() {

        // Back sends the user to the home screen instead of finishing, so the gate cannot be
        // closed by backing out of it.
        Intent home = new Intent(Intent.ACTION_MAIN);

        home.addCategory(Intent.CATEGORY_HOME);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(home);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        // The dialog style is resolved by name from the resource package and shared by all three
        // dialogs.
        int dialogStyle = getBaseContext().getResources().getIdentifier("termstheme", "style", getPackageName());

        InfoDialog dialog = null;

        switch (id) {

            case lockdownDialogId:

                // This dialog gets no accept button and cannot be cancelled, so it stays until
                // onResume dismisses it after expiry.
                dialog = new InfoDialog(TermsActivity.this, dialogStyle, uiConfig, getPackageName());
                dialog.setMessage(getVeltenoString("criteriaNotMetDescription"));
                dialog.setCancelable(false);
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
                {
                    @Override
                    public boolean onKey(
                            DialogInterface dialog,
                            int keyCode,
                            KeyEvent event)
                    {
                        // Menu and search keys are consumed. Back opens the home screen but
                        // returns false, so the key still reaches the default handling, which does
                        // not cancel a non-cancelable dialog.
                        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU || event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
                            // Ignore
                            return true;
                        }

                        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                            Intent home = new Intent(Intent.ACTION_MAIN);

                            home.addCategory(Intent.CATEGORY_HOME);
                            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(home);
                        }

                        return false;
                    }
                });

                break;

            // Both decline dialogs share one button label and differ only in their message; the
            // button just dismisses the dialog.
            case declineErrorDialogId:

                dialog = new InfoDialog(TermsActivity.this, dialogStyle, uiConfig, getPackageName());
                dialog.setMessage(getVeltenoString("declineErrorDescription"));
                dialog.setAcceptButton(getVeltenoString("declineErrorButton"));

                break;

            case declineErrorNoTermsDialogId:

                dialog = new InfoDialog(TermsActivity.this, dialogStyle, uiConfig, getPackageName());
                dialog.setMessage(getVeltenoString("declineErrorDescriptionNoTerms"));
                dialog.setAcceptButton(getVeltenoString("declineErrorButton"));

                break;

            default:

                break;
        }

        // An unknown id returns null.
        return dialog;
    }

    /**
     * Observer callback from TermsObservable. Only a successful download is handled, by reloading
     * the stored config and redrawing the terms text.
     */
    public void update(Observable observable, Object data)
    {
        TermsObservable termsObservable = (TermsObservable)observable;

        switch((TermsObservable.Events)data)
        {
            case TERMS_DOWNLOAD_FINISHED:

                if(termsObservable.downloadWasSuccessful())
                {
                    getSharedData().loadStoredConfig();
                    updateTermsView(getSharedData());
                }
                break;

            default:

                break;
        }
    }

    /**
     * Without the age gate every age passes. Otherwise the config's age wins, with -1 meaning none
     * and falling back to the global minimum; e.g. a required age of 16 with 15 selected fails.
     */
    private boolean isAgeRequirementMet() {

        if (!getSharedData().getAgeGateRequired()) {
            return true;
        }

        Integer ageRequired = -1;
        if (getSharedData().getLastTermsConfig() != null && getSharedData().getLastTermsConfig().getAgeRequired() != null) {
            ageRequired = getSharedData().getLastTermsConfig().getAgeRequired();
        }

        Integer enforcedAge = ServerConfig.GLOBAL_MINIMUM_AGE;
        if (ageRequired != -1) {
            enforcedAge = ageRequired;
        }

        return getAgeSelected() >= enforcedAge;
    }

    private SharedData getSharedData() {

        if (sharedData == null) {
            // Created once and loaded from storage on first access; later calls reuse it.
            sharedData = new SharedData(getApplicationContext());
            sharedData.loadStoredConfig();
        }

        return sharedData;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The layout listener removes itself on its first callback, so each configuration change
        // registers one that fires once and does nothing else.
        final View scrollView = findVeltenoView("scrollView");
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                });
    }
}
