/*
 * Decides real-name sensitivity from the downloaded config's flag when present, otherwise by
 * matching the default locale's country against a fixed list built in the constructor.
 */
package com.velteno.libterms.legal;

import com.velteno.libterms.model.TermsConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Default implementation of {@link RealNameSensitivity}
 */
public final class RealNameSensitivityImpl implements RealNameSensitivity {

    private final List<String> sensitiveCountryCodes;

    public RealNameSensitivityImpl() {
        sensitiveCountryCodes = new ArrayList<>();

        sensitiveCountryCodes.add("RU");
    }

    @Override
    public boolean isUserInACountryThatIsRealNameSensitive(TermsConfig config) {
        // use the downloaded configuration if possible, otherwise hard-coded locale list
        if (config != null) {
            final Boolean realNameSensitive = config.getRealNameSensitive();

            if (realNameSensitive != null) {
                // A false sent by the server is returned as is; only a null config or a null flag
                // reaches the locale check.
                return realNameSensitive;
            }
        }

        return isLocaleInSensitiveCountry();
    }

    private boolean isLocaleInSensitiveCountry() {
        // The match is exact and case-sensitive, so only the country code RU counts.
        return sensitiveCountryCodes.contains(Locale.getDefault().getCountry());
    }
}
