/*
 * Builds button backgrounds from a drawable resource, adding a translucent white overlay in the
 * focused and pressed states. It also sets a view's background through whichever setter the
 * device's API level supports, checked with DeviceUtils.
 */
package com.velteno.libterms.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.StateSet;
import android.view.View;

public class GraphicsUtils {

    private GraphicsUtils() {

    }

    /**
     * Creates a StateListDrawable that behaves like a button.  If the button
     * is pressed or focused then a white translucent overlay is added to the
     * image resource.
     */
    public static StateListDrawable createStateListDrawableForButtonUsingResource(final Context context, final int drawableResId) {

        final StateListDrawable states = new StateListDrawable();
        final Drawable buttonBackground = context.getResources().getDrawable(drawableResId);
        final int[] focused = {android.R.attr.state_focused};
        // Alpha 128 out of 255 makes the white overlay roughly half transparent over the button
        // image.
        final Drawable translucentWhite = new ColorDrawable(Color.argb(128, 255, 255, 255));

        // StateListDrawable picks the first added state that matches, so focused is tried before
        // pressed, and both come before the fallback.
        states.addState(focused, new LayerDrawable(new Drawable[] {buttonBackground, translucentWhite}));
        states.addState(new int[] {android.R.attr.state_pressed},
                new LayerDrawable(new Drawable[] {buttonBackground, translucentWhite}));
        // The wildcard matches every state, so it must be added last; added first, it would hide
        // both overlay states.
        states.addState(StateSet.WILD_CARD, buttonBackground);

        return states;
    }

    @SuppressWarnings("deprecation")
    public static void setBackground(View viewToSet, Drawable backgroundToSet) {
        // View.setBackground exists only from JELLY_BEAN (API 16), so older devices use the
        // deprecated setBackgroundDrawable, which is why the deprecation warning is suppressed.
        if (DeviceUtils.isRunningOnDeviceWithMinimumAPILevel(Build.VERSION_CODES.JELLY_BEAN)) {
            viewToSet.setBackground(backgroundToSet);
        } else {
            viewToSet.setBackgroundDrawable(backgroundToSet);
        }
    }
}
