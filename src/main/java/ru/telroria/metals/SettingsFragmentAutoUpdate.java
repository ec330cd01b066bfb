/*
 * Builds the automatic-update settings screen. It applies the stored theme and language, loads the
 * preference layout, and wires up a time picker, a weekend explanation dialog and value-based
 * summaries. The update time is kept in default shared preferences as a millisecond timestamp
 * under "auto_update_time". onCreate reads only its hour and minute into fields, the picker opens
 * with those fields, and the picker callback writes them back and stores a fresh timestamp. The
 * static context, activity and preferences fields are set in onCreate and read later by the
 * dialogs and the static summary listener, so those depend on onCreate having run first.
 */
package ru.telroria.metals;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@SuppressLint("NewApi")
public class SettingsFragmentAutoUpdate extends PreferenceFragment {
	
	/**
	 * Static, so every instance shares it and each onCreate overwrites it; the static summary
	 * listener reads it to fetch strings.
	 */
	static Context context;
	static Activity activity;
	/**
	 * Hour (0–23) and minute that the time picker opens with; onCreate seeds them and the picker
	 * callback updates them.
	 */
	int auto_update_hour;
	int auto_update_minute;
	static SharedPreferences sp_default;
	Preference auto_update_time;
	
	static String app_theme_str;
	/**
	 * Tint for dialog icons, reset by each onCreate to match the theme.
	 */
	static int icon_color=Color.LTGRAY;
	
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// The theme is applied before super.onCreate, and icon_color follows the theme: grey for
		// the white theme, light grey for the dark one.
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
		// The value "default" stands for MetalApplication.default_lang and is resolved before the
		// Locale is built.
		if (app_lang_str.equals("default")) app_lang_str=MetalApplication.default_lang;
		Locale locale = new Locale(app_lang_str); 
		MetalApplication.SetLocale(activity, locale);

		addPreferencesFromResource(R.xml.preferences_auto_update);
		auto_update_time=findPreference("auto_update_time");
		Calendar calendar=Calendar.getInstance(); 
		// A stored value of 0 means no time was ever chosen; in that case the summary keeps its
		// layout text and the picker starts at the current time.
		long auto_update_time_sp=auto_update_time.getSharedPreferences().getLong("auto_update_time",0);
		if (auto_update_time_sp!=0) 
		{
			 SimpleDateFormat dt1=new SimpleDateFormat("HH:mm", Locale.getDefault());
			 auto_update_time.setSummary(dt1.format(auto_update_time_sp));
			 // Only the hour and minute are kept, read in the device's current time zone; the date
			 // part of the stored timestamp is ignored.
			 calendar.setTimeInMillis(auto_update_time_sp);
		     auto_update_hour=calendar.get(Calendar.HOUR_OF_DAY);
		     auto_update_minute=calendar.get(Calendar.MINUTE);
		}
		else 
		{
			 calendar.setTime(new Date(System.currentTimeMillis()));
		     auto_update_hour=calendar.get(Calendar.HOUR_OF_DAY);
		     auto_update_minute=calendar.get(Calendar.MINUTE);
		}	
		
