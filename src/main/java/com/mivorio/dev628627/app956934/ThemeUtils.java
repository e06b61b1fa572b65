/*
 * These helpers resolve attributes against a context's theme and return 0, or a caller-given
 * fallback, when the theme gives nothing.
 */
package com.mivorio.dev628627.app956934;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Values of the current theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource an attribute of the theme refers to, or 0. */
    static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so references are followed to the final value; a literal value that
        // is not a resource leaves resourceId at 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemedContext(Context context, int themeRes) {
        // A theme resource of 0 returns the context itself rather than wrapping it.
        return themeRes != 0 ? new ContextThemeWrapper(context, themeRes) : context;
    }

    static int getPrimaryTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, 0);
    }

    static int getSecondaryTextColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    /** The colour an attribute of the theme gives, or 0. */
    static int getAttrColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int fallback) {
        // The array holds only attr, so index 0 reads it.
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            // Recycling in finally returns the TypedArray even when getColor throws.
            values.recycle();
        }
    }
}
