/*
 * Shows the app's about screen. onCreate inflates the about layout, installs the toolbar as the
 * support action bar, then fills in or hides each section of that layout. Every view lookup is
 * null-checked, so a layout without one of these ids just skips that section. Tapping the home
 * arrow finishes the activity.
 */
package com.belsanex.SurahAlFalaq;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * Custom activity displaying information about an app.
 */
public class AndromoAboutActivity extends AppCompatActivity {
    /**
     * Protected and kept after onCreate, so subclasses can reach it. It stays null when the layout
     * has no R.id.toolbar view.
     */
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_layout);

        // Toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            // This must run before getSupportActionBar below, so that the call returns the action
            // bar backed by this toolbar.
            setSupportActionBar(toolbar);
        }

        // ActionBar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            // The custom view is turned off and the title turned on, so the bar displays the
            // formatted title set below.
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            // Shows the up arrow. Its clicks reach onOptionsItemSelected as android.R.id.home.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // The app name is formatted into the about title resource's placeholder.
            String aboutTitle = getString(R.string.about_dialog_title, getString(R.string.app_name));
            actionBar.setTitle(aboutTitle);
        }

        // Application version
        TextView textView = (TextView) findViewById(R.id.app_version);
        if (textView != null) {
            String versionName = VersionUtils.getVersionName(this);
            // Html.fromHtml renders any markup in the formatted resource instead of showing it as
            // literal tags.
            textView.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, versionName)));
        }

        // Developer credit
        textView = (TextView) findViewById(R.id.app_developer);
        if (textView != null) {
            String developerName = "<b>Example Studio</b>";
                // The bold tags in the name are rendered, and the view is made VISIBLE whatever
                // the layout declares.
                textView.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, developerName)));
                textView.setVisibility(View.VISIBLE);
        }

        // Build version
        textView = (TextView) findViewById(R.id.build_version);
        if (textView != null) {
            // Set as plain text, without Html.fromHtml, so markup here would show as written.
            String build = getString(R.string.about_dialog_build_version, "5.0.2/379");
            textView.setText(build);
        }

        // Copyright information
        textView = (TextView) findViewById(R.id.copyright);
        if (textView != null) {
            textView.setText(getString(R.string.about_dialog_copyright, "2017"));
        }

        // Analytics notice
        View view = findViewById(R.id.analytics_notice);
        // The analytics notice, the two branding views, the banner and the custom text are hidden
        // here, and only the separator is shown.
        if (view != null) {
            view.setVisibility(View.GONE);
        }

        // Separator
        view = findViewById(R.id.about_separator);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }

        // "About Andromo" section
        view = findViewById(R.id.about_andromo);
        if (view != null) {
            view.setVisibility(View.GONE);
        }

        // Andromo logo
        view = findViewById(R.id.andromo_logo);
        if (view != null) {
            view.setVisibility(View.GONE);
        }

        // Andromo banner
        view = findViewById(R.id.andromo_banner);
        if (view != null) {
            view.setVisibility(View.GONE);
        }

        // Custom text
        textView = (TextView) findViewById(R.id.custom_text);
        if (textView != null) {
            textView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item finishes the activity, but every item, home included, is still passed
        // on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
