/*
 * Android helpers; getAppName gives the label that SDKEntry sends as game_name when paying.
 */
package com.dornebex.util;

import android.content.Context;

public class Utils {

    /** The app's label, as the launcher shows it. */
    public static String getAppName(Context context) {
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
