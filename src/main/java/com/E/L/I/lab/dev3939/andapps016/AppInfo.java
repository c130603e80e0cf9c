/*
 * Static helpers that resolve the app's display name. getDefaultId gives the string resource id of
 * the app label. getAppName reads the given resource, or, when the id is 0, loads the label
 * through the package manager.
 */
package com.E.L.I.lab.dev3939.andapps016;

import android.content.Context;

/** What the app says about itself when a track is shared. */
public final class AppInfo {

    private AppInfo() {
    }

    /** The string resource that names the app. */
    public static int getDefaultId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name from the given string resource, or its label when there is none. */
    public static String getAppName(Context context, int id) {
        return id != 0 ? context.getString(id) : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
