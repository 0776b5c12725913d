/*
 * Shows the dashboard_titles strings in a plain list and, on a click, starts the activity whose
 * class name sits at the same position in dashboard_classes.
 */
package com.belsanex.SurahAlFalaq;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists its screens, and a click opens one.
 */
public class MainActivity extends ActionBarListDashboardActivity {
    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard_layout);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.dashboard_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String[] classes = getResources().getStringArray(R.array.dashboard_classes);
        // The two arrays must be parallel: position 2 in the titles opens the class named at
        // position 2, looked up in this app's package.
        startActivity(new Intent().setClassName(this, classes[position]));
    }
}
