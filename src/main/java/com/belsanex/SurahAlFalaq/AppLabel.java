/*
 * Turns the app's label into text: getDefaultIndex yields the label's string resource from the
 * manifest, and getLabel resolves such an index to a string.
 */
package com.belsanex.SurahAlFalaq;

import android.content.Context;

/**
 * The app's label, named by its string resource.
 */
public class AppLabel {
    /** The resource of the app's label in its manifest. */
    public static int getDefaultIndex(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getLabel(Context context, int index) {
        // An index of 0 means there is no string resource, so the label loaded through the package
        // manager is used instead.
        return index != 0 ? context.getString(index)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
