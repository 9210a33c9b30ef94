/*
 * Holds the terms configuration returned by the server, filled in by the Gson converter when the
 * REST controller reads its response. Every field is a boxed or reference type, so any value the
 * server leaves out stays null. Readers such as the real-name check treat null as absent rather
 * than as false or zero.
 */
package com.velteno.libterms.model;

import java.io.Serializable;

/**
 * An object which represents a download of Terms configuration information.
 */
public final class TermsConfig implements Serializable {
    /**
     * Changing this value makes instances serialised under the old value fail to deserialise with
     * InvalidClassException.
     */
    private static final long serialVersionUID = -3808514345647651929L;

    /**
     * With Gson's default naming, each field name is the JSON key it is read from, so renaming a
     * field changes which key is read.
     */
    private String termsOfService;
    private String eula;
    private String privacyPolicy;
    private Integer version;
    private Boolean requiresReaccept;
    private Integer ageRequired;
    private String countryCode;
    private Boolean requiresTermsAccept;
    private Integer ageFailureWaitTime;
    private Boolean realNameSensitive;

    /**
     * Produces a single-line string of the fields for debug logging, as the controller does after
     * a download.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("TermsConfig{");
        sb.append("termsOfService='").append(termsOfService).append('\'');
        sb.append(", eula='").append(eula).append('\'');
        sb.append(", privacyPolicy='").append(privacyPolicy).append('\'');
        sb.append(", version=").append(version);
        sb.append(", requiresReaccept=").append(requiresReaccept);
        sb.append(", ageRequired=").append(ageRequired);
        sb.append(", countryCode='").append(countryCode).append('\'');
        sb.append(", requiresTermsAccept=").append(requiresTermsAccept);
        sb.append(", ageFailureWaitTime=").append(ageFailureWaitTime);
        sb.append('}');
        return sb.toString();
    }

    public String getTermsOfService() {
        return termsOfService;
    }

    public void setTermsOfService(String termsOfService) {
        this.termsOfService = termsOfService;
    }

    public String getEula() {
        return eula;
    }

    public void setEula(String eula) {
        this.eula = eula;
    }

    public String getPrivacyPolicy() {
        return privacyPolicy;
    }

    public void setPrivacyPolicy(String privacyPolicy) {
        this.privacyPolicy = privacyPolicy;
    }

    /**
     * Returns null when the server omitted the version; unboxing it to int would then throw
     * NullPointerException.
     */
    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public Boolean getRequiresReaccept() {
        return requiresReaccept;
    }

    public void setRequiresReaccept(Boolean requiresReaccept) {
        this.requiresReaccept = requiresReaccept;
    }

    public Integer getAgeRequired() {
        return ageRequired;
    }

    public void setAgeRequired(Integer ageRequired) {
        this.ageRequired = ageRequired;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public Boolean getRequiresTermsAccept() {
        return requiresTermsAccept;
    }

    public void setRequiresTermsAccept(Boolean requiresTermsAccept) {
        this.requiresTermsAccept = requiresTermsAccept;
    }

    public Integer getAgeFailureWaitTime() {
        return ageFailureWaitTime;
    }

    public void setAgeFailureWaitTime(Integer ageFailureWaitTime) {
        this.ageFailureWaitTime = ageFailureWaitTime;
    }

    /**
     * A null here makes RealNameSensitivityImpl fall back to the device locale instead of
     * reporting false.
     */
    public Boolean getRealNameSensitive() {
        return realNameSensitive;
    }

    public void setRealNameSensitive(Boolean realNameSensitive) {
        this.realNameSensitive = realNameSensitive;
    }

}
