/*
 * Base activity for the app's screens. onCreate calls the subclass's setContentView first. Then,
 * if the toolbar is enabled and the layout has one, onCreate installs it as the support action
 * bar, with the Up arrow shown only when a parent screen resolves. Subclasses list parent screens
 * through getParentClassNamesArray, and findParent walks that list in order. Pressing Up starts
 * the parent it finds with FLAG_ACTIVITY_CLEAR_TOP and finishes this screen.
 */
package com.E.L.I.lab.dev3939.andapps016;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the screen's layout, puts its toolbar up as the action
 * bar, and takes the user Up to a parent screen when one is listed.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether one of a screen's parent screens is part of this app. */
    public static class ParentChecker {
        /**
         * Precondition: activity must be an AndromoActivity, or the cast throws
         * ClassCastException. The style argument plays no part in the answer.
         */
        public boolean isReachable(Activity activity, String style) {
            return findParent((AndromoActivity) activity) != null;
        }
    }

    /**
     * Returns the first listed name that loads and is an Activity subclass. Names that fail to
     * load, or that load as non-activities, are skipped. With the default empty array the result
     * is null, so the Up arrow stays hidden.
     */
    private static Class<?> findParent(AndromoActivity activity) {
        for (String name : activity.getParentClassNamesArray()) {
            try {
                final Class<?> parent = Class.forName(name);
                if (Activity.class.isAssignableFrom(parent)) {
                    return parent;
                }
            } catch (ClassNotFoundException e) {
                // not in this app
            }
        }
        return null;
    }

    protected String getActivityTitleForAnalytics() {
        // A null title becomes the text "null", because String.valueOf is given an object.
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** Whether the screen colours the window itself. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** The class names of the screens that Up leads to. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return findParent(this) != null;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Sets the screen's layout, which holds the toolbar. */
    protected abstract void setContentView();

    /** Colours from the toolbar's artwork; -1 where there are none. */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    /** Loads the screen's content ad again once the screen has settled. */
    public void onDelayedAdLoad() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before findViewById can find the toolbar.
        setContentView();
        if (isToolbarEnabled()) {
            final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                // getSupportActionBar is non-null here because setSupportActionBar was just given
                // a toolbar.
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    protected void setToolbarTitle(int resId) {
        final ActionBar actionBar = getSupportActionBar();
        // Falls back to the activity title when no toolbar became the action bar, for example when
        // isToolbarEnabled returns false or the layout has no toolbar.
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /** The screen has inflated its menu already. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        return showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // findParent runs again here; the result is not cached. CLEAR_TOP brings an existing
        // parent instance in the task to the front and drops the screens above it, and finish
        // removes this screen.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            startActivity(new Intent(this, findParent(this)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
