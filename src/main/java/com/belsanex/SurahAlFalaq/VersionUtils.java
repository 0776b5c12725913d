/*
 * Looks up the app's version name and returns an empty string when the package manager cannot find
 * the app's own package.
 */
package com.belsanex.SurahAlFalaq;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Reads the app's version from its package.
 */
public class VersionUtils {
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
