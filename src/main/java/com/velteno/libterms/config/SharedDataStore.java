/*
 * A Serializable bean whose fields are all nullable, each with a plain getter and setter and no
 * logic between them. Boxed Integer and Boolean types keep "never set" apart from zero or false,
 * so a reader must allow for null in every field.
 */
package com.velteno.libterms.config;

import com.velteno.libterms.Terms;
import com.velteno.libterms.model.TermsConfig;

import java.io.Serializable;
import java.util.Date;

/**
 * The record that SharedData writes to its file and reads back. Every field starts null.
 */
public final class SharedDataStore implements Serializable {

    /**
     * Fixed so that records written before a compatible edit to this class still read back.
     * Changing it makes Java serialization reject older stored records with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private String countryCode;
    private Integer versionUserAccepted;
    private Boolean hasAcceptedOnFirstRun;
    private Boolean reacceptIsPending;
    private Integer ageOfUserOnAccept;
    /**
     * Written out with the record, so TermsConfig must be Serializable as well. If it is not,
     * writing a record with this field set fails with NotSerializableException.
     */
    private TermsConfig lastTermsConfig;
    /**
     * Date is mutable and the getter hands out this same instance, so a caller that changes it
     * changes this record too.
     */
    private Date dateLastCheckedDate;
    private Boolean termAcceptanceRequired;
    private Boolean ageGateRequired;
    private Boolean canPassUnderAge;
    /**
     * Enum constants serialize by name, so renaming or removing a constant stops older records
     * from reading back.
     */
    private Terms.TermsComplianceLevel previousTermsComplianceLevel;
    private String resourcePackageName;

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public Integer getVersionUserAccepted() {
        return versionUserAccepted;
    }

    public void setVersionUserAccepted(Integer versionUserAccepted) {
        this.versionUserAccepted = versionUserAccepted;
    }

    public Boolean getHasAcceptedOnFirstRun() {
        return hasAcceptedOnFirstRun;
    }

    public void setHasAcceptedOnFirstRun(Boolean hasAcceptedOnFirstRun) {
        this.hasAcceptedOnFirstRun = hasAcceptedOnFirstRun;
    }

    public Boolean getReacceptIsPending() {
        return reacceptIsPending;
    }

    public void setReacceptIsPending(Boolean reacceptIsPending) {
        this.reacceptIsPending = reacceptIsPending;
    }

    public Integer getAgeOfUserOnAccept() {
        return ageOfUserOnAccept;
    }

    public void setAgeOfUserOnAccept(Integer ageOfUserOnAccept) {
        this.ageOfUserOnAccept = ageOfUserOnAccept;
    }

    public TermsConfig getLastTermsConfig() {
        return lastTermsConfig;
    }

    public void setLastTermsConfig(TermsConfig lastTermsConfig) {
        this.lastTermsConfig = lastTermsConfig;
    }

    public Date getDateLastCheckedDate() {
        return dateLastCheckedDate;
    }

    public void setDateLastCheckedDate(Date dateLastCheckedDate) {
        this.dateLastCheckedDate = dateLastCheckedDate;
    }

    public Boolean getTermAcceptanceRequired() {
        return termAcceptanceRequired;
    }

    public void setTermAcceptanceRequired(Boolean termAcceptanceRequired) {
        this.termAcceptanceRequired = termAcceptanceRequired;
    }

    public Boolean getAgeGateRequired() {
        return ageGateRequired;
    }

    public void setAgeGateRequired(Boolean ageGateRequired) {
        this.ageGateRequired = ageGateRequired;
    }

    public Boolean getCanPassUnderAge() {
        return canPassUnderAge;
    }

    public void setCanPassUnderAge(Boolean canPassUnderAge) {
        this.canPassUnderAge = canPassUnderAge;
    }

    public Terms.TermsComplianceLevel getPreviousTermsComplianceLevel() {
        return previousTermsComplianceLevel;
    }

    public void setPreviousTermsComplianceLevel(Terms.TermsComplianceLevel previousTermsComplianceLevel) {
        this.previousTermsComplianceLevel = previousTermsComplianceLevel;
    }

    public String getResourcePackageName() {
        return resourcePackageName;
    }

    public void setResourcePackageName(String resourcePackageName) {
        this.resourcePackageName = resourcePackageName;
    }
}
