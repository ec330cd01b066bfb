/*
 * Builds the interface and widgets settings screen. It applies the stored theme and language
 * before loading the layout, enables the dynamic paint option according to the daily_dynamic flag,
 * and binds the summaries of three list preferences to their values. The static summary listener
 * also sets the language preference's icon and reads the static context set in onCreate.
 */
package ru.telroria.metals;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import java.util.Locale;

@SuppressLint("NewApi")
public class SettingsFragmentInterfaceWidgets extends PreferenceFragment {
	
	/**
	 * Static fields shared by every instance; each onCreate overwrites them.
	 */
	static Context context;
	static Activity activity;
	static SharedPreferences sp_default;
	
	static String app_theme_str;
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		activity = getActivity();
		context = activity.getBaseContext();
		sp_default = PreferenceManager.getDefaultSharedPreferences(context);
		app_theme_str=sp_default.getString("app_theme","black");
		if (app_theme_str.equals("white")) activity.setTheme(R.style.AppThemeLight);
		super.onCreate(savedInstanceState);
		
		String app_lang_str=sp_default.getString("app_language", "default");
		if (app_lang_str.equals("default")) app_lang_str=MetalApplication.default_lang;
		Locale locale = new Locale(app_lang_str); 
		MetalApplication.SetLocale(activity, locale);

		addPreferencesFromResource(R.xml.preferences_interface_widgets);
		Preference dynamic_paint_rate=findPreference("dynamic_paint_rate");
		// The enabled state is taken once, at creation, from daily_dynamic, which counts as true
		// when the key is absent.
		dynamic_paint_rate.setEnabled(sp_default.getBoolean("daily_dynamic", true));
		
		bindPreferenceSummaryToValue(findPreference("app_language"));	
		bindPreferenceSummaryToValue(findPreference("app_theme"));
		bindPreferenceSummaryToValue(findPreference("widget_corners"));
	}
	

	private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
		@Override
		@SuppressLint("NewApi")
		public boolean onPreferenceChange(Preference preference, Object value) {
			// The summary is the display entry of the stored value, or is cleared when the value
			// is not among the list values.
			if (preference instanceof ListPreference) {
				String stringValue = value.toString();
				ListPreference listPreference = (ListPreference) preference;
				int index = listPreference.findIndexOfValue(stringValue);
								
				if (preference.getKey().equals("widget_corners")) { 
					CharSequence new_summary=(index >= 0 ? listPreference.getEntries()[index] :null);
					preference.setSummary(new_summary); }
				else 				
					preference.setSummary(index >= 0 ? listPreference.getEntries()[index] :null);
			}
			
			// On API levels above GINGERBREAD_MR1 a non-empty language value picks the icon: "RU"
			// gives the rouble icon, "default" follows MetalApplication.default_lang the same way,
			// and anything else gives the dollar icon. For example, "default" with default_lang
			// "RU" gives the rouble icon.
			if (preference.getKey().equals("app_language")) {
				if ((value.toString().length()!=0) && (Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD_MR1)) {
				    if (value.toString().equals("RU")) preference.setIcon(R.drawable.rub); 
					else 
						if (value.toString().equals("default")) {
							if (MetalApplication.default_lang.equals("RU")) preference.setIcon(R.drawable.rub); 
									else preference.setIcon(R.drawable.usd); 
						}	
							else preference.setIcon(R.drawable.usd); 
				} 
        	}
			
			return true;
		}
	};


	@SuppressLint("NewApi")
	private static void bindPreferenceSummaryToValue(Preference preference) {
		// Attaches the listener and runs it once with the stored string, or "" if absent, so the
		// summary and icon are set when the screen opens.
		preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
		sBindPreferenceSummaryToValueListener.onPreferenceChange(
				preference,
				PreferenceManager.getDefaultSharedPreferences(
						preference.getContext()).getString(preference.getKey(),
						""));
	}
	
	
	
}
