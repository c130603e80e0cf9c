// Stand-in for the ad service: a screen's content ad is a plain "Ad" banner in its ad layout.
package com.E.L.I.lab.dev3939.andapps016;

import android.app.Activity;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class AdHelper {
    private static int loads;

    private AdHelper() {
    }

    public static void loadContentAd(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.removeAllViews();
            final TextView banner = new TextView(activity);
            banner.setText("Ad " + (++loads));
            banner.setGravity(Gravity.CENTER);
            layout.addView(banner);
        }
    }

    /** Ads shown from now on are counted from the start again. */
    public static void reset() {
        loads = 0;
    }
}
