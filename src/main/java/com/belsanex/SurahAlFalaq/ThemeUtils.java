/*
 * Static helpers that read theme attributes. Resource ids come from resolveAttribute, and colors
 * from a TypedArray holding one attribute, with a fallback when the theme leaves the attribute
 * unset.
 */
package com.belsanex.SurahAlFalaq;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colors and styles from the app's theme.
 */
public class ThemeUtils {
    /** The resource a theme attribute points to, or 0 when the theme has none. */
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so resourceId names the final resource rather than an
        // intermediate attribute.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** A theme made of the given style on top of the context's theme. */
    public static Resources.Theme obtainTheme(Context context, int styleResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // The context's theme is copied first, so the style only overrides values. With force
        // true, the style's values replace ones that are already set.
        theme.setTo(context.getTheme());
        theme.applyStyle(styleResId, true);
        return theme;
    }

    /** The theme's primary text color. */
    public static int getForegroundColor(Resources.Theme theme) {
        // Falls back to opaque black.
        return color(theme, android.R.attr.textColorPrimary, 0xFF000000);
    }

    /** The theme's secondary text color, or the given color when it has none. */
    public static int getDimmedColor(Resources.Theme theme, int color) {
        return color(theme, android.R.attr.textColorSecondary, color);
    }

    /** The color a theme attribute of the context names. */
    public static int getColor(Context context, int attr) {
        return color(context.getTheme(), attr, 0xFF000000);
    }

    private static int color(Resources.Theme theme, int attr, int fallback) {
        // The array holds a single attribute, so its color is at index 0.
        TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            // Recycling in finally returns the array even when getColor throws.
            a.recycle();
        }
    }
}
