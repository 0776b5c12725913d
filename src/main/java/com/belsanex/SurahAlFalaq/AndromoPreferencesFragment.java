package com.belsanex.SurahAlFalaq;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    /**
     * This is empty and final, so no subclass can give onCreatePreferences a body.
     */
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {}
}
