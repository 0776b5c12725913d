/*
 * Every subclass answers true to isToolbarEnabled(), so the toolbar is on for the home screen.
 */
package com.belsanex.SurahAlFalaq;

/**
 * Base of the app's home screen, which shows the toolbar and has no parent to go Up to.
 */
public abstract class DashboardActivity extends AndromoActivity {
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
