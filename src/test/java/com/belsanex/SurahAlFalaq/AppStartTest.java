/*
 * Robolectric tests of app start-up, the dashboard list and where its items lead, the About
 * screen's texts and home button, and how AspectRatioImageView measures. The image view cases go
 * through assertSize. It builds the view from an attribute set, gives it a 600x400 drawable,
 * attaches it to a parent if one is given, measures it with the given specs and checks both
 * measured sizes.
 */
package com.belsanex.SurahAlFalaq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void applicationStartsWithItsServices() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
        // Both holders must have their instances once the application has been created.
        assertTrue(InAppBilling.Holder.INSTANCE != null && AdvertManager.Holder.INSTANCE != null);
    }

    @Test
    public void dashboardListsScreensAndOpensTheClickedOne() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) main.findViewById(R.id.list);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Al-Falaq, Recitation 1", list.getAdapter().getItem(0));
        assertEquals("About", list.getAdapter().getItem(3));
        // Position 3 must start the About screen. getNextStartedActivity removes that intent, so
        // the next check sees only the intent of the next click.
        list.performItemClick(null, 3, 3);
        assertEquals(AndromoAboutActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        list.performItemClick(null, 1, 1);
        // Position 1 must start the screen whose class name is given here as a string.
        assertEquals("com.belsanex.SurahAlFalaq.Audio165314",
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutShowsVersionDeveloperBuildCopyrightAndHomeClosesIt() {
        AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
        assertEquals("Version 1.0", text(about.findViewById(R.id.app_version)));
        assertEquals("Developed by Example Studio", text(about.findViewById(R.id.app_developer)));
        assertEquals("Build 5.0.2/379", text(about.findViewById(R.id.build_version)));
        assertEquals("Copyright © 2017", text(about.findViewById(R.id.copyright)));
        assertEquals("About Surah Al-Falaq", about.getSupportActionBar().getTitle());
        // The home button in the action bar must finish the activity.
        about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(about.isFinishing());
    }

    @Test
    public void aspectRatioImageViewSizesByItsRules() {
        // A 600x400 image.
        assertSize("width", 300, 200, spec(300, true), spec(1000, false), null);
        // Height mode with an exact height of 200: the width is 200 * 600 / 400 = 300.
        assertSize("height", 300, 200, spec(1000, false), spec(200, true), null);
        // With both sides free to adjust and specs of 300 and 400, the view must come out 300x200.
        assertSize("width|height", 300, 200, spec(300, true), spec(400, true), null);
        // A vertically scrolling parent leaves the height open.
        assertSize("width|height", 300, 200, spec(300, true), View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED), null);
        // No ancestor in a shown window has the reference id: the spec alone limits.
        FrameLayout window = new FrameLayout(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(window);
        // A parent in a shown window that has no ancestor with the reference id must give the same
        // 300x200 as a detached view.
        assertSize("width|height", 300, 200, spec(300, true), spec(400, true), window);
        // The ancestor is 800 high and the view may take a quarter of it.
        FrameLayout reference = new FrameLayout(RuntimeEnvironment.getApplication());
        reference.setId(R.id.dashboard);
        reference.setLayoutParams(new FrameLayout.LayoutParams(1000, 800));
        FrameLayout middle = new FrameLayout(RuntimeEnvironment.getApplication());
        reference.addView(middle);
        // The reference ancestor is 800 high and a quarter of that is 200; at 3:2, 200 high gives
        // 300 wide, even though both specs allow 1000.
        assertSize("width|height", 300, 200, spec(1000, true), spec(1000, true), middle);
    }

    private static int spec(int size, boolean exactly) {
        // EXACTLY when exactly is true, otherwise AT_MOST.
        return View.MeasureSpec.makeMeasureSpec(size, exactly ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST);
    }

    private static void assertSize(String adjust, int width, int height, int widthSpec, int heightSpec,
            FrameLayout parent) {
        // Every view gets the reference id dashboard and a height ratio of 0.25; only the adjust
        // value changes from case to case.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust)
                .addAttribute(R.attr.referenceView, "@id/dashboard")
                .addAttribute(R.attr.heightRatio, "0.25").build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(600);
        image.setIntrinsicHeight(400);
        view.setImageDrawable(image);
        // With a null parent the view is measured detached.
        if (parent != null) {
            parent.addView(view);
        }
        view.measure(widthSpec, heightSpec);
        assertEquals(adjust + " width", width, view.getMeasuredWidth());
        assertEquals(adjust + " height", height, view.getMeasuredHeight());
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
