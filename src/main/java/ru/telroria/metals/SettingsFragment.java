/*
 * Builds the main settings screen from an XML preference resource and attaches click handlers to
 * its entries. Feedback opens an email chooser and rating opens the store page. The tomorrow-rate
 * switch can show a warning dialog, and three entries swap in sub-screen fragments. onCreate
 * applies the saved theme before the superclass call and the saved language before loading
 * preferences, so the inflated titles follow both. The default preferences, theme name and icon
 * color are static and shared by every instance.
 */
package ru.telroria.metals;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.Locale;

@SuppressLint("NewApi")
public class SettingsFragment extends PreferenceFragment {

	Preference feedback;
	Preference rate_app;
	Context context;
	static SharedPreferences sp_default;
	static String app_theme_str;
	Activity activity;
	/**
	 * Tint for the warning dialog icon: gray on the white theme, light gray otherwise, set again
	 * on every onCreate.
	 */
	static int icon_color = Color.LTGRAY;
	
    @SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	// These fields are overwritten on each onCreate, and the click listeners below read
    	// them.
    	activity = getActivity();
		context = activity.getBaseContext();
		sp_default =  PreferenceManager.getDefaultSharedPreferences(context);
		app_theme_str = sp_default.getString("app_theme", "black");
    	// The theme has to be set before super.onCreate so that views created afterward use it;
    	// any value other than white keeps the default theme.
    	if (app_theme_str.equals("white"))
    	{
    		activity.setTheme(R.style.AppThemeLight); //устанавливаем светлую тему
    		icon_color = Color.GRAY;
    	}
    	else icon_color = Color.LTGRAY;
		super.onCreate(savedInstanceState);
        
        String default_lang = sp_default.getString("app_language", "default");
		// A language still set to default falls back to the application's default. SetLocale runs
		// before addPreferencesFromResource so that titles and summaries load in that language.
		if(default_lang.equals("default")) default_lang = MetalApplication.default_lang; // получаем системную локаль и устанавливаем ее
        Locale dfl = new Locale(default_lang);
        MetalApplication.SetLocale(activity, dfl);
      
        addPreferencesFromResource(R.xml.preferences); // Добавляем XML файл с настройками
        
        feedback = findPreference("feedback");
        feedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                try {
                Intent send = new Intent(Intent.ACTION_SEND);
                // The subject is the app name and the body is empty; the chooser lets the user
                // pick a mail app each time.
                send.setType("plain/text");
                send.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@metals.example" });
                send.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                send.putExtra(Intent.EXTRA_TEXT, ""); //почтовый текст
                startActivity(Intent.createChooser(send, getResources().getString(R.string.text_choise_app_to_send_email))); // Выбор из списка почтовых клиентов или по умолчанию
                } catch (Exception e) {}
				return true;
            }
        });

        rate_app = findPreference("rate_app");         
        rate_app.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference) {
	        // The store page opens through ACTION_VIEW; if no app can handle it, startActivity
	        // throws and the catch leaves the screen as it was.
	        try {
	            Intent internet_intent = new Intent();  //открываем страницу приложения в магазине
	            internet_intent.setAction(Intent.ACTION_VIEW);
	            internet_intent.setData(Uri.parse("market://details?id=ru.telroria.metals")); //устанавливаем ссылку
	            SettingsFragment.this.startActivity(internet_intent); //запускаем activity
	        } catch (Exception e) {}
			return true;
            }
        });
        
        Preference tomorrow_rate = findPreference("tomorrow_rate");         
        tomorrow_rate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference) {
			// The defaults are tomorrow_rate off and daily_dynamic on. The warning appears only
			// when tomorrow rates are on and daily dynamics are off.
			Boolean tomorrow_flag = sp_default.getBoolean("tomorrow_rate", false);
			Boolean daily_dynamic = sp_default.getBoolean("daily_dynamic", true);
			if (tomorrow_flag && !daily_dynamic){
					AlertDialog.Builder b = new AlertDialog.Builder(activity);
			        b.setIcon(new IconicsDrawable(context, FontAwesome.Icon.faw_exclamation_triangle).color(icon_color).actionBar()); 
			        b.setMessage(context.getResources().getString(R.string.toast_set_tomorrow_rate));
			        b.setTitle(context.getResources().getString(R.string.title_attention));
			        b.setPositiveButton(context.getResources().getString( R.string.action_OK), new DialogInterface.OnClickListener() {			        	
					        public void onClick(DialogInterface dialog, int which) {}		           
			        });			        
			        b.show();
				}
				// Returning false tells the framework the click was not consumed, so the
				// preference's own click handling still runs.
				return false;
            }
        });
        
        Preference interface_widgets = findPreference("interface_widgets");         
        interface_widgets.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference) {			
				// Replaces the fragment inside R.id.conteiner with the sub-screen, tagged by its
				// key, then sets the activity title to match; price_dynamic and auto_update follow
				// the same pattern.
				getFragmentManager().beginTransaction().replace(R.id.conteiner, new SettingsFragmentInterfaceWidgets(), "interface_widgets").commit();			
				activity.setTitle(getResources().getString(R.string.pref_interface_widgets));
				return false;
            }
        });
        
        Preference price_dynamic = findPreference("price_dynamic");         
        price_dynamic.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference) {			
				getFragmentManager().beginTransaction().replace(R.id.conteiner, new SettingsFragmentRateDynamic(), "price_dynamic").commit();			
				activity.setTitle(getResources().getString(R.string.pref_price_dynamic));
				return false;
            }
        });
        
        Preference auto_update = findPreference("auto_update");         
        auto_update.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference) {			
				getFragmentManager().beginTransaction().replace(R.id.conteiner, new SettingsFragmentAutoUpdate(), "auto_update").commit();			
				activity.setTitle(getResources().getString(R.string.pref_auto_update));
				return false;
            }
        });
	}        
}
