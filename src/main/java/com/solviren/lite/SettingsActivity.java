/*
 * Settings screen. It applies the saved light or dark theme, then puts SettingsFragment in place
 * of the whole content area. On each resume it registers the listener field with the default
 * shared preferences.
 */
package com.solviren.lite;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

public class SettingsActivity extends AppCompatActivity {
    SharedPreferences prefs;
    SharedPreferences.OnSharedPreferenceChangeListener listener;

    String theme;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // When "theme_info" has never been saved, the dark label is used, so the dark theme is the
        // default.
        theme = prefs.getString("theme_info", getString(R.string.lbl_dark));

        // The theme has to be set before setContentView so the layout inflates with it.
        setTheme(theme.equals(getString(R.string.lbl_dark)) ? R.style.AppTheme : R.style.AppThemeLight);
        setContentView(R.layout.activity_settings);
        setTitle(getString(R.string.menu_settings));

        // Replacing android.R.id.content makes the fragment cover the layout set above.
        // getFragmentManager is the platform manager, so SettingsFragment has to be a platform
        // Fragment.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration happens on every resume.
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
