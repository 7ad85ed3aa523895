/*
 * Hosts android.preference preferences inside an androidx Fragment. onCreate makes the
 * PreferenceManager. addPreferencesFromResource inflates XML into one PreferenceScreen that later
 * calls reuse. That screen is bound to the ListView built in onCreateView. Binding happens in
 * whichever of addPreferencesFromResource or onViewCreated runs second, so either order works, but
 * addPreferencesFromResource needs onCreate to have run first.
 */
package com.norvavik.utils;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

/**
 * An androidx Fragment that shows android.preference preferences from an XML resource in a list.
 * A click reaches the preference's listener; check boxes write the default SharedPreferences.
 */
public class PreferenceFragment extends Fragment {
    /**
     * Passed to the PreferenceManager constructor as its first request code.
     */
    private static final int FIRST_REQUEST_CODE = 100;

    private PreferenceManager mPreferenceManager;
    private PreferenceScreen mPreferenceScreen;
    private ListView mList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferenceManager = new PreferenceManager(requireActivity(), FIRST_REQUEST_CODE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mList = new ListView(requireContext());
        mList.setId(android.R.id.list);
        mList.setBackgroundColor(requireContext().getColor(android.R.color.background_light));
        return mList;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mPreferenceScreen != null)
            mPreferenceScreen.bind(mList);
    }

    @Override
    public void onDestroyView() {
        // Cleared so that a later addPreferencesFromResource doesn't bind to a destroyed view;
        // onViewCreated binds the next list instead.
        mList = null;
        super.onDestroyView();
    }

    /**
     * Adds the preferences of an XML resource to the ones shown.
     */
    public void addPreferencesFromResource(int preferencesResId) {
        // The current screen is passed as the root, so new preferences are merged into it and
        // repeated calls add to it rather than replace it.
        mPreferenceScreen = mPreferenceManager.inflateFromResource(requireActivity(),
            preferencesResId, mPreferenceScreen);
        if (mList != null)
            mPreferenceScreen.bind(mList);
    }

    public Preference findPreference(CharSequence key) {
        // Returns null until a resource has been added.
        return mPreferenceScreen == null ? null : mPreferenceScreen.findPreference(key);
    }
}
