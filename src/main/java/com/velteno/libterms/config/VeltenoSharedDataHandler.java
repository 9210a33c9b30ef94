package com.velteno.libterms.config;

import android.content.Context;

import com.velteno.libterms.utils.SharedPreferencesUtils;

/**
 * This is a wrapper class, allowing shared data to be set
 * and fetched by other SDKs.
 * <p/>
 * This should be provided with the context through its constructor.
 */
public class VeltenoSharedDataHandler {

    private final Context context;

    /**
     * Requires a non-null context.
     */
    public VeltenoSharedDataHandler(Context context) {
        // The context is kept for every later preference read and write, so a null one is rejected
        // up front.
        if (context == null) {
            throw new IllegalArgumentException("No context supplied");
        }
        this.context = context;
    }

    /**
     * Set whether the user is Over/Under the minimum age
     */
    public void setUserAgeCompliance(String newCompliance) {
        // Stored under the "VeltenoTerms" preferences with key "userOverOrUnderAge";
        // getUserAgeCompliance must use the same file and key to read it back.
        SharedPreferencesUtils.setString(context, "VeltenoTerms", "userOverOrUnderAge", newCompliance);
    }

    /**
     * Fetch whether the user is Over/Under the minimum age
     */
    public String getUserAgeCompliance() {
        // Returns null when nothing has been stored yet.
        return SharedPreferencesUtils.getString(context, "VeltenoTerms", "userOverOrUnderAge", null);
    }
}
