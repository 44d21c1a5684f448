/*
 * Shows MapSettingsFragment filling the activity's content area.
 */
package com.app.rtt.settings;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The map settings screen: hosts MapSettingsFragment.
 */
public class MapSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new MapSettingsFragment(), "mapsettings").commitNow();
        }
    }
}
