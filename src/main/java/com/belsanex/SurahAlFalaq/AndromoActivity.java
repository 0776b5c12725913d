/*
 * Builds each screen in a fixed order: the platform onCreate, then the subclass's setContentView,
 * then the view with id toolbar as the support action bar, only when isToolbarEnabled returns
 * true. Subclasses answer the remaining hooks by overriding them; the defaults here report no
 * parent, no detail screen and no custom window color. isParentReachable gates both the Up arrow
 * set in onCreate and the Up handling in onOptionsItemSelected. ParentResolver derives
 * reachability from a non-empty parent class list.
 */
package com.belsanex.SurahAlFalaq;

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
 * Base of the app's screens: sets the content view, the toolbar when the screen enables it, and
 * Up to the parent screen named by getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity {
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById below, or the toolbar lookup returns null
        // and the screen gets no action bar.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                // With the default isParentReachable of false, the toolbar is installed without an
                // Up arrow.
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setHomeButtonEnabled(true);
                }
            }
        }
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** Class names of the screens Up may lead to, the first one being the parent. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Called with the toolbar's palette color (-1 for none) and the color for text on it. */
    protected void onToolbarSwatchReady(int paletteColor, int targetColor) {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Lets a screen add the base's items after inflating its own menu. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflated) {
        // The inflater and the inflated flag are ignored here; the result is that of the platform
        // onCreateOptionsMenu for the same menu.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // Up opens the first parent class by name, so the array must be non-empty, which
            // ParentResolver requires before reporting a parent as reachable. CLEAR_TOP with
            // SINGLE_TOP returns to an existing instance of that screen in the task instead of
            // stacking a new one, and finish removes this screen.
            Intent up = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(up);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether an activity has a parent screen to go Up to. */
    public static class ParentResolver {
        public boolean isReachable(Activity activity, String style) {
            // The style argument plays no part; only an AndromoActivity with at least one parent
            // class name counts as reachable.
            return activity instanceof AndromoActivity
                    && ((AndromoActivity) activity).getParentClassNamesArray().length > 0;
        }
    }
}
