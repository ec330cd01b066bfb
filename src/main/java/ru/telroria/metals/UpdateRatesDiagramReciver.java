/*
 * Receives the broadcast ru.telroria.metals.update.rate.dynamics.diagram, downloads metal prices
 * for a date range and stores the rows of one requested code in dynamic_metals. onReceive keeps
 * the intent's extras, UpdateRateDiagram derives the range from day_count and the tomorrow_rate
 * preference, and RequestRateDynamic starts a background task unless one is still running. The
 * task flags MetalWidget4x2Diagram as updating, fetches and parses in the background, then clears
 * the flag, refreshes the widgets and shows a toast chosen by its integer result. The task
 * reference is static, so a broadcast that arrives during a run overwrites code but starts
 * nothing.
 */
package ru.telroria.metals;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class UpdateRatesDiagramReciver extends BroadcastReceiver{   
	Context cont; 
	SharedPreferences sp_default;
	
	/**
	 * The code of the latest broadcast; the task keeps its own copy from its start, and compares
	 * each Record against that while parsing.
	 */
	static String code;
	String char_code, day_count;
	
	static String date_format = "dd.MM.yyyy";
	long date_start_long, date_end_long;

	/**
	 * Static, so every receiver instance sees the same running task.
	 */
	static RequestRateDynamicsTask request_rate_dynamics_task;	

	/**
	 * Incremented by the task's first parsing pass; nothing here resets it.
	 */
	int XMLlenght = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		sp_default = PreferenceManager.getDefaultSharedPreferences(context);
		cont = context;
		if (intent.getAction().equalsIgnoreCase("ru.telroria.metals.update.rate.dynamics.diagram")){
			code = intent.getStringExtra("code");
			char_code = intent.getStringExtra("char_code");
			day_count = intent.getStringExtra("day_count");
			UpdateRateDiagram();
		}
	}
	private void UpdateRateDiagram(){
		// day_count must be numeric text, or parseLong throws inside onReceive; with tomorrow_rate
		// on, the end also goes through GetDate, with 1 in place of day_count.
		date_start_long = DateAdapter.GetDate(System.currentTimeMillis(), Long.parseLong(day_count));
		date_end_long = System.currentTimeMillis();
		if (sp_default.getBoolean("tomorrow_rate", false)){
			date_end_long = DateAdapter.GetDate(date_end_long, 1);
		}

    	RequestRateDynamic();
	}
	private void RequestRateDynamic(){
		SimpleDateFormat sdf = new SimpleDateFormat(date_format, Locale.getDefault());
		
		// A request is dropped while the previous task has not finished.
		if (request_rate_dynamics_task == null || request_rate_dynamics_task.getStatus().equals(AsyncTask.Status.FINISHED)) {
			request_rate_dynamics_task = new RequestRateDynamicsTask();
	    	// Both range ends are formatted as dd.MM.yyyy for the date_req1 and date_req2 query
	    	// parameters.
	    	request_rate_dynamics_task.execute("http://www.cbr.ru/scripts/xml_metall.asp?date_req1="+ sdf.format(date_start_long)+ "&date_req2=" + sdf.format(date_end_long));
		}
	}
	private class RequestRateDynamicsTask extends AsyncTask<String, Integer, Integer> {
		int result = 0;
		/**
		 * Captured when the task is built, so Records are matched against the code of the
		 * broadcast that started this run.
		 */
		final String request_code = UpdateRatesDiagramReciver.code;

		SimpleDateFormat sdf = new SimpleDateFormat(date_format, Locale.getDefault());
		DatabaseAdapter dbHelper = new DatabaseAdapter(cont); 
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			// onPreExecute runs on the main thread before doInBackground, so the widgets show the
			// updating state for the whole run.
			MetalWidget4x2Diagram.update = true;
			MetalWidget4x2Diagram.RefreshWidgets(cont);
		}	
		@Override
		protected Integer doInBackground(String... params) {
	        
			XmlPullParser xpp = null;
			// Null when the download failed; new StringReader(null) then throws, which turns into
			// result 1.
			String result_task = UpdateMetalTaskAdapter.GetDatafromURL(params[0]);
			
		    //parsing
			try {
	            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	            factory.setNamespaceAware(true);
	            xpp = factory.newPullParser();
	            xpp.setInput(new StringReader(result_task));	
	            // The first pass only counts events; setInput is called again afterwards to parse
	            // from the start.
	            while (xpp.getEventType() != XmlPullParser.END_DOCUMENT){
	            	XMLlenght++;				
					xpp.next();	
				}
	            xpp.setInput(new StringReader(result_task));
	        } catch (Exception e) {
	        	xpp = null;
	        	result = 1;
	        }
			if (xpp!=null){
				// Four or fewer events means no Records: a bare root element gives start document,
				// start tag and end tag, three events, and yields result 6.
				if (XMLlenght<=4){  
					result = 6;
				} else {
					publishProgress(1, 1);
					
					// buy and sell default to "0", so a Record without Buy or Sell stores "0".
					String code = "", buy = "0", sell = "0", date = "", tag = "";     
					
					dbHelper.openWtite();
					dbHelper.BeginTransaction();
					try {
						while (xpp.getEventType() != XmlPullParser.END_DOCUMENT){
							switch (xpp.getEventType()) {
				            case XmlPullParser.START_DOCUMENT:
				                break;
				            case XmlPullParser.START_TAG:
				                tag = xpp.getName();	                
				                if (xpp.getName().equals("Record")) {
				            		for (int i = 0; i < xpp.getAttributeCount(); i++){
				            			if (xpp.getAttributeName(i).equals("Code")){
				            				code = xpp.getAttributeValue(i);
				            			}		            			
				            			if (xpp.getAttributeName(i).equals("Date")){
				            				date = xpp.getAttributeValue(i);
				            			}
				            		}				            	
								}   	                
				                break;		
				            case XmlPullParser.END_TAG:
				                if (xpp.getName().equals("Record")){
				                	// Records of other codes are skipped without clearing buy and
				                	// sell, which are replaced only when later Buy or Sell text
				                	// arrives.
				                	if (code.equals(request_code)){
				                		try{			                		
											SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
											// A Date attribute not in dd.MM.yyyy form throws here;
											// the exception is printed and only this Record is
											// lost.
											Date date_update = sdf.parse(date);
		
											ContentValues initialValues = new ContentValues();
											initialValues.put("code", code);
											initialValues.put("date", String.valueOf(DateAdapter.GetBeginningOfTheDate(date_update.getTime())));
											initialValues.put("buy", buy);
											initialValues.put("sell", sell);
				
											// Same upsert as RecordRateDynamic: the row for this
											// code whose date falls within the day is updated,
											// otherwise a new one is inserted.
											Cursor cursor_rate_dynamics = dbHelper.query("dynamic_metals", null, "code = ? and date between ? and ?", new String [] {code, String.valueOf(DateAdapter.GetBeginningOfTheDate(date_update.getTime())), String.valueOf(DateAdapter.GetEndingOfTheDate(date_update.getTime()))}, null, null, null);
											if (cursor_rate_dynamics.moveToFirst()){
												dbHelper.update("dynamic_metals", initialValues, "code = ? and date between ? and ?", new String[] {code, String.valueOf(DateAdapter.GetBeginningOfTheDate(date_update.getTime())), String.valueOf(DateAdapter.GetEndingOfTheDate(date_update.getTime()))});				
											} else {
												dbHelper.insert("dynamic_metals", null, initialValues);
				
											}
											cursor_rate_dynamics.close();                	   	
				                		} catch (Exception e){
				                			e.printStackTrace();
				                		}				                		
				                		code = tag = "";
				                		buy = sell = "0";
				                	}
	
				                }		
				                break;
				            case XmlPullParser.TEXT:
				            	if (xpp.getDepth()==3){
					                if (tag.equals("Buy")){
					                	buy = xpp.getText();
					                }
					                if (tag.equals("Sell")){
					                	sell = xpp.getText();
					                }
				            	}
				                break;
							}	
							xpp.next();
						}
						dbHelper.SetTransactionSuccessful();
						result = 4;
					}  catch (Exception e) {
						dbHelper.EndTransaction();
						dbHelper.close();
						// Result 2 covers any parser or database exception during the second pass.
						result = 2;						
					}  finally {
						dbHelper.EndTransaction();
						dbHelper.close();
					}
				}
				
			}
			
	        return result;
		}	
		 
	    @Override
	    protected void onPostExecute(Integer result) {
	    	super.onPostExecute(result);
	    	// Runs on the main thread after doInBackground, clearing the widget flag before the
	    	// result toast is shown.
	    	MetalWidget4x2Diagram.update = false;
			MetalWidget4x2Diagram.RefreshWidgets(cont);
			UpdateResultProcessing(result);
	    }
	}	
	/**
	 * Maps the task's result to a toast message; any value without a case, such as 3, shows
	 * nothing.
	 */
	void UpdateResultProcessing(int result){		
		switch (result) {
		case 0:
			Toast.makeText(cont,
					   cont.getResources().getString(R.string.toast_request_cancel),
					   Toast.LENGTH_LONG).show();
			break;
		case 1:
			Toast.makeText(cont,
					   cont.getResources().getString(R.string.toast_no_reply_from_server),
					   Toast.LENGTH_LONG).show();
			break;
		case 2:
			Toast.makeText(cont,
					   cont.getResources().getString(R.string.toast_error_xml_poolparser),
					   Toast.LENGTH_LONG).show();
			break;
		case 4:
			Toast.makeText(cont,
					   cont.getResources().getString(R.string.toast_metal_prices_get_succesfull),
					   Toast.LENGTH_LONG).show();	    			
			break;
		case 5:
			Toast.makeText(cont,
					   cont.getResources().getString(R.string.toast_parsing_error_response),
					   Toast.LENGTH_LONG).show();	    			
			break;
		case 6:
			Toast.makeText(cont,
					   cont.getResources().getString(R.string.toast_response_from_server_empty),
					   Toast.LENGTH_LONG).show();	    			
			break;		
		}
	}
}
