package com.belsanex.SurahAlFalaq;

import android.widget.AdapterView;

/**
 * Base dashboard activity for lists whose items react to clicks.
 */
public abstract class ActionBarListDashboardActivity extends DashboardActivity implements
        AdapterView.OnItemClickListener {
}
