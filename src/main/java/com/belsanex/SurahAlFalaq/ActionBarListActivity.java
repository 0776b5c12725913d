package com.belsanex.SurahAlFalaq;

import android.widget.AdapterView;

/**
 * Base activity for lists whose items react to clicks.
 */
public abstract class ActionBarListActivity extends AndromoActivity implements
        AdapterView.OnItemClickListener {

}