		auto_update_time.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			 @Override
             public boolean onPreferenceClick(Preference arg0) {
                     ShowTimePickerDialog(auto_update_hour, auto_update_minute);
                     // Returning false leaves the rest of the framework's click handling in place.
                     return false;
             }
		}); 
		
		Preference use_job_scheduler=findPreference("use_job_scheduler");
		// The job scheduler option is removed from its category on API levels below LOLLIPOP (21),
		// so it is not shown there.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			 PreferenceCategory mCategory = (PreferenceCategory) this.findPreference("auto_update_settings");
             mCategory.removePreference(use_job_scheduler);
		}
		
		Preference not_update_at_weekend=findPreference("not_update_at_weekend");
		not_update_at_weekend.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			 @Override
             public boolean onPreferenceClick(Preference arg0) {
                 // The dialog appears only when the stored flag is true at the time of the click;
                 // the tomorrow_rate flag selects an alternative explanation text.
                 if (sp_default.getBoolean("not_update_at_weekend", false))   {
                	String toastText=getResources().getString(R.string.toast_how_works_not_update_at_weekend);
      				if (sp_default.getBoolean("tomorrow_rate", false)) toastText=getResources().getString(R.string.toast_how_works_not_update_at_weekend_tomorrow);
      				ShowAlertDialog(toastText);
  				}
                 return false;
             }
		}); 
		
		
	
		// Binding fills both summaries at once from the stored values and keeps them current on
		// later changes.
		bindPreferenceSummaryToValue(findPreference("autoupdate_repeats_count"));
		bindPreferenceSummaryToValue(findPreference("auto_update_period"));
	}
	

    /**
     * Shows a one-button warning with the given text; the OK handler is empty, so the button only
     * closes the dialog.
     */
    void ShowAlertDialog(final String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);  

        Drawable icon = new IconicsDrawable(context, FontAwesome.Icon.faw_exclamation_triangle).color(icon_color).paddingRes(R.dimen.font_icon_padding);
        builder.setIcon(icon);  
         	
        builder.setMessage(text).setTitle(context.getResources().getString(R.string.title_attention));  
        String positiveText = context.getResources().getString(R.string.action_OK);  
        builder.setPositiveButton(positiveText,new DialogInterface.OnClickListener() {  
            public void onClick(DialogInterface dialog, int which) {  } });   
        builder.show();         
    }
    

	private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
		@Override
		@SuppressLint("NewApi")
		public boolean onPreferenceChange(Preference preference, Object value) {
			// A ListPreference shows the display entry of its value, and a value not in the list
			// gives index -1. For autoupdate_repeats_count the summary is the description plus ":
			// " plus the entry, or the no-repeats text when nothing matches; for example, an empty
			// stored value yields "<description>: <no-repeats text>".
			if (preference instanceof ListPreference) {
				String stringValue = value.toString();
				ListPreference listPreference = (ListPreference) preference;
				int index = listPreference.findIndexOfValue(stringValue);
								
				if (preference.getKey().equals("autoupdate_repeats_count")) { 
					preference.setSummary(context.getResources().getString(R.string.pref_description_auto_update_repeats_count)+": "
									+ (index >= 0 ? listPreference.getEntries()[index] : context.getResources().getString(R.string.pref_no_auto_update_repeats))); }
				else 				
					preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
			}
			// An EditTextPreference shows the value as typed, with the same description prefix for
			// autoupdate_repeats_count.
			if (preference instanceof EditTextPreference)  {
				if (preference.getKey().equals("autoupdate_repeats_count")) { 
					preference.setSummary(context.getResources().getString(R.string.pref_description_auto_update_repeats_count)+": "+value.toString()); }
				else 				
					preference.setSummary(value.toString());
			}
			
			// Returning true lets the new value be saved.
			return true;
		}
	};


	/**
	 * Attaches the shared listener and calls it once with the stored string (empty if absent), so
	 * the summary is right before any change.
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
	 * Opens the picker at the given hour and minute; the cast requires the host activity to be a
	 * FragmentActivity, because the dialog is shown through its support fragment manager.
	 */
	public void ShowTimePickerDialog(int hour, int minute) {
		TimePickerDialog tpd = TimePickerDialog.newInstance(
				myCallBack, hour, minute, true,false);
		tpd.setCloseOnSingleTapMinute(false);
		tpd.show(((FragmentActivity)activity).getSupportFragmentManager(), "timepicker");
	}
	
	TimePickerDialog.OnTimeSetListener myCallBack = new TimePickerDialog.OnTimeSetListener() {		         
		   @Override
		  public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minuteOfHour) {
			  // Saving the choice in the fields makes the next picker open at the chosen time.
			  auto_update_hour=hourOfDay; 
			  auto_update_minute=minuteOfHour; 	 
			  Calendar calendar=Calendar.getInstance(); 
			  calendar.setTime(new Date(System.currentTimeMillis()));
			  // set() replaces only year through minute, so seconds and milliseconds stay from the
			  // current moment; for example, choosing 09:30 at 14:12:45 stores today at 09:30:45.
			  int day=calendar.get(Calendar.DAY_OF_MONTH);
			  int month=calendar.get(Calendar.MONTH);
			  int year=calendar.get(Calendar.YEAR);
			  
			  // stored as today's date with the chosen time
			  calendar.set(year, month, day, auto_update_hour, auto_update_minute);
		      SimpleDateFormat dt=new SimpleDateFormat("HH:mm", Locale.getDefault());
			  auto_update_time.setSummary(dt.format(calendar.getTimeInMillis()));
			  SharedPreferences.Editor ed=auto_update_time.getEditor();
			  ed.putLong("auto_update_time", calendar.getTimeInMillis());
			  // commit writes synchronously, so the stored value is in place when onTimeSet
			  // returns.
			  ed.commit();
		  }
		};
}
