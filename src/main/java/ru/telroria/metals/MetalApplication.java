/*
 * Resolves the app language at startup and on each configuration change, then applies it to the
 * resources while keeping the current font scale. The language comes from the app_language
 * preference, or from the capitalised system language when that preference is default. lang and
 * default_lang are static so that other classes can read them. Static helpers also report whether
 * the metal reference table is empty, show a Snackbar for an update result code, and schedule or
 * cancel the one-shot JobScheduler jobs that run MetalJobService.
 */
package ru.telroria.metals;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.RequiresApi;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;

import java.util.Locale;

//Переключение локализации
public class MetalApplication extends Application {
    /**
     * Holds the preference value, or the system language code in capitals, such as "RU", when the
     * preference is "default".
     */
    public static String lang;
    
    /**
     * System language code in capitals, such as RU, refreshed in onCreate and
     * onConfigurationChanged.
     */
    public static String default_lang;
    private static Locale locale;
    /**
     * Font scale read from the current configuration on each SetLocale call and copied into the
     * new configuration.
     */
    public static float default_font_scale;
    private SharedPreferences preferences;
    
    //Общие переменные
    public static long auto_update_repeat_period = 600000L;//10 мин
    /**
     * The value is in milliseconds: 24 * 60 * 60 * 1000 = 86400000.
     */
    public static long default_auto_update_period = 86400000L;//1 сутки
    
    @Override
    public void onCreate() {
	   preferences = PreferenceManager.getDefaultSharedPreferences(this);
	   lang = preferences.getString("app_language", "default");
	   
	   //Если язык не выбран в настройках, то взять его из системных настроек
	   default_lang = getResources().getConfiguration().locale.getLanguage().toUpperCase(Locale.ROOT);
	   if(lang.equals("default")){
		   lang = default_lang;
	   }
	   // The locale is built from the capitalised code, for example new Locale("RU"), which Locale
	   // stores as lower-case ru.
	   locale = new Locale(lang);
	   SetLocale(this, locale);
    }
    
    @Override
    public void onConfigurationChanged(Configuration config) {
	   super.onConfigurationChanged(config);
	   // Both values are read again here so that a system language change or a changed preference
	   // takes effect, and the chosen locale is applied again after each new configuration.
	   default_lang = getResources().getConfiguration().locale.getLanguage().toUpperCase(Locale.ROOT);
	   lang = preferences.getString("app_language", "default");
	   if(lang.equals("default")){
		   lang = default_lang;
	   }
	   locale = new Locale(lang);
	   SetLocale(this, locale);
    }
    
    //Методы
    public static void SetLocale(Context context, Locale locale) {
	   //Масштаб шрифта сохраняется из текущей конфигурации
	   default_font_scale = context.getResources().getConfiguration().fontScale;
	   Locale.setDefault(locale);
	   // A fresh Configuration carries only the locale and the copied font scale into
	   // updateConfiguration.
	   Configuration config = new Configuration();
	   config.locale = locale;
	   config.fontScale =  default_font_scale;
	   // The cast needs a ContextWrapper, such as an Application or an Activity; any other Context
	   // throws ClassCastException.
	   ContextWrapper wrapper = (ContextWrapper) context;
	   wrapper.getBaseContext().getResources().updateConfiguration(config, null);
    }    
    
    //Метод проверяет, запущено приложение первый раз или нет (справочник металлов пуст)
    public static boolean isFirstStart(Context context){
	   boolean result = false; 
	   DatabaseAdapter dbHelper = new DatabaseAdapter(context);
	   dbHelper.openRead();
	   dbHelper.BeginTransaction();
	   
	   Cursor cursor =  dbHelper.query("ref_metals", null, null, null, null, null, null);
	   // No row in ref_metals makes the result true; one or more rows keep it false.
	   if (!cursor.moveToFirst()) {
		  result = true;
	   }
	   
	   cursor.close();
	   
	   dbHelper.SetTransactionSuccessful();
	   dbHelper.EndTransaction();
	   dbHelper.close();
	   
	   return result;
    }
    
