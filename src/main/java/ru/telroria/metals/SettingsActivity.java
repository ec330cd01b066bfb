/*
 * Themes itself from app_theme before inflating and adds an up arrow to the toolbar. On first
 * creation only, it puts one of two preference fragments into the container and sets the matching
 * title. Which fragment is chosen depends on the boolean extra start_interface_settings, which
 * defaults to false.
 */
package ru.telroria.metals;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Hosts the preference screens in R.id.conteiner: SettingsFragment, or the interface screen when
 * started with the extra start_interface_settings.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme must come before super.onCreate so the light style applies to everything
        // inflated.
        if (PreferenceManager.getDefaultSharedPreferences(this).getString("app_theme", "black").equals("white")) {
            setTheme(R.style.AppThemeLight);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // After a recreation the fragment manager restores the fragment already in the container,
        // so replacing it again here is skipped.
        if (savedInstanceState == null) {
            if (getIntent().getBooleanExtra("start_interface_settings", false)) {
                // The fragment is registered under the tag "interface_widgets", which the other
                // branch does not use.
                getFragmentManager().beginTransaction().replace(R.id.conteiner, new SettingsFragmentInterfaceWidgets(), "interface_widgets").commit();
                setTitle(R.string.pref_interface_widgets);
            } else {
                getFragmentManager().beginTransaction().replace(R.id.conteiner, new SettingsFragment()).commit();
                setTitle(R.string.action_settings);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Back arrow simply finishes, returning to the caller.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
