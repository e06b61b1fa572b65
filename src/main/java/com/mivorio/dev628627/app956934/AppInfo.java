package com.mivorio.dev628627.app956934;

import android.content.Context;

/**
 * The application's name, as shared text uses it.
 */
final class AppInfo {
    private AppInfo() {
    }

    /** The string resource of the application's label. */
    static int getAppNameResource(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The text of res, or the application's label when res is 0. */
    static String getLabel(Context context, int res) {
        return res != 0 ? context.getString(res)
                : context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
