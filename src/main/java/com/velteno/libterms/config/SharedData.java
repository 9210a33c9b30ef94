package com.velteno.libterms.config;

import android.content.Context;
import android.util.Log;

import com.velteno.libterms.Terms;
import com.velteno.libterms.model.TermsConfig;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.Random;

/**
 * Class to hold data that is to be saved to a file. Use loadStoredConfig to load
 * data from a file and use the save method to write to a file.
 */
public class SharedData {

    private static final String logTag = SharedData.class.getSimpleName();

    private final Context context;
    private final boolean useTestFile;

    private String testFileName;
    private SharedDataStore storedConfig;

    /**
     * Constructor. Requires a context
     */
    public SharedData(Context context) {
        this(context, false);
    }

    /**
     * Constructor. Requires a context, and a boolean specifying whether to use the regular
     * shared data file, or the test file. Used for unit tests
     */
    public SharedData(Context context, boolean useTestFile) {
        if (context == null) {
            throw new IllegalArgumentException("No context supplied");
        }
        this.context = context;
        this.useTestFile = useTestFile;
    }

    private String getStorageFileName() {
        if (useTestFile) {
            if (testFileName == null) {
                // A random suffix per instance keeps test runs from reading each other's file; the
                // name is cached so load and save on this instance hit the same file.
                testFileName = "Velteno-SharedData-" + new Random().nextInt();
            }
            return testFileName;
        }
        return "Velteno-SharedData";
    }

    /**
     * Static synchronized, so loads and saves from all instances are serialized on the class lock
     * and a read never overlaps a write.
     */
    private synchronized static SharedDataStore loadConfigFromFile(Context context, String filename) {
        SharedDataStore loadedSharedData = null;
        ObjectInputStream ois = null;
        FileInputStream fis = null;
        try {
            // A missing file is the normal first-run case and only logged; any other failure,
            // including a class mismatch on readObject, also yields null.
            fis = context.getApplicationContext().openFileInput(filename);
            ois = new ObjectInputStream(fis);
            loadedSharedData = (SharedDataStore) ois.readObject();
        } catch (FileNotFoundException e) {
            Log.d(logTag, "Shared data file not found");
        } catch (Throwable t) {
            Log.w(logTag, t);
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (Throwable error) {
                    Log.w(logTag, error);
                }
            } else if (fis != null) {
                // The object stream was never made, so the file stream is closed on its own.
                try {
                    fis.close();
                } catch (Throwable error) {
                    Log.w(logTag, error);
                }
            }
        }

