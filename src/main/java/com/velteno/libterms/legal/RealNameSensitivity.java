package com.velteno.libterms.legal;

import com.velteno.libterms.model.TermsConfig;

/**
 * Determines if the user is in a country that is real-name sensitive.
 */
public interface RealNameSensitivity {

    /**
     * @param config The terms config (can be {@code null})
     * @return {@code true} if the user is in a country where their real-name is sensitive, {@code false} otherwise
     */
    boolean isUserInACountryThatIsRealNameSensitive(TermsConfig config);

}
