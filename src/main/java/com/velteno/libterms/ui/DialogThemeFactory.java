/*
 * Builds the fallback theme used when no UI config is supplied: it resolves six drawables by name
 * from the given package and sets five fixed text colors.
 */
package com.velteno.libterms.ui;

import android.content.Context;

import com.velteno.libterms.TermsUIConfig;
import com.velteno.libterms.utils.TermsLog;

class DialogThemeFactory {

    private static final String logTag = DialogThemeFactory.class.getSimpleName();

    public static TermsUIConfig createDefaultConfig(Context context, String packageName) {
        TermsUIConfig uiConfig = new TermsUIConfig();

        // Each lookup may yield 0 when the drawable is absent, and that 0 is stored as-is after
        // being logged.
        uiConfig.declineButtonBackgroundImage = getDrawableResId("def_theme_button_bg_decline", context, packageName);
        uiConfig.acceptButtonBackgroundImage = getDrawableResId("def_theme_button_bg_accept", context, packageName);

        uiConfig.activityBackgroundImage = getDrawableResId("def_theme_background", context, packageName);

        uiConfig.ageSeekBarThumbImage = getDrawableResId("def_theme_seekbar_button", context, packageName);
        uiConfig.ageSeekBarProgressImage = getDrawableResId("def_theme_seekbar_progress", context, packageName);
        uiConfig.ageSeekBarTextBackgroundImage = getDrawableResId("def_theme_seekbar_box", context, packageName);

        // Colors are ARGB ints with full alpha in the top byte; the first is opaque white and the
        // second opaque black.
        uiConfig.labelColor = 0xffffffff;
        uiConfig.ageSeekBarTextColor = 0xff000000;
        uiConfig.linkTextColor = 0xff2fffa7;
        uiConfig.acceptButtonTextColor = 0xffffffff;
        uiConfig.declineButtonTextColor = 0xffffffff;

        return uiConfig;
    }

    private static int getDrawableResId(String resName, Context context, String packageName) {
        // getIdentifier returns 0 for a missing name, which is the only case logged; the id is
        // returned either way.
        int resId = context.getResources().getIdentifier(resName, "drawable", packageName);
        if (resId == 0) {
            TermsLog.e(logTag, "Unable to get resource ID for " + resName + " [package " + packageName + "]");
        }

        return resId;
    }
}
