/*
 * Builds the price-dynamics settings screen. It applies the stored theme, icon tint and language,
 * then loads the layout and wires two click handlers and one summary. Clicking the delete item
 * opens a yes/no confirmation; if accepted, it deletes all stored rate dynamics and refreshes the
 * main list and the diagram widgets. Clicking the daily dynamics item may show a warning about the
 * tomorrow rate. The dialogs and the summary listener use the static context and activity set in
 * onCreate.
 */
package ru.telroria.metals;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.Locale;

@SuppressLint("NewApi")
public class SettingsFragmentRateDynamic extends PreferenceFragment {

	/**
	 * Static, so every instance shares it and each onCreate overwrites it.
	 */
	static Context context;
	static Activity activity;
	static SharedPreferences sp_default;
	
	static String app_theme_str;
	/**
	 * Dialog icon tint: each onCreate sets it to grey for the white theme and light grey
	 * otherwise.
	 */
	static int icon_color=Color.LTGRAY;
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		activity = getActivity();
		context = activity.getBaseContext();
		sp_default = PreferenceManager.getDefaultSharedPreferences(context);
		app_theme_str=sp_default.getString("app_theme","black");
		if (app_theme_str.equals("white")) {
			activity.setTheme(R.style.AppThemeLight);
			icon_color=Color.GRAY;
		}
		else icon_color=Color.LTGRAY;
		super.onCreate(savedInstanceState);
		
		String app_lang_str=sp_default.getString("app_language", "default");
		if (app_lang_str.equals("default")) app_lang_str=MetalApplication.default_lang;
		Locale locale = new Locale(app_lang_str); 
		MetalApplication.SetLocale(activity, locale);

		addPreferencesFromResource(R.xml.preferences_price_dynamic);
		Preference delete_price_dynamic=findPreference("delete_price_dynamic");
		delete_price_dynamic.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			 @Override
             public boolean onPreferenceClick(Preference arg0) {
                 // Code 1 selects the delete confirmation in ShowAlertDialog.
                 ShowAlertDialog(1);
                 return false;
             }
		}); 
		
		Preference daily_dynamic=findPreference("daily_dynamic");
		daily_dynamic.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			 @Override
             public boolean onPreferenceClick(Preference arg0) {
                 // Warns only when tomorrow_rate is on and daily_dynamic is stored as false at the
                 // time of the click.
                 if ((sp_default.getBoolean("tomorrow_rate", false)) && (!sp_default.getBoolean("daily_dynamic", true)))  {
           		 
              	 AlertDialog.Builder builder = new AlertDialog.Builder(activity);  

                 Drawable icon = new IconicsDrawable(context, FontAwesome.Icon.faw_exclamation_triangle).color(icon_color).paddingRes(R.dimen.font_icon_padding);
                 builder.setIcon(icon);  
            	
                 builder.setMessage(context.getResources().getString(R.string.toast_set_tomorrow_rate)).setTitle(context.getResources().getString(R.string.title_attention));  
                 String positiveText = context.getResources().getString(R.string.action_OK);  
                 builder.setPositiveButton(positiveText,new DialogInterface.OnClickListener() {  
                     public void onClick(DialogInterface dialog, int which) { } });   
                 builder.show();
                 }  
                 // Returning false keeps the framework's normal click handling.
                 return false;
             }
		}); 
	
		bindPreferenceSummaryToValue(findPreference("diagram_default_period"));
	}
	

	/**
	 * Casts every preference to ListPreference, so only list preferences may be bound; a value not
	 * among the list values clears the summary.
	 */
	private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			String stringValue = value.toString();
			ListPreference listPreference = (ListPreference) preference;
			int index = listPreference.findIndexOfValue(stringValue);
			preference.setSummary(index >= 0 ? listPreference.getEntries()[index]: null);

			
			return true;
		}
	};

	/**
	 * Attaches the listener and calls it once with the stored string, or "" when absent, so
	 * diagram_default_period shows its entry at once.
	 */
	private static void bindPreferenceSummaryToValue(Preference preference) {
		preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
		sBindPreferenceSummaryToValueListener.onPreferenceChange(
				preference,
				PreferenceManager.getDefaultSharedPreferences(
						preference.getContext()).getString(preference.getKey(),
						""));
	}
	

	/**
	 * Only code 1 builds and shows a dialog; any other code returns without showing anything.
	 */
	@SuppressLint("InflateParams")
	public void ShowAlertDialog(final int button) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);  

		if (button==1) {
	        Drawable icon = new IconicsDrawable(activity, FontAwesome.Icon.faw_exclamation_triangle).color(icon_color).actionBar();
	        builder.setIcon(icon);  
	     	
	        builder.setMessage(context.getResources().getString(R.string.question_delete_dynamic_values)).setTitle(context.getResources().getString(R.string.title_attention));  
	        String positiveText = context.getResources().getString(R.string.action_yes);  
	        builder.setPositiveButton(positiveText,new DialogInterface.OnClickListener() {  
	            public void onClick(DialogInterface dialog, int which) {  
	        		// Deletion runs before the refreshes, so the main list (reached through
	        		// MainActivity.main_context) and the diagram widgets are redrawn from the
	        		// emptied data.
	        		RatesDiagramAdapter.DeleteAllRateDynamics(activity,getView());
	    			MainActivity.RefreshActivityListView(MainActivity.main_context);
	    			MetalWidget4x2Diagram.RefreshWidgets(activity);
	            }  
	        });  
	        String negativeText = context.getResources().getString(R.string.action_no);  
	        // The No handler is empty, so choosing it only closes the dialog and nothing is
	        // deleted.
	        builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {  
	        public void onClick(DialogInterface dialog, int which) {  
	            }  
	        });  
	        builder.show();  
		}
    }
	
	 
}
