/*
 * Reads colours and resources from themes and mixes colours for the player bar. Attribute lookups
 * fall back to black, or to a given colour, when the theme lacks the attribute, and every
 * TypedArray is recycled after its single read.
 */
package com.E.L.I.lab.dev3939.andapps016;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours for the player bar, read from the app's theme. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource a theme attribute points at, or 0 when the theme does not set it. */
    public static int getAttrResId(Context context, int attr) {
        final TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static int getAttrColor(Context context, int attr) {
        // Resolves attr in the context's current theme; black when the theme does not set it.
        final TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        final int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    /** The primary (bar) colour of a theme. */
    public static int getThemeColor(Context context, int themeResId) {
        // Reads from the given theme style rather than the context's own theme.
        final TypedArray a = context.obtainStyledAttributes(themeResId, new int[] { R.attr.colorPrimary });
        final int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    /** The app's context as a theme styles it. */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The colour of text in a (themed) context. */
    public static int getTextColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /** The colour of less important text in a (themed) context, for controls that are off. */
    public static int getInactiveColor(Context context, int activeColor) {
        final TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
        // Falls back to the caller's active colour when the theme has no secondary text colour.
        final int color = a.getColor(0, activeColor);
        a.recycle();
        return color;
    }

    /** White on a dark colour, black on a light one. */
    public static int getContrastColor(int color) {
        // A weighted brightness from 0 to 255. Pure red (255,0,0) gives about 76, which is below
        // 140, so white; yellow (255,255,0) gives about 226, so black.
        final double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return luminance < 140 ? Color.WHITE : Color.BLACK;
    }

    /** The colour halfway from the background to the foreground, for controls that are off. */
    public static int getDimmedColor(int background, int foreground) {
        // Each channel is averaged with integer division, so black and white give (127,127,127);
        // the result is always opaque.
        return Color.rgb((Color.red(background) + Color.red(foreground)) / 2,
                (Color.green(background) + Color.green(foreground)) / 2,
                (Color.blue(background) + Color.blue(foreground)) / 2);
    }
}
