/*
 * Receives broadcasts that start a manual or scheduled refresh of metal prices, downloads the XML
 * price list in a background task and writes each record into the local database. onReceive
 * decides whether a run may start, using the weekend, roaming and mobile-speed settings for
 * scheduled runs. UpdateMetals starts a new UpdateMetalsTask only when none is running, and the
 * task's integer result code goes to UpdateResultProcessing on the main thread. That method
 * reports the outcome by toast or notification, retries earlier dates when the reply was empty,
 * reschedules alarms and redraws the widgets. Static fields carry the context, preferences, retry
 * counter and manual/automatic flag between the receiver, the task and these helpers.
 */
package ru.telroria.metals;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.io.StringReader;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class AutoUpdateReciver extends BroadcastReceiver {
	/**
	 * Context of the most recent broadcast. The task, the no-argument SetAlarm and the
	 * repeat-alarm helpers all read it, so onReceive must set it before any of them run.
	 */
	static Context cont;
	/**
	 * Default preferences, loaded in onReceive. Both SetAlarm overloads read it, so it is null
	 * until a broadcast has arrived.
	 */
	static SharedPreferences sp_default;
	/**
	 * Retry counter for code 6 in UpdateResultProcessing. A value of 1 means no retry is in
	 * progress; it rises above 1 only while earlier dates are being tried.
	 */
	static int number_attempts=1;
	/**
	 * True for a scheduled run and false for a manual one. It chooses between toast and
	 * notification reporting and decides whether the alarm is set again.
	 */
	static boolean auto_update=false;
	/**
	 * The last started task; UpdateMetals starts a new one only when this is null or finished.
	 */
	static UpdateMetalsTask update_metals_task;
	
	/**
	 * Downloads and parses in the background. params holds the URL for the requested date, a
	 * second value whose non-null presence turns on daily-dynamic computation, then the requested
	 * date and the previous date, both in the DateAdapter string format. Returns one of the result
	 * codes handled by UpdateResultProcessing.
	 */
	class UpdateMetalsTask extends AsyncTask<String, String, Integer>{
		/**
		 * Built with the context that is current when the task object is created.
		 */
		DatabaseAdapter dbHelper = new DatabaseAdapter(cont);
		/**
		 * Number of parser events in the reply before END_DOCUMENT; a count of 4 or less is
		 * treated as an empty reply.
		 */
		int xmlLength=0;

		protected void onPreExecute() {
			super.onPreExecute();
			// Marks both widget kinds with update=true and redraws them; UpdateResultProcessing
			// sets the flags back to false when the task ends.
			MetalWidget.update=true;
			MetalWidget1x1.update=true;
			MetalWidget.RefreshWidgets(cont);
			MetalWidget1x1.RefreshWidgets(cont);
		}

		@Override
		protected Integer doInBackground(String... params) {
			// Stays 0 until set. 1 means no reply, 7 parser setup failed, 6 empty reply, 2 failure
			// while reading records, 4 data for the requested date, 5 data for another date, 8
			// tomorrow's data not yet out.
			int rez=0;
			XmlPullParser parser=null;
			Boolean is_daily_dynamic=false;
			Boolean is_need_check_prev_data=false;
			String date_greb;
			String date_greb_previos_day;
			String date_req;
			
			// Only whether the second parameter is null matters here.
			if (params[1]!=null){
			   is_daily_dynamic=true;
			}
			
			date_greb=params[2];
			date_greb_previos_day=params[3];
			
			// With tomorrow_rate on, the reply is expected to carry tomorrow's date, otherwise
			// today's. date_req only decides between codes 4, 5 and 8 at the end.
			Boolean tomorrow_rate=sp_default.getBoolean("tomorrow_rate", false);
			if (tomorrow_rate){
				date_req=DateAdapter.GetTomorrowDateInFormat();
			}
			else date_req=DateAdapter.GetCurrentDateInFormat();
			
			String xml = UpdateMetalTaskAdapter.GetDatafromURL(params[0]);
			
				if (xml!=null){
					try {
						XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
						factory.setNamespaceAware(true);
						 parser = factory.newPullParser();
						 parser.setInput(new StringReader(xml));
						 // The first pass only counts events. The same text is then set as input
						 // again, so the real parse starts from the beginning.
						 int count=0;
						 int events2 = parser.getEventType();
						 while (events2 != XmlPullParser.END_DOCUMENT) {
							 count=count+1;
							 events2 = parser.next();
						 }
						 xmlLength=count;
						 parser.setInput(new StringReader ( xml ));
						 
					} catch (Exception e) {
						// A null parser skips both the record loop and the look-back, leaving code
						// 7.
						parser=null;
						rez=7;
					}
				}
				else rez=1;
			
			
			if (parser!=null){
				// A reply with a single Record already yields at least five events: document
				// start, root start, Record start, Record end and root end. Four or fewer
				// therefore means there are no records for that date.
				if (xmlLength <= 4) {
					if (!tomorrow_rate){
						// For today's rate, RecordPricesToCurrentDate is called first. Code 6 then
						// makes UpdateResultProcessing retry earlier dates.
						UpdateMetalTaskAdapter.RecordPricesToCurrentDate(dbHelper);
					}
					return 6;
				}
				
				// All inserts and updates below run in one transaction, which is ended and closed
				// in finally. SetTransactionSuccessful is reached only if the whole loop finishes.
				dbHelper.openWtite();
				dbHelper.BeginTransaction();

				String code = "";
				String date_get = "";
				// Day used for the daily-dynamic check when a Record carries no usable Date
				// attribute.
				String date_to_rec = date_greb_previos_day;
				// Prices hold the last text seen and are reset to "0" after each Record, so a
				// Record without Buy or Sell stores "0".
				String buy="0";
				String sell="0";
				String currentTag="";
				String daily_dynamic_buy="";
				String daily_dynamic_sell="";
				String daily_dynamic_date="";
				 int events;
				try {
					events = parser.getEventType();
					while (events != XmlPullParser.END_DOCUMENT) {
						switch (events) {
						case XmlPullParser.START_TAG: {
							currentTag = parser.getName();
							// Code and Date are read from the attributes of each Record. The Date
							// has slashes turned into dots to match the DateAdapter format, and
							// date_to_rec becomes the day before it, or the previous requested day
							// when it cannot be parsed.
							if (parser.getName().equals("Record")) {
								for (int i = 0; i < parser.getAttributeCount(); i++) {
									if (parser.getAttributeName(i).equals("Code")) {
										code = parser.getAttributeValue(i);
									}
									if (parser.getAttributeName(i).equals("Date")) {
										date_get=parser.getAttributeValue(i).replace("/", ".");
										try {
											date_to_rec=DateAdapter.GetDateInFormat(DateAdapter.GetDate(DateAdapter.ParsDateFromFormat(date_get), -1));
										}
										catch (Exception e) {
											date_to_rec=date_greb_previos_day;
										}
									}
								}
							}
						}
							break;
						case XmlPullParser.TEXT: {
							// Buy and Sell text sits at depth 3 (root, Record, price element).
							// Checking the depth skips whitespace text between elements, since
							// currentTag still holds the last start-tag name after that element
							// has ended.
							if (parser.getDepth() == 3){
								if (currentTag.equals("Buy")) {
									buy = parser.getText();
									// Pads the price to two digits after the comma: "123" becomes
									// "123,00", "123,4" becomes "123,40", and "123,45" stays as it
									// is.
									int first_index=buy.indexOf(",");
									if (first_index==-1) buy=buy+",00";
									else{
										first_index++;
										String check_rate=buy.substring(first_index, buy.length());
										if (check_rate.length()==1) buy=buy+"0"; 
									}	
								}
								if (currentTag.equals("Sell")) {
									sell = parser.getText();
									int first_index=sell.indexOf(",");
									if (first_index==-1) sell=sell+",00";
									else{
										first_index++;
										String check_rate=sell.substring(first_index, sell.length());
										if (check_rate.length()==1) sell=sell+"0"; 
									}	
								}
							}
						}
							break;
						case XmlPullParser.END_TAG: {
							// At each Record end, one date_metals row keyed by code is written:
							// updated when a row for the code exists, inserted otherwise.
							if (parser.getName().equals("Record")) {
								ContentValues cv = new ContentValues();

								cv.put("code", code);	
								
								// With tomorrow_rate on, a record whose real date differs from the
								// requested date is stored under the previous requested day.
								// real_date always keeps the date from the reply.
								if (!tomorrow_rate)
									cv.put("date", date_greb);
								else{
									if (!date_get.equals(date_greb)){
										cv.put("date", date_greb_previos_day);
									}
									else cv.put("date", date_greb);
								}
								cv.put("real_date", date_get);
								cv.put("buy", buy);
								cv.put("sell", sell);
								

								// The existing row holds the old prices the daily dynamic is
								// computed from, so it must be read before update overwrites it.
								Cursor c= dbHelper.query("date_metals", null,"code=?", new String[]{code}, null, null, null);
								if (c.moveToFirst()){
									double tempBuy;
									double tempSell;
									

									try{
										if (is_daily_dynamic){
											int date_clm=c.getColumnIndex("date");
											int sell_clm=c.getColumnIndex("sell");
											int buy_clm=c.getColumnIndex("buy");

											String date_to_check=c.getString(date_clm);
											String old_sell=c.getString(sell_clm);
											String old_buy=c.getString(buy_clm);
												
											String daily_dynamic_date_check=c.getString(c.getColumnIndex("daily_dynamic_date"));
											
											// Dynamics are recomputed only when the stored
											// daily_dynamic_date differs from the day before this
											// Record. Otherwise cv carries no dynamic columns and
											// update leaves the stored ones untouched.
											if (!daily_dynamic_date_check.equals(date_to_rec)){
											
												// Only a stored row dated the previous requested day
												// serves as a base. Any other date asks the
												// look-back after the loop to fetch that day's
												// prices.
												if (date_to_check.equals(date_greb_previos_day)){
													tempBuy=UpdateMetalTaskAdapter.CalcDailyDynamic(old_buy, buy);
													
													// Rounded half-even to two places and written with a
													// comma: a change of 1.5 gives "+1,50", -0.7 gives
													// "-0,70", and zero gives "0,00" with no sign.
													if (tempBuy>0) daily_dynamic_buy="+"+String.valueOf(new BigDecimal(tempBuy).setScale(2, BigDecimal.ROUND_HALF_EVEN)).replace(".",",");
													else daily_dynamic_buy=String.valueOf(new BigDecimal(tempBuy).setScale(2, BigDecimal.ROUND_HALF_EVEN)).replace(".",",");
													cv.put("daily_dynamic_buy", daily_dynamic_buy);
													
													tempSell=UpdateMetalTaskAdapter.CalcDailyDynamic(old_sell, sell);
													
													if (tempSell>0) daily_dynamic_sell="+"+String.valueOf(new BigDecimal(tempSell).setScale(2, BigDecimal.ROUND_HALF_EVEN)).replace(".",",");
													else daily_dynamic_sell=String.valueOf(new BigDecimal(tempSell).setScale(2, BigDecimal.ROUND_HALF_EVEN)).replace(".",",");
													cv.put("daily_dynamic_sell", daily_dynamic_sell);
													
													daily_dynamic_date=date_greb_previos_day;
												
													cv.put("daily_dynamic_date", daily_dynamic_date);
												}
												else{
													is_need_check_prev_data=true;
												}
											}
										} else {
											// Daily dynamic off: zeros and the 01.01.1900 marker
											// date are stored. The next run with the setting on
											// then finds a mismatch at the date check above and
											// recomputes.
											cv.put("daily_dynamic_buy", "0,00");
											cv.put("daily_dynamic_sell", "0,00");
											cv.put("daily_dynamic_date", "01.01.1900");
											is_need_check_prev_data=false;
										}
									}
									catch(Exception e){
										// Any failure while reading the old row, such as a null
										// date column, stores zero dynamics and asks for the
										// look-back.
										cv.put("daily_dynamic_buy", "0,00");
										cv.put("daily_dynamic_sell", "0,00");
										cv.put("daily_dynamic_date", "01.01.1900");
										is_need_check_prev_data=true;
										
									}
									dbHelper.update("date_metals", cv, "code=?",new String[]{code});
								}
								else {
									dbHelper.insert("date_metals", null, cv);
								}
								c.close();
								
								// With metal_price_dynamic on, a history row is added to
								// dynamic_metals only when no row exists at or before date_line,
								// or when the latest such row has a different buy or sell.
								if (sp_default.getBoolean("metal_price_dynamic", false)){
									long date_line;
									if (!tomorrow_rate){
										date_line=System.currentTimeMillis();
									} else{
										// Tomorrow's prices that carry the requested date are
										// stamped one day after now; everything else uses the
										// current time.
										if (date_get.equals(date_greb)) date_line=DateAdapter.GetDate(System.currentTimeMillis(), 1);
										else date_line=System.currentTimeMillis();
									}
									Cursor c_m;
									
									c_m=dbHelper.RawQuery("select DC.code as code,DC.sell as sell, DC.buy as buy from dynamic_metals as DC where DC.code = ? and DC.date <= ? order by DC.date desc limit 1", new String []{code, String.valueOf(date_line)});
									if (c_m.moveToFirst()){
										try{
											int sell_clm=c_m.getColumnIndex("sell");
											int buy_clm=c_m.getColumnIndex("buy");
											String old_sell=c_m.getString(sell_clm);
											String old_buy=c_m.getString(buy_clm);
											if (!old_sell.equals(sell) || !old_buy.equals(buy)){
												UpdateMetalTaskAdapter.RecordRateDynamic(code, buy, sell,date_line, dbHelper);
											}
										}
										catch (Exception e) {
											e.printStackTrace();
										}
									} else {
										try{
											UpdateMetalTaskAdapter.RecordRateDynamic(code, buy, sell,date_line, dbHelper);
										}
										catch (Exception e) {
											e.printStackTrace();
										}
									}
									
									c_m.close();
								}
								
								// Reset so that values from one Record never carry into the next.
								currentTag="";
								code = "";
								sell="0";
								buy="0";
							}
						}
							break;
						}

						events = parser.next();
					}
					dbHelper.SetTransactionSuccessful();
					// The code is chosen from the Date of the last Record parsed: a match with
					// date_req gives 4, otherwise 8 with tomorrow_rate and 5 without.
					if (!date_get.equals(date_req)){
						if (tomorrow_rate){
							rez=8;
						}
						else rez=5;
					}
					else rez=4;
				} catch (Exception e) {
					// Any exception in the loop gives code 2, and the transaction then ends
					// without being marked successful.
					rez=2;
				} finally {
					dbHelper.EndTransaction();
					dbHelper.close();
				}
				// The look-back starts from the day before the last Record's date.
				date_greb_previos_day=date_to_rec;
			}
			
			
			// Look back up to five days for the previous prices used by the daily dynamic
			if (parser!=null && is_need_check_prev_data && params[1]!=null){
			
				// Tries date_forprev and then each earlier day, five requests at most. It stops at
				// the first reply with records, at a date that cannot be parsed, or at any
				// exception while reading a reply.
				int j=1;
				String date_forprev=date_greb_previos_day;
				while (j<=5){
					xml = UpdateMetalTaskAdapter.GetDatafromURL("https://www.cbr.ru/scripts/xml_metall.asp?date_req1=" + 
							date_forprev + "&date_req2=" + date_forprev);
					xmlLength=0;
					try {
						parser.setInput(new StringReader(xml));
						int count=0;
						int events2 = parser.getEventType();
						while (events2 != XmlPullParser.END_DOCUMENT) {
							count=count+1;
							events2 = parser.next();
						}
						xmlLength=count;
						parser.setInput(new StringReader ( xml ));
						
					} catch (Exception e) {
						break;
					}
					if (xmlLength > 4) {
					    // The parser, reset to the start of this reply, goes to
					    // RecordPriceDailyDynamic together with the day it was fetched for.
					    UpdateMetalTaskAdapter.RecordPriceDailyDynamic(dbHelper, parser, date_forprev);
					    break;
					}
					try {
						date_forprev=DateAdapter.GetDateInFormat(DateAdapter.GetDate(DateAdapter.ParsDateFromFormat(date_forprev), -1));
					} catch (Exception e) {
						break;
					}
					j=j+1;
				}

			}	
			
			// The look-back never changes the returned code.
			return rez;
		}
		

		/**
		 * Runs on the main thread, so the toasts, notifications and widget refreshes in
		 * UpdateResultProcessing are issued from there.
		 */
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			UpdateResultProcessing(result);
		}
	}
			
	
	@Override
	public void onReceive(Context cont, Intent intent) {
				// The static fields are refreshed on every broadcast, before any task or helper
				// reads them.
				sp_default = PreferenceManager.getDefaultSharedPreferences(cont);
		AutoUpdateReciver.cont=cont; 
		String date;
		String date_back;
		if (intent.getAction().equalsIgnoreCase("ru.telroria.metals.update")){
			// A manual request is dropped while a task runs, and that task stays automatic if it was.
			if (update_metals_task == null || update_metals_task.getStatus().equals(AsyncTask.Status.FINISHED)) auto_update=false;
			// With tomorrow_rate on, tomorrow is requested with today as the previous day;
			// otherwise today is requested with yesterday.
			if (sp_default.getBoolean("tomorrow_rate", false)) {
				date=DateAdapter.GetTomorrowDateInFormat();	
				date_back=DateAdapter.GetCurrentDateInFormat();
			} else {
				date=DateAdapter.GetCurrentDateInFormat();
				date_back=DateAdapter.GetYesterdayDateInFormat();
			}
			UpdateMetals(date, date_back);		
		}
		
		// Scheduled run: auto_update is rebuilt from the settings, and a run that is not allowed
		// only sets the next alarm.
		if (intent.getAction().equalsIgnoreCase("auto_update_metals_prices")){	
			
			// The days skipped depend on tomorrow_rate: Sunday and Monday without it, Saturday and
			// Sunday with it.
			if (sp_default.getBoolean("not_update_at_weekend", false)) {
				int weekend_1=Calendar.SUNDAY;
				int weekend_2=Calendar.MONDAY;

				if (sp_default.getBoolean("tomorrow_rate", false)) {
					weekend_1=Calendar.SATURDAY;
					weekend_2=Calendar.SUNDAY;
				}
				Calendar c=Calendar.getInstance();
				int day_week=c.get(Calendar.DAY_OF_WEEK);
				if ((day_week!=weekend_1) && (day_week!=weekend_2)) auto_update=true;
				else auto_update=false;
				
			} else auto_update=true;
			if (auto_update){
				// A non-mobile connection always passes. On mobile, the roaming and fast-subtype
				// settings can block the run. With no active network the run still starts.
				ConnectivityManager mMgr=(ConnectivityManager)cont.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo ni = mMgr.getActiveNetworkInfo();
				if (ni!=null) {
					if (ni.getType() != ConnectivityManager.TYPE_MOBILE) 
					{
						auto_update=true;
					}
					else {
						if (sp_default.getBoolean("not_update_in_roaming", false)) {
							if (!ni.isRoaming()) auto_update=true;
							else auto_update=false;
						} else auto_update=true;
						if (auto_update){
							if (sp_default.getBoolean("only_fast_mobile", false)) {
								auto_update = isConnectionFast(ni.getSubtype());
							}
						}
					}
				} else auto_update=true;
			}
			if (auto_update){
				if (sp_default.getBoolean("tomorrow_rate", false)) {
					date=DateAdapter.GetTomorrowDateInFormat();
					date_back=DateAdapter.GetCurrentDateInFormat();
				} else {
					date=DateAdapter.GetCurrentDateInFormat();
					date_back=DateAdapter.GetYesterdayDateInFormat();
				}
				UpdateMetals(date, date_back);	
			} else {
				// Run not allowed: only the next alarm is set.
				SetAlarm();
			}
		}
		
		// Shows the stored description of the last update result in a long toast.
		if (intent.getAction().equalsIgnoreCase("ru.telroria.metals.show_update_description")){
			SharedPreferences sharedPref = cont.getSharedPreferences("metal_pref", Context.MODE_PRIVATE);
			Toast toast = Toast.makeText(cont, cont.getResources().getString(R.string.toast_update_result_description) + ": " + sharedPref.getString("update_result_description", ""),Toast.LENGTH_LONG);
			toast.show();
		}
		
	}
	
	/**
	 * Schedules the next automatic update at auto_update_time, or now when that preference is 0 or
	 * missing. It reads sp_default, so a broadcast must have set that field first.
	 */
	public static void SetAlarm(Context context){
		long alarmTime=sp_default.getLong("auto_update_time", 0);
		if (alarmTime==0) alarmTime=System.currentTimeMillis();
		MainActivity.SetAlarm(alarmTime,context);
	}
	
	/**
	 * Starts a task only when none is running. With daily_dynamic on, the second parameter is the
	 * previous day's URL; otherwise it is null, which turns daily dynamics off in doInBackground.
	 * The last two parameters are the dates themselves.
	 */
	public void UpdateMetals(String date, String date_prev_day){
		if (update_metals_task == null || update_metals_task.getStatus().equals(AsyncTask.Status.FINISHED)) {
			update_metals_task = new UpdateMetalsTask();
			if (sp_default.getBoolean("daily_dynamic", true)){
				update_metals_task.execute("https://www.cbr.ru/scripts/xml_metall.asp?date_req1="
					+ date + "&date_req2=" + date, "https://www.cbr.ru/scripts/xml_metall.asp?date_req1="
							+ date_prev_day + "&date_req2=" + date_prev_day, date, date_prev_day);
			}
			else update_metals_task.execute("https://www.cbr.ru/scripts/xml_metall.asp?date_req1="
					+ date + "&date_req2=" + date, null, date, date_prev_day);
		}
	}
	
	/**
	 * Saves the result code in metal_pref and reports it: by toast for manual runs, or by
	 * notification for automatic ones when notify_autoupdate_result is on. It then updates alarms
	 * and widgets.
	 */
	public void UpdateResultProcessing(int update_result) {
		boolean is_set_repeat_alarm=false;
		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
		String update_date;
		SharedPreferences sharedPref = cont.getSharedPreferences("metal_pref", Context.MODE_PRIVATE);
		
		// This local copy of the default preferences shadows the static field within this method.
		SharedPreferences sp_default = PreferenceManager.getDefaultSharedPreferences(cont);
		Boolean notify=sp_default.getBoolean("notify_autoupdate_result", false);
		DatabaseAdapter dbHelper = new DatabaseAdapter(cont);
		
		update_date = format.format(System.currentTimeMillis());
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("update_result", update_result);
		editor.commit();
		switch (update_result){
			// Codes not listed below only reset the retry counter.
			default: 
				number_attempts=1; break;
			case 1:
				number_attempts=1;
				if (!auto_update) {
					Toast toast = Toast.makeText(cont, cont.getResources().getString(R.string.toast_no_reply_from_server),Toast.LENGTH_SHORT);
					toast.show();
				} else {
					if (notify) {
						ShowNotification(cont, R.drawable.ic_launcher, R.drawable.ic_error,cont.getResources().getString(R.string.toast_no_reply_from_server), true, 2);
					}
					// Failed automatic runs hand over to repeat-alarm handling when repeats are
					// configured; its true result stops the regular alarm from being set at the
					// end.
					is_set_repeat_alarm=CheckAlarmAndJob(sharedPref, sp_default);
				}
				editor = sharedPref.edit();
				editor.putString("update_result_description",  cont.getResources().getString(R.string.toast_no_reply_from_server));
				editor.commit();
				MetalWidget.update=false;
				MetalWidget1x1.update=false;
				MetalWidget.RefreshWidgets(cont);
				MetalWidget1x1.RefreshWidgets(cont);
				if (sp_default.getBoolean("metal_price_dynamic", false)) MetalWidget4x2Diagram.RefreshWidgets(cont);
			break;
			case 2: 
				number_attempts=1;
				if (!auto_update) {
					Toast toast = Toast.makeText(cont, cont.getResources().getString(R.string.toast_parsing_error_response),Toast.LENGTH_SHORT);
					toast.show();
				} else {
					if (notify) {
						ShowNotification(cont, R.drawable.ic_launcher, R.drawable.ic_error,cont.getResources().getString(R.string.toast_parsing_error_response), true, 2);
					}
					is_set_repeat_alarm=CheckAlarmAndJob(sharedPref, sp_default);
				}
				editor = sharedPref.edit();
				editor.putString("update_result_description",  cont.getResources().getString(R.string.toast_parsing_error_response));
				editor.commit();
				MetalWidget.update=false;
				MetalWidget1x1.update=false;
				MetalWidget.RefreshWidgets(cont);
				MetalWidget1x1.RefreshWidgets(cont);
				if (sp_default.getBoolean("metal_price_dynamic", false)) MetalWidget4x2Diagram.RefreshWidgets(cont);
			break;
			case 3: 
				number_attempts=1;
				MetalWidget.update=false;
				MetalWidget1x1.update=false;
				MetalWidget.RefreshWidgets(cont);
				MetalWidget1x1.RefreshWidgets(cont);
				if (sp_default.getBoolean("metal_price_dynamic", false)) MetalWidget4x2Diagram.RefreshWidgets(cont);
			break;
			case 4:
				if (!auto_update) {
					Toast toast = Toast.makeText(cont, cont.getResources().getString(R.string.toast_metal_prices_get_succesfull),Toast.LENGTH_SHORT);
					toast.show();
				} else {
					if (notify) {
						ShowNotification(cont, R.drawable.ic_launcher, R.drawable.ic_ok,cont.getResources().getString(R.string.toast_metal_prices_get_succesfull), false, 2);
					}
				}
				editor = sharedPref.edit();
				editor.putString("update_date", update_date);
				editor.putString("update_result_description",  cont.getResources().getString(R.string.toast_metal_prices_get_succesfull));
				editor.commit();
				// When data was reached through retries of earlier dates,
				// RecordPricesToCurrentDate is called and the counter is reset.
				if (number_attempts>1){
					UpdateMetalTaskAdapter.RecordPricesToCurrentDate(dbHelper);
					number_attempts=1;
				}
				// Success ends any pending repeat series.
				is_set_repeat_alarm=CancelRepeatAlarmAndJob(sharedPref);
				MetalWidget.update=false;
				MetalWidget1x1.update=false;
				MetalWidget.RefreshWidgets(cont);
				MetalWidget1x1.RefreshWidgets(cont);
				if (sp_default.getBoolean("metal_price_dynamic", false)) MetalWidget4x2Diagram.RefreshWidgets(cont);
				// Only code 4 checks the price alarms.
				ShowRateAlarmNotification(cont);
			break;
			case 5:
				if (!auto_update) {
					Toast toast = Toast.makeText(cont, cont.getResources().getString(R.string.toast_metal_prices_get_another_date),Toast.LENGTH_SHORT);
					toast.show();
				} else {
					if (notify) {
						ShowNotification(cont, R.drawable.ic_launcher, R.drawable.ic_ok,cont.getResources().getString(R.string.toast_metal_prices_get_another_date), true, 2);
					}
				}
				editor = sharedPref.edit();
				editor.putString("update_date", update_date);
				editor.putString("update_result_description",  cont.getResources().getString(R.string.toast_metal_prices_get_another_date));
				editor.commit();
				if (number_attempts>1){
					UpdateMetalTaskAdapter.RecordPricesToCurrentDate(dbHelper);
					number_attempts=1;
				}
				is_set_repeat_alarm=CancelRepeatAlarmAndJob(sharedPref);
				MetalWidget.update=false;
				MetalWidget1x1.update=false;
				MetalWidget.RefreshWidgets(cont);
				MetalWidget1x1.RefreshWidgets(cont);
				if (sp_default.getBoolean("metal_price_dynamic", false)) MetalWidget4x2Diagram.RefreshWidgets(cont);
			break;
			case 6:
				// Empty reply: each retry asks one day earlier, up to 15 attempts. With
				// number_attempts 1 and tomorrow_rate off, it requests yesterday with the day
				// before as the previous day; with tomorrow_rate on, it requests today with
				// yesterday.
				if (number_attempts<=15){
					String temp_date="";
					String temp_date_prev="";
					if (sp_default.getBoolean("tomorrow_rate", false)) {
						temp_date=DateAdapter.GetDateInFormat(DateAdapter.GetDate(System.currentTimeMillis(), -(number_attempts-1)));
						temp_date_prev=DateAdapter.GetDateInFormat(DateAdapter.GetDate(System.currentTimeMillis(), -(number_attempts)));
					} else {
						temp_date=DateAdapter.GetDateInFormat(DateAdapter.GetDate(System.currentTimeMillis(), -(number_attempts)));
						temp_date_prev=DateAdapter.GetDateInFormat(DateAdapter.GetDate(System.currentTimeMillis(), -(number_attempts+1)));
					}
					MetalWidget.update=false;
					MetalWidget1x1.update=false;
					// The finishing task is not yet marked FINISHED while onPostExecute runs, so
					// the field is cleared to let UpdateMetals start the retry.
					update_metals_task=null;
					number_attempts=number_attempts+1;
					UpdateMetals(temp_date, temp_date_prev);
				} else {
					// Retries exhausted: the run is reported as an empty reply.
					number_attempts=1;
					if (!auto_update) {
						Toast toast = Toast.makeText(cont, cont.getResources().getString(R.string.toast_response_from_server_empty),Toast.LENGTH_SHORT);
						toast.show();
					} else {
						if (notify) {
							ShowNotification(cont, R.drawable.ic_launcher, R.drawable.ic_error,cont.getResources().getString(R.string.toast_response_from_server_empty), true, 2);
						}
						is_set_repeat_alarm=CheckAlarmAndJob(sharedPref, sp_default);
					}
					editor = sharedPref.edit();
					editor.putString("update_date", update_date);
					editor.putString("update_result_description",  cont.getResources().getString(R.string.toast_response_from_server_empty));
					editor.commit();
					MetalWidget.update=false;
					MetalWidget1x1.update=false;
					MetalWidget.RefreshWidgets(cont);
					MetalWidget1x1.RefreshWidgets(cont);
					if (sp_default.getBoolean("metal_price_dynamic", false)) MetalWidget4x2Diagram.RefreshWidgets(cont);
				}
			break;
			case 7:
				number_attempts=1;
				if (!auto_update) {
					Toast toast = Toast.makeText(cont, cont.getResources().getString(R.string.toast_error_xml_poolparser),Toast.LENGTH_SHORT);
					toast.show();
				} else {
					if (notify) {
						ShowNotification(cont, R.drawable.ic_launcher, R.drawable.ic_error,cont.getResources().getString(R.string.toast_error_xml_poolparser), true, 2);
					}
					is_set_repeat_alarm=CheckAlarmAndJob(sharedPref, sp_default);
				}
				editor = sharedPref.edit();
				editor.putString("update_result_description",  cont.getResources().getString(R.string.toast_error_xml_poolparser));
				editor.commit();
				MetalWidget.update=false;
				MetalWidget1x1.update=false;
				MetalWidget.RefreshWidgets(cont);
				MetalWidget1x1.RefreshWidgets(cont);
				if (sp_default.getBoolean("metal_price_dynamic", false)) MetalWidget4x2Diagram.RefreshWidgets(cont);
			break;
			// Tomorrow's prices not yet out: the received data still counts as an update and sets
			// update_date. It is then reported, and repeat handling applies to automatic runs.
			case 8:
				
				editor = sharedPref.edit();
				editor.putString("update_date", update_date);
				editor.putString("update_result_description",  cont.getResources().getString(R.string.toast_metal_prices_get_another_date));
				editor.commit();
				if (number_attempts>1){
					UpdateMetalTaskAdapter.RecordPricesToCurrentDate(dbHelper);
					number_attempts=1;
				}
				
				
				if (!auto_update) {
					Toast toast = Toast.makeText(cont, cont.getResources().getString(R.string.toast_tomorrow_prices_not_yet_available),Toast.LENGTH_SHORT);
					toast.show();
				} else {
					if (notify) {
						ShowNotification(cont, R.drawable.ic_launcher, R.drawable.ic_ok,cont.getResources().getString(R.string.toast_tomorrow_prices_not_yet_available), true, 2);
					}
					is_set_repeat_alarm=CheckAlarmAndJob(sharedPref, sp_default);
				}
				
				editor = sharedPref.edit();
				editor.putString("update_result_description",  cont.getResources().getString(R.string.toast_tomorrow_prices_not_yet_available));
				editor.commit();
				MetalWidget.update=false;
				MetalWidget1x1.update=false;
				
				MetalWidget.RefreshWidgets(cont);
				MetalWidget1x1.RefreshWidgets(cont);
				if (sp_default.getBoolean("metal_price_dynamic", false)) MetalWidget4x2Diagram.RefreshWidgets(cont);
			break;
		}
			
		// For automatic runs, the regular alarm is set again unless a repeat alarm was already
		// handled.
		if (auto_update && !is_set_repeat_alarm){
			SetAlarm();
		}
		// Widget flags are cleared and the widgets redrawn for every code, including the retry
		// path of code 6.
		MetalWidget.update=false;
		MetalWidget1x1.update=false;
		MetalWidget.RefreshWidgets(cont);
		MetalWidget1x1.RefreshWidgets(cont);
		if (sp_default.getBoolean("metal_price_dynamic", false)) MetalWidget4x2Diagram.RefreshWidgets(cont);
	}
	
	/**
	 * Same as SetAlarm(Context) but uses the stored context.
	 */
	public static void SetAlarm(){
		long alarmTime=sp_default.getLong("auto_update_time", 0);
		if (alarmTime==0) alarmTime=System.currentTimeMillis();
		MainActivity.SetAlarm(alarmTime,cont);
	}
	
	/**
	 * Compares each configured price alarm with the current sell price of its metal and notifies
	 * when the price is below min_value or above max_value.
	 */
	static void ShowRateAlarmNotification(Context context){
		SharedPreferences sp_default = PreferenceManager.getDefaultSharedPreferences(context);
		int icon_down=R.drawable.arrow_red;
		int icon_up=R.drawable.arrow_green;
		DatabaseAdapter dbHelper = new DatabaseAdapter(context);
		// invert_dynamic_color swaps the arrow colours.
		if (sp_default.getBoolean("invert_dynamic_color", false)) {
			icon_down=R.drawable.arrow_green_down;
			icon_up=R.drawable.arrow_red_up;
		}
				
			dbHelper.openRead();
			dbHelper.BeginTransaction();
			Cursor c;
			// The left joins keep every alarm row, whether or not it has a matching reference or
			// price row.
			c= dbHelper.RawQuery("select AlM.code as code, AlM.min_value as min_value, AlM.max_value as max_value, " +
					"RefM.char_code as char_code, DateM.sell as price " +
					"from alarm_metals as AlM " +
					"left join ref_metals as RefM on AlM.code=RefM.code " +
					"left join date_metals as DateM on AlM.code=DateM.code ", null);
			if (c.moveToFirst()){
					int a_name=c.getColumnIndex("char_code");
					int a_price=c.getColumnIndex("price");
					int a_min_value=c.getColumnIndex("min_value");
					int a_max_value=c.getColumnIndex("max_value");
					do{
						// Stored values use a decimal comma, which is swapped for a dot before
						// parsing. For example, "1234,5" parses to 1234.5 and is shown as "1234,5"
						// again in the text.
						float price_buff=Float.parseFloat(c.getString(a_price).replace(",", "."));
						float min_value=Float.parseFloat(c.getString(a_min_value).replace(",", "."));
						float max_value=Float.parseFloat(c.getString(a_max_value).replace(",", "."));
						int notif_ico_res = MainActivity.GetPictogrammOfMetal(c.getString(a_name), context);
						String notify_text=c.getString(a_name) + " " + 
								String.valueOf(price_buff).replace(".", ",") + ": ";
						
						// Prices inside the range post nothing. All rate notifications share id 3
						// and so replace one another.
						if (price_buff<min_value){
							notify_text=notify_text+context.getResources().getString(R.string.rate_down_min_value)+" "+String.valueOf(min_value).replace(".", ",");	
							ShowNotification(context, notif_ico_res, icon_down, notify_text, false, 3);
						} else 	if (price_buff>max_value){
							notify_text=notify_text+context.getResources().getString(R.string.rate_up_max_value)+" "+String.valueOf(max_value).replace(".", ",");	
							ShowNotification(context, notif_ico_res, icon_up, notify_text, false, 3);
						}
						
					} while (c.moveToNext());
			}
			c.close();
			dbHelper.EndTransaction();
			dbHelper.close();
	}
	
	/**
	 * Returns true when autoupdate_repeats_count is not "0". Before that, it either schedules a
	 * repeat with the remaining autoupdate_repeats count or, at zero, cancels repeats and calls
	 * WriteAlarmRepeatCount. False tells the caller to set the regular alarm.
	 */
	static boolean CheckAlarmAndJob(SharedPreferences sharedPref, SharedPreferences sp_default){
		if (!sp_default.getString("autoupdate_repeats_count", "0").equals("0")) {
			int repeats_count=sharedPref.getInt("autoupdate_repeats", 0);
			if (repeats_count>0) MainActivity.SetAlarmRepeat(repeats_count, cont);
			else 
			{
				MainActivity.CancelAlarmRepeatSetAlarm(cont);
				MainActivity.WriteAlarmRepeatCount(cont);
			}
			return true;
	    }
		else return false;
	}
	
	/**
	 * When is_autoupdate_repeats is set, cancels repeats, calls WriteAlarmRepeatCount and returns
	 * true, so the caller sets no regular alarm.
	 */
	static boolean CancelRepeatAlarmAndJob(SharedPreferences sharedPref) {
		if (sharedPref.getBoolean("is_autoupdate_repeats", false))
		{
			MainActivity.CancelAlarmRepeatSetAlarm(cont);
			MainActivity.WriteAlarmRepeatCount(cont);
			return true;
		}
		else return false;
	}
	
	/**
	 * Posts a notification that opens MainActivity. On API 26 and up, it first creates the
	 * low-importance "metals" channel, and the builder posts to it.
	 */
	@SuppressLint("NewApi")
	public static void ShowNotification(Context context, int large_icon_res, int small_icon_res, String notify_text, 
			boolean show_actions, int notify_id){
		Intent notifyIntent = new Intent(context, MainActivity.class);
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
		PendingIntent pt_notify_intent=PendingIntent.getActivity(context, 0, notifyIntent, 0);
		Resources res = context.getResources();
		int largeIconWidth = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
		int largeIconHeight = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
		
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			   NotificationChannel notificationChannel = new NotificationChannel("metals", context.getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
			   notificationChannel.enableLights(true);
			   notificationChannel.enableVibration(true);
			   nm.createNotificationChannel(notificationChannel);
		}
		// Below Jelly Bean the compat builder is used and no action buttons are added; the large
		// icon is set only from Ice Cream Sandwich on.
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN)
		{
			NotificationCompat.Builder Notification_Builder = new NotificationCompat.Builder(context)
			.setSmallIcon(small_icon_res)
			.setContentTitle(context.getResources().getString(R.string.app_name))			
			.setContentText(notify_text)
			.setTicker(context.getResources().getString(R.string.app_name))
			.setAutoCancel(true)
			.setDefaults(Notification.DEFAULT_ALL);
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH){
				Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), large_icon_res);
				Notification_Builder.setLargeIcon(Bitmap.createScaledBitmap(largeIcon, largeIconWidth, largeIconHeight, false));
			}
			Notification_Builder.setContentIntent(pt_notify_intent);
			nm.notify(notify_id, Notification_Builder.getNotification());
		}
		else
		{
			Bitmap largeIcon;
			// From Jelly Bean on, show_actions adds expanded text plus an Update button, which
			// broadcasts the manual update action back to this receiver, and a Settings button.
			Intent updateIntent = new Intent(context, AutoUpdateReciver.class);
			updateIntent.setAction("ru.telroria.metals.update");
			PendingIntent ptUpdate = PendingIntent.getBroadcast(context, 0, updateIntent, 0);
			Intent settingsIntent = new Intent(context, SettingsActivity.class);
			settingsIntent.setAction("ru.telroria.metals.SettingsActivity");
			PendingIntent ptSettings = PendingIntent.getActivity(context, 0, settingsIntent, 0);
			largeIcon = BitmapFactory.decodeResource(context.getResources(), large_icon_res);
			Notification.Builder nbuilder = new Notification.Builder(context);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				nbuilder=new Notification.Builder(context, "metals");
			}
			nbuilder.setSmallIcon(small_icon_res)
			  .setLargeIcon(Bitmap.createScaledBitmap(largeIcon, largeIconWidth, largeIconHeight, false))
			  .setContentTitle(context.getResources().getString(R.string.app_name))
		      .setContentText(notify_text)
		      .setTicker(context.getResources().getString(R.string.app_name))
			  .setAutoCancel(true)
			  .setDefaults(Notification.DEFAULT_ALL);
			if (show_actions){
			  nbuilder.setStyle(new Notification.BigTextStyle().bigText(notify_text))
		      .addAction(R.drawable.ic_action_refresh, context.getResources().getString(R.string.action_update_metal), ptUpdate)
			  .addAction(R.drawable.ic_action_settings, context.getResources().getString(R.string.action_settings), ptSettings);
			}
			nbuilder.setContentIntent(pt_notify_intent);
			nm.notify(notify_id, nbuilder.build());
		}
	}
	
	// Whether the mobile network subtype is fast enough for an automatic update
	public static boolean isConnectionFast(int type) 
    { 
		// 1xRTT, CDMA, EDGE, GPRS, iDEN and any subtype not listed count as slow; the other listed
		// subtypes count as fast.
		switch (type) { 
	           case TelephonyManager.NETWORK_TYPE_1xRTT: 
	                return false;
	           case TelephonyManager.NETWORK_TYPE_CDMA: 
	                return false;
	           case TelephonyManager.NETWORK_TYPE_EDGE: 
	                return false;
	           case TelephonyManager.NETWORK_TYPE_EVDO_0: 
	                return true;
	           case TelephonyManager.NETWORK_TYPE_EVDO_A: 
	                return true;
	           case TelephonyManager.NETWORK_TYPE_GPRS: 
	                return false;
	           case TelephonyManager.NETWORK_TYPE_HSDPA: 
	                return true;
	           case TelephonyManager.NETWORK_TYPE_HSPA: 
	                return true;
	           case TelephonyManager.NETWORK_TYPE_HSUPA: 
	                return true;
	           case TelephonyManager.NETWORK_TYPE_UMTS: 
	                return true;
	           case TelephonyManager.NETWORK_TYPE_EHRPD: 
		        	return true;
		       case TelephonyManager.NETWORK_TYPE_EVDO_B: 
		        	return true;
		       case TelephonyManager.NETWORK_TYPE_HSPAP: 
		        	return true;
		       case TelephonyManager.NETWORK_TYPE_LTE: 
		        	return true;
		       case TelephonyManager.NETWORK_TYPE_IDEN: 
		        	return false;
		       default: 
		            return false; 
	        } 
    } 
	

}
