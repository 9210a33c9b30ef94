package com.velteno.libterms;

import android.content.Intent;

/**
 * Terms: a library for presenting the terms and age verification screen.
 * 
 */
public interface Terms {

    /**
     * Deprecated levels stay in the enum because stored state and switch statements still refer to
     * them; TermsImpl rejects FULLY_COMPLIANT at construction but still maps AGE_GATED.
     */
    public enum TermsComplianceLevel {
        /**
         * @deprecated No longer supported; use TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_CHILD_SAFE_CONTENT or
         * TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_ADULT_CONTENT instead.
         */
        @Deprecated TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT,
        TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE,
        @Deprecated TERMS_COMPLIANCE_LEVEL_AGE_GATED,
        TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_CHILD_SAFE_CONTENT,
        TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_ADULT_CONTENT;
    }
    
    /**
     * The returned intent carries FLAG_ACTIVITY_NEW_TASK and REORDER_TO_FRONT, so a running dialog
     * is brought forward instead of stacked.
     */
    public Intent intentForTermsDialogActivity();

    public Intent intentForTermsOfService();
    public Intent intentForPrivacyPolicy();
    public Intent intentForEndUserLicenseAgreement();
    public String textForTermsOfServiceButton();
    public String textForPrivacyPolicyButton();
    public String textForEndUserLicenseAgreementButton();

}