        // Null tells the caller to fall back to defaults.
        return loadedSharedData;
    }

    private synchronized static void saveConfigToFile(Context context, String filename, SharedDataStore ownData) {
        ObjectOutputStream oos = null;
        try {
            // MODE_PRIVATE replaces any previous file contents.
            FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);

            oos.writeObject(ownData);
            // Syncing the descriptor forces the bytes to disk before close, so a later load does
            // not see a partly written file.
            fos.getFD().sync();
        } catch (IOException e) {
            Log.w(logTag, e);
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (Throwable t) {
                    Log.w(logTag, t);
                }
            }
        }
    }

    /**
     * Loads data stored in the associated file. If no file exists yet, defaults are used.
     */
    public void loadStoredConfig() {
        this.storedConfig = loadConfigFromFile(context, this.getStorageFileName());
        // No file or an unreadable one: start from defaults instead of leaving storedConfig null,
        // which every getter and setter would dereference.
        if (this.storedConfig == null) {
            this.storedConfig = new SharedDataStore();
            this.setToDefaults();
        }
    }

    /**
     * Writes data in the associated file
     */
    public void saveStoredConfig() {
        // Saving before loadStoredConfig would otherwise write nothing useful; this is the only
        // method that tolerates a null storedConfig.
        if (this.storedConfig == null) {
            //Nothing loaded - nothing to save.
            return;
        }
        saveConfigToFile(context, this.getStorageFileName(), this.storedConfig);
    }

    /**
     * Sets the associated data to its defaults
     */
    public void setToDefaults() {
        // A fresh store replaces any loaded values. The date, flags, compliance level and resource
        // package name are left at the store's own initial values.
        this.storedConfig = new SharedDataStore();
        this.storedConfig.setCountryCode(null);
        this.storedConfig.setVersionUserAccepted(0);
        this.storedConfig.setHasAcceptedOnFirstRun(false);
        this.storedConfig.setReacceptIsPending(false);
        this.storedConfig.setAgeOfUserOnAccept(0);
        this.storedConfig.setLastTermsConfig(null);
    }

    /**
     * Getter for the country code
     */
    public String getCountryCode() {
        // The getters and setters below require loadStoredConfig or setToDefaults to have run
        // first, or storedConfig is null.
        return this.storedConfig.getCountryCode();
    }

    /**
     * Setter for the country code
     */
    public void setCountryCode(String newCountryCode) {
        this.storedConfig.setCountryCode(newCountryCode);
    }

    /**
     * Getter for the users current version
     */
    public Integer getVersionUserAccepted() {
        return this.storedConfig.getVersionUserAccepted();
    }

    /**
     * Setter for the users current version
     */
    public void setVersionUserAccepted(Integer newCurrentVersion) {
        this.storedConfig.setVersionUserAccepted(newCurrentVersion);
    }

    /**
     * Getter for whether the user has accepted on first run
     */
    public Boolean getHasAcceptedOnFirstRun() {
        return this.storedConfig.getHasAcceptedOnFirstRun();
    }

    /**
     * Setter for whether the user has accepted on first run
     */
    public void setHasAcceptedOnFirstRun(Boolean yesOrNo) {
        this.storedConfig.setHasAcceptedOnFirstRun(yesOrNo);
    }

    /**
     * Getter for whether a reaccept is pending
     */
    public Boolean getReacceptIsPending() {
        return this.storedConfig.getReacceptIsPending();
    }

    /**
     * Setter for whether a reaccept is pending
     */
    public void setReacceptIsPending(Boolean reacceptPending) {
        this.storedConfig.setReacceptIsPending(reacceptPending);
    }

    /**
     * Getter for the age of the user on accept
     */
    public Integer getAgeOfUserOnAccept() {
        return this.storedConfig.getAgeOfUserOnAccept();
    }

    /**
     * Setter for the age of the user on accept
     */
    public void setAgeOfUserOnAccept(Integer newAge) {
        this.storedConfig.setAgeOfUserOnAccept(newAge);
    }

    /**
     * Getter for the last terms configuration
     */
    public TermsConfig getLastTermsConfig() {
        return this.storedConfig.getLastTermsConfig();
    }

    /**
     * Setter for the last terms configuration
     */
    public void setLastTermsConfig(TermsConfig newConfig) {
        this.storedConfig.setLastTermsConfig(newConfig);
    }

    /**
     * Gets the time since the last check, or -1 if there was none
     */
    public long getMillisSinceLastCheckedDate() {
        Date dateLastChecked = this.storedConfig.getDateLastCheckedDate();
        // Never checked yet returns -1, which callers must distinguish from an elapsed time of
        // zero.
        if (dateLastChecked == null) {
            return -1;
        }
        Date now = new Date();

        // The result can be negative if the device clock moved back after the stored date.
        return now.getTime() - dateLastChecked.getTime();
    }

    /**
     * Getter for the last checked date
     */
    public Date getDateLastCheckedDate() {
        return this.storedConfig.getDateLastCheckedDate();
    }

    /**
     * Setter for the last checked date
     */
    public void setDateLastCheckedDate(Date newDateUserLastAccepted) {
        this.storedConfig.setDateLastCheckedDate(newDateUserLastAccepted);
    }

    /**
     * Getter for term acceptance required
     */
    public Boolean getTermAcceptanceRequired() {
        return this.storedConfig.getTermAcceptanceRequired();
    }

    /**
     * Setter for term acceptance required
     */
    public void setTermAcceptanceRequired(Boolean yesOrNo) {
        this.storedConfig.setTermAcceptanceRequired(yesOrNo);
    }

    /**
     * Getter for age gate required
     */
    public Boolean getAgeGateRequired() {
        return this.storedConfig.getAgeGateRequired();
    }

    /**
     * Setter for age gate required
     */
    public void setAgeGateRequired(Boolean yesOrNo) {
        this.storedConfig.setAgeGateRequired(yesOrNo);
    }

    /**
     * Getter for can pass under age
     */
    public Boolean getCanPassUnderAge() {
        return this.storedConfig.getCanPassUnderAge();
    }

    /**
     * Setter for can pass under age
     */
    public void setCanPassUnderAge(Boolean yesOrNo) {
        this.storedConfig.setCanPassUnderAge(yesOrNo);
    }

    /**
     * Getter for the previous TermsComplianceLevel
     */
    public Terms.TermsComplianceLevel getPreviousTermsComplianceLevel() {
        return this.storedConfig.getPreviousTermsComplianceLevel();
    }

    /**
     * Setter for the previous TermsComplianceLevel
     */
    public void setPreviousTermsComplianceLevel(Terms.TermsComplianceLevel complianceLevel) {
        this.storedConfig.setPreviousTermsComplianceLevel(complianceLevel);
    }

    /**
     * Getter for the resource package name
     */
    public String getResourcePackageName() {
        return this.storedConfig.getResourcePackageName();
    }

    /**
     * Getter for the resource package name or package name if null
     */
    public String getResourcePackageNameOrDefault() {
        if (this.storedConfig.getResourcePackageName() != null) {
            return this.storedConfig.getResourcePackageName();
        }

        // Falls back to the host application's own package when no resource package was stored.
        return this.context.getPackageName();
    }

    /**
     * Setter for the resource package name
     */
    public void setResourcePackageName(String newPackageName) {
        this.storedConfig.setResourcePackageName(newPackageName);
    }
}
