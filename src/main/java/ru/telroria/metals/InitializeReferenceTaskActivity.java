/*
 * Fills the metal reference from the bundled xml_metal resource when the first_start extra is
 * true. InitializeReferenceTask walks the XML in the background behind a modal progress dialog. It
 * collects each Record's attributes and its Buy and Sell text, then upserts one row per code into
 * ref_metals and date_metals inside a single transaction. The outcome, 3 on success or 2 on any
 * exception, is returned to the caller as the activity result before the activity finishes.
 */
package ru.telroria.metals;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;

import org.xmlpull.v1.XmlPullParser;

public class InitializeReferenceTaskActivity extends Activity{
    ProgressDialog pd;
    InitializeReferenceTask initialize_ref_task;
    DatabaseAdapter dbHelper;
    SharedPreferences sp_default;
    boolean first_start;
    /**
     * Stored as the date column of every date_metals row the task writes.
     */
    String sel_date;
    String yesterday_date;  
    String URL = "http://www.cbr.ru/scripts/xml_metall.asp?date_req1=";
    int XMLlenght = 0;
    
    
    @Override 
    protected void onCreate(Bundle savedInstanceState) {
	   
	   //Загружаются настройки мобильного приложения – какая тема. 
	   sp_default = PreferenceManager.getDefaultSharedPreferences(this);
	   String theme;
	   theme = sp_default.getString("app_theme", "black");
	   // The theme is set before super.onCreate so the layout inflates with it; any value other
	   // than white keeps the default theme.
	   if (theme.equals("white")){
		   setTheme(R.style.AppThemeLight);
	   }
	   super.onCreate(savedInstanceState);
	   setContentView(R.layout.activity_update_metals_task);
	   
	   pd = new ProgressDialog(this);
	   
	   dbHelper = new DatabaseAdapter(this);
	   
	   Intent intent = getIntent();
	   first_start = intent.getBooleanExtra("first_start", false);
	   sel_date = intent.getStringExtra("sel_date");
	   yesterday_date = intent.getStringExtra("yesterday_date");
	   
	   // When the extra is absent or false, no task is started.
	   if(first_start){
		  XmlResourceParser xml = getResources().getXml(R.xml.xml_metal);
		  
		  initialize_ref_task = new InitializeReferenceTask();
		  initialize_ref_task.execute(xml);
	   }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
	   return true;
    }
    
    class InitializeReferenceTask extends AsyncTask<XmlPullParser, String, Integer> {
	   
	   @Override
	   protected void onPreExecute() {
		  super.onPreExecute();
		  pd.setMessage(getResources().getString(R.string.title_reference_metall_initializing));
		  pd.setCanceledOnTouchOutside(false);
		  pd.setCancelable(false);
		  pd.show();
		  pd.setOnCancelListener(new DialogInterface.OnCancelListener(){
			 @Override
			 public void onCancel(DialogInterface dialog) {
				initialize_ref_task.cancel(true);
				initialize_ref_task = null;
				setResult(RESULT_CANCELED);
				finish();
			 }    	   
		  });
	   }
	   
