/*
 * Stand-in for the ad service's content ads: the slot stays empty and hidden, as no ad is served.
 */
package com.belsanex.SurahAlFalaq;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public class ContentAds {
    public static void setup(Activity activity, LinearLayout slot) {
        if (slot != null) {
            slot.setVisibility(View.GONE);
        }
    }

    /** Asks for new ads; there are none. */
    public static void refresh() {
    }
}
