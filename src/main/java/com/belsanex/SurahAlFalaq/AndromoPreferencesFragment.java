package com.belsanex.SurahAlFalaq;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    /**
     * This is empty and final, so no subclass can give a() a body.
     */
    @Override
    public final void a() {}
}
