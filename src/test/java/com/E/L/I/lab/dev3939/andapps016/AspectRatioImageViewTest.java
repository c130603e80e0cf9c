/*
 * Builds an aspect-matching image view under Robolectric around a 400×300 bitmap and checks that
 * measuring keeps the drawable's 4:3 ratio, once with the width fixed and once fitting both
 * limits.
 */
package com.E.L.I.lab.dev3939.andapps016;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * The match string goes in as the aspectMatch attribute, so each call yields a fresh view set
     * up the way a layout would set it.
     */
    private static AspectRatioImageView view(String match) {
        final AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMatch, match).build();
        final AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        final Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        // Giving the bitmap the display's own density keeps BitmapDrawable from rescaling it, so
        // its intrinsic size stays 400×300 and the arithmetic below holds.
        bitmap.setDensity(RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().densityDpi);
        view.setImageDrawable(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), bitmap));
        return view;
    }

    @Test
    public void keepsTheDrawablesRatio() {
        final AspectRatioImageView byWidth = view("width");
        // The width is exact at 200, so the height follows as 200 × 300 / 400 = 150, under the
        // 1000 cap.
        byWidth.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(200, byWidth.getMeasuredWidth());
        assertEquals(150, byWidth.getMeasuredHeight());

        final AspectRatioImageView fit = view("width|height");
        // Filling 300 wide would need 225 high, past the 150 cap, so the height limits and the
        // width becomes 150 × 400 / 300 = 200.
        fit.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(150, MeasureSpec.AT_MOST));
        assertEquals(200, fit.getMeasuredWidth());
        assertEquals(150, fit.getMeasuredHeight());
    }
}
