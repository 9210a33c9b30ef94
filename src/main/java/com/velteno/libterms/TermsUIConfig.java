package com.velteno.libterms;

import java.util.ArrayList;
import java.util.List;

/**
 * Class used for storing integers representing custom UI elements
 */
public final class TermsUIConfig {
    /**
     * R.color of the intro text heading
     */
    public Integer introTitleColor;

    /**
     * R.color of the text to be displayed as intro text
     */
    public Integer introTextColor;

    /**
     * R.color of text on labels
     */
    public Integer labelColor;

    /**
     * R.color of text on link buttons
     */
    public Integer linkButtonTextColor;

    /**
     * R.color of text on accept button
     */
    public Integer acceptButtonTextColor;

    /**
     * R.color of text on decline button
     */
    public Integer declineButtonTextColor;

    /**
     * R.color of dob text
     */
    public Integer ageEditTextColor;

    /**
     * R.drawable image for the accept button background
     */
    public Integer acceptButtonBackgroundImage;

    /**
     * R.drawable image for decline button background
     */
    public Integer declineButtonBackgroundImage;

    /**
     * R.drawable image for link button background
     */
    public Integer linkButtonBackgroundImage;

    /**
     * R.drawable image for age edit text background
     */
    public Integer ageEditTextBackgroundImage;

    /**
     * R.drawable image for the overall activity background
     */
    public Integer activityBackgroundImage;

    /**
     * R.drawable image for the age seek bar text background
     */
    public Integer ageSeekBarTextBackgroundImage;

    /**
     * R.drawable image for the age seek bar progress
     */
    public Integer ageSeekBarProgressImage;

    /**
     * R.drawable image for the age seek bar thumb
     */
    public Integer ageSeekBarThumbImage;

    /**
     * R.color of the age seek bar text
     */
    public Integer ageSeekBarTextColor;

    /**
     * R.color of link text
     */
    public Integer linkTextColor;

    /**
     * Create an ArrayList from the TermsUIConfig object
     */
    public ArrayList<Integer> uiConfigAsArrayList() {
        // The order of these adds is the serialized layout: uiConfigFromList reads the same
        // positions back, so reordering or inserting a field here must be mirrored there, and the
        // size 17 checked there must change too.
        ArrayList<Integer> returnedList = new ArrayList<Integer>(17);
        // Unset fields are added as null, so the list always has exactly 17 entries and
        // round-trips through uiConfigFromList.
        returnedList.add(introTitleColor);
        returnedList.add(introTextColor);
        returnedList.add(labelColor);

        returnedList.add(linkButtonTextColor);

        returnedList.add(acceptButtonTextColor);
        returnedList.add(declineButtonTextColor);

        returnedList.add(ageEditTextColor);

        returnedList.add(acceptButtonBackgroundImage);
        returnedList.add(declineButtonBackgroundImage);

        returnedList.add(linkButtonBackgroundImage);

        returnedList.add(ageEditTextBackgroundImage);

        returnedList.add(activityBackgroundImage);

        returnedList.add(ageSeekBarTextBackgroundImage);
        returnedList.add(ageSeekBarProgressImage);
        returnedList.add(ageSeekBarThumbImage);
        returnedList.add(ageSeekBarTextColor);

        returnedList.add(linkTextColor);

        return returnedList;
    }

    /**
     * Create a TermsUIConfig object from a list of integers
     */
    public static TermsUIConfig uiConfigFromList(List<Integer> theList) {

        // Only a list of exactly 17 entries is accepted, matching what uiConfigAsArrayList
        // produces; null elements are allowed and leave that field unset.
        if (theList == null || theList.size() != 17) {
            throw new IllegalArgumentException("Incorrect arrayList supplied");
        }

        TermsUIConfig returnedConfig = new TermsUIConfig();

        // Index 0 onwards follows the add order in uiConfigAsArrayList one-for-one.
        returnedConfig.introTitleColor = theList.get(0);
        returnedConfig.introTextColor = theList.get(1);
        returnedConfig.labelColor = theList.get(2);

        returnedConfig.linkButtonTextColor = theList.get(3);

        returnedConfig.acceptButtonTextColor = theList.get(4);
        returnedConfig.declineButtonTextColor = theList.get(5);

        returnedConfig.ageEditTextColor = theList.get(6);

        returnedConfig.acceptButtonBackgroundImage = theList.get(7);
        returnedConfig.declineButtonBackgroundImage = theList.get(8);

        returnedConfig.linkButtonBackgroundImage = theList.get(9);

        returnedConfig.ageEditTextBackgroundImage = theList.get(10);

        returnedConfig.activityBackgroundImage = theList.get(11);

        returnedConfig.ageSeekBarTextBackgroundImage = theList.get(12);
        returnedConfig.ageSeekBarProgressImage = theList.get(13);
        returnedConfig.ageSeekBarThumbImage = theList.get(14);
        returnedConfig.ageSeekBarTextColor = theList.get(15);

        returnedConfig.linkTextColor = theList.get(16);

        return returnedConfig;
    }
}