	   @Override
	   protected Integer doInBackground(XmlPullParser... params) {
		  XmlPullParser xml_reponce = params[0];
		  // Name of the last start tag seen; TEXT events use it to tell Buy from Sell.
		  String pool_name = "";
		  String code = "";
		  String char_code = "";
		  String name = "";
		  String eng_name = "";
		  String real_date = "";
		  // These defaults are kept when a Record has no Buy or Sell element.
		  String buy = "0";
		  String sell = "0";
		  int result = 0;
		  Cursor cursor;
		  
		  dbHelper.openWtite();
		  // All inserts and updates share this one transaction, and only the success path marks it
		  // successful before the finally block ends it.
		  dbHelper.BeginTransaction();
		  
		  try {
			 while (xml_reponce.getEventType() != XmlPullParser.END_DOCUMENT) {
				pd.incrementProgressBy(1);
				
				switch (xml_reponce.getEventType()) {
				    // начало документа
				    case XmlPullParser.START_DOCUMENT:
					   break;
					   // начало тэга
				    case XmlPullParser.START_TAG:
					   pool_name =  xml_reponce.getName();
					   // Only Record tags have their attributes read; the collected values hold
					   // until that Record closes.
					   if(xml_reponce.getName().equals("Record")){
						  for (int i = 0; i < xml_reponce.getAttributeCount(); i++){
							 if(xml_reponce.getAttributeName(i).equals("Code")){
								code = xml_reponce.getAttributeValue(i);
							 }
							 if(xml_reponce.getAttributeName(i).equals("CharCode")){
								char_code = xml_reponce.getAttributeValue(i);
							 }									
							 if(xml_reponce.getAttributeName(i).equals("Name")){
								name = xml_reponce.getAttributeValue(i);
							 }
							 if(xml_reponce.getAttributeName(i).equals("EngName")){
								eng_name = xml_reponce.getAttributeValue(i);
							 }
							 if(xml_reponce.getAttributeName(i).equals("Date")){
								real_date = xml_reponce.getAttributeValue(i);
							 }
						  }								
					   }
					   break;
					   // конец тэга
				    case XmlPullParser.END_TAG:
					   // On a closing Record the collected values are written, then reset, so the
					   // next Record starts from empty strings and zero prices.
					   if (xml_reponce.getName().equals("Record")) {
						  ContentValues cv = new ContentValues();
						  cv.put("code", code);
						  cv.put("char_code", char_code);
						  cv.put("name", name);
						  cv.put("eng_name", eng_name);							 
						  // Upsert by code: an existing row is updated, otherwise one is inserted,
						  // so a rerun leaves one ref_metals row per code.
						  cursor = dbHelper.query("ref_metals", null, "code=?", new String[]{code}, null, null, null);
						  if (cursor.moveToFirst()) {
							 dbHelper.update("ref_metals", cv, "code=?", new String[]{code});
						  }
						  else {
							 dbHelper.insert("ref_metals", null, cv);
						  }
						  cursor.close();
						  ContentValues cv1 = new ContentValues();
						  cv1.put("code", code);
						  cv1.put("date", sel_date);
						  cv1.put("real_date", real_date);
						  cv1.put("buy", buy);
						  cv1.put("sell", sell);
						  // The daily change fields start at zero with a fixed placeholder date.
						  cv1.put("daily_dynamic_buy", "0,00");
						  cv1.put("daily_dynamic_sell", "0,00");
						  cv1.put("daily_dynamic_date", "01.01.1900");
						  cursor = dbHelper.query("date_metals", null, "code=?", new String[]{code}, null, null, null);
						  if (cursor.moveToFirst()) {
							 dbHelper.update("date_metals", cv1, "code=?", new String[]{code});
						  }
						  else {
							 dbHelper.insert("date_metals", null, cv1);
						  }
						  cursor.close();
						  pool_name =  "";
						  code = "";
						  char_code = "";
						  name = "";
						  eng_name = "";
						  buy = "0";
						  sell = "0";
					   }
					   break;
					   // содержимое тэга
				    case XmlPullParser.TEXT:
					   // Depth counts the root as 1 and Record as 2, so depth 3 accepts only text
					   // directly inside a Record's child, such as Buy or Sell.
					   if (xml_reponce.getDepth() == 3) {
						  if (pool_name.equals("Buy")) {
							 buy = xml_reponce.getText();
						  }
						  if (pool_name.equals("Sell")) {
							 sell = xml_reponce.getText();
						  }
					   }
					   break;
					   
					   default:
					   break;
				}
				// The parser advances at the end of each pass, and the loop stops once it reaches
				// END_DOCUMENT.
				xml_reponce.next();
			 }
			 dbHelper.SetTransactionSuccessful();
			 pd.dismiss();
			 // Codes 3 and 2 match the success and XML error cases of
			 // MetalApplication.UpdateResultProcessing.
			 result = 3;
		  }catch (Exception e) {
			 pd.dismiss();
			 result = 2;
		  }
		  finally{
			 // This runs after both success and an exception, so the transaction is ended and the
			 // database closed either way.
			 dbHelper.EndTransaction();
			 dbHelper.close();
		  }
		  return result;		   
	   }
	   
	   @Override
	   protected void onPostExecute(Integer result) {
		  super.onPostExecute(result);
		  pd.dismiss();
		  // The Integer from doInBackground becomes the activity result code.
		  setResult(result);
		  finish();
	   }
    }
}
