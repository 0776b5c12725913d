/*
 * Starts one screen of the app under Robolectric with native graphics, lays it out at 480 × 800,
 * prints every visible non-empty text in the view tree and draws the screen to a PNG. The screen
 * is the package's launcher activity unless a system property names another. Services the activity
 * starts during setup are run through the host before layout, so their results can show.
 */
package com.belsanex.SurahAlFalaq;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in Robolectric: the manifest's launcher activity, or the screen named by
 * -Dscreen=ClassName; prints the texts it shows and writes target/screen.png.
 * Run with: mvn test -Dtest=RunApp [-Dscreen=AndromoAboutActivity]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
    @Test
    public void run() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // With no property the name is empty, which selects the launcher activity.
        String screen = System.getProperty("screen", "");
        // A name with a dot is taken as a full class name; a short one gets this package in front,
        // so "AndromoAboutActivity" becomes "com.belsanex.SurahAlFalaq.AndromoAboutActivity".
        String name = screen.isEmpty() ? launch.getComponent().getClassName()
                : screen.contains(".") ? screen : getClass().getPackage().getName() + "." + screen;
        AppHost host = new AppHost();
        Activity activity = Robolectric.buildActivity(
                Class.forName(name).asSubclass(Activity.class)).setup().get();
        host.runStartedServices();
        View root = activity.getWindow().getDecorView();
        // Nothing lays the window out here, so the decor view is measured and laid out at exactly
        // 480 × 800 to give the views sizes before they are printed and drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("Screen: " + name);
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // Drawing only gives real pixels because the class runs in NATIVE graphics mode.
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/screen.png");
    }

    /**
     * Walks the tree depth first; a view that is not VISIBLE is skipped together with all its
     * children, and each non-empty TextView prints on its own indented line.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
