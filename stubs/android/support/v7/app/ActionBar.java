/*
 * Stand-in for the support library's obfuscated ActionBar: each member hands on to the platform's
 * action bar.
 */
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** Shows the bar. */
    public void a() {
        bar.show();
    }

    /** Shows the title. */
    public void b() {
        bar.setDisplayShowTitleEnabled(true);
    }

    /** Shows the Up arrow. */
    public void a(boolean enabled) {
        bar.setDisplayHomeAsUpEnabled(enabled);
    }

    /** Makes the home button clickable. */
    public void b(boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }

    /** Shows or hides a custom view. */
    public void c(boolean enabled) {
        bar.setDisplayShowCustomEnabled(enabled);
    }

    /** Sets the title. */
    public void a(CharSequence title) {
        bar.setTitle(title);
    }
}
