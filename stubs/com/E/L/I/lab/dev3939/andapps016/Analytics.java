// Stand-in for the analytics service the app reports to: each event goes to the log.
package com.E.L.I.lab.dev3939.andapps016;

import android.util.Log;

public final class Analytics {

    private Analytics() {
    }

    public static void trackEvent(String category, String action, String label) {
        Log.i("Analytics", category + " / " + action + (label != null ? " / " + label : ""));
    }
}