    public static void UpdateResultProcessing(int ID, int Result, Context context, View view){
	   Snackbar snackbar;
	   
	   snackbar = Snackbar.make(view, "", Snackbar.LENGTH_LONG);

	   // Codes 0 and 6 show the cancel message in yellow, 1 and 2 show the no-reply and XML errors
	   // in red, and 3 shows success in green; any other code returns without showing anything.
	   switch (Result){
	   case 0://Request cancel
		  snackbar.setText(context.getResources().getString(R.string.toast_request_cancel));
		  // The empty listener still adds the action label, and the Snackbar dismisses itself when
		  // that action is tapped.
		  snackbar.setAction(context.getResources().getString(R.string.snack_cancel), new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
				// Action is optional
			 }
		  });
		  snackbar.setActionTextColor(Color.YELLOW);
		  break;
	   case 1://No reply from server
		  snackbar.setText(context.getResources().getString(R.string.toast_no_reply_from_server));
		  snackbar.setAction(context.getResources().getString(R.string.snack_error), new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
				// Action is optional
			 }
		  });
		  snackbar.setActionTextColor(Color.RED);
		  break;
	   case 2://XML Error
		  snackbar.setText(context.getResources().getString(R.string.toast_error_xml_poolparser));
		  snackbar.setAction(context.getResources().getString(R.string.snack_error), new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
				// Action is optional
			 }
		  });
		  snackbar.setActionTextColor(Color.RED);
		  break;
	   case 3://Metal reference initialized
		  snackbar.setText(context.getResources().getString(R.string.toast_reference_metals_initialized));
		  snackbar.setAction(context.getResources().getString(R.string.snack_success), new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
				// Action is optional
			 }
		  });
		  snackbar.setActionTextColor(Color.GREEN);
		  break;
	   case 6:
		  snackbar.setText(context.getResources().getString(R.string.toast_request_cancel));
		  snackbar.setAction(context.getResources().getString(R.string.snack_cancel), new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
				// Action is optional
			 }
		  });
		  snackbar.setActionTextColor(Color.YELLOW);
		  break;
	   default:
		  return;
	   }
	   snackbar.show();
    }
    
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static void ScheduleJob(long period, Context context) {
	   ComponentName serviceName = new ComponentName(context, MetalJobService.class);
	   // Job id 0 is shared with CancelJob, and scheduling again with the same id replaces the
	   // pending job.
	   JobInfo.Builder builder = new JobInfo.Builder(0, serviceName);
	   // An equal minimum latency and deadline make the job run once, about period milliseconds
	   // from now.
	   builder.setMinimumLatency(period);
	   builder.setOverrideDeadline(period);
	   int scheduleResult = ((JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(builder.build());
	   Log.d("MY_TAG", "Job is sheduled, result: " + scheduleResult);
    }
    
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static void ScheduleRepeatJob(Context context) {
	   ComponentName serviceName = new ComponentName(context, MetalJobService.class);
	   // Id 1 keeps the repeat job separate from job 0, so each can be cancelled alone; its delay
	   // is auto_update_repeat_period, 600000 ms or 10 minutes.
	   JobInfo.Builder builder = new JobInfo.Builder(1, serviceName);
	   builder.setMinimumLatency(MetalApplication.auto_update_repeat_period);
	   builder.setOverrideDeadline(MetalApplication.auto_update_repeat_period);
	   int scheduleResult = ((JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(builder.build());
	   Log.d("MY_TAG", "Repeat job is sheduled, result: " + scheduleResult);
    }
    
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static void CancelJob(Context context) {
	   ((JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(0);
	   Log.d("MY_TAG", "Job is cancelled");	   
    }
    
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static void CancelRepeatJob(Context context) {
	   ((JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(1);
	   Log.d("MY_TAG", "Repeat job is cancelled");	   
    }
}
