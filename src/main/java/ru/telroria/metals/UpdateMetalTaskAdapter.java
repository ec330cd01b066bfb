/*
 * Downloads text over HTTP and writes metal prices into the date_metals and dynamic_metals tables
 * through DatabaseAdapter. GetDatafromURL returns the whole response body as a string, or null on
 * any failure. RecordPriceDailyDynamic takes an XML parser over such a response, walks its Record
 * elements and stores each code's daily change in date_metals. RecordPricesToCurrentDate stamps
 * every date_metals row with today's date, and RecordRateDynamic upserts one dynamic_metals row
 * per code and day. The first two open the database, run one transaction and close it themselves,
 * while RecordRateDynamic leaves opening, transactions and closing to its caller.
 */
package ru.telroria.metals;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Build;

import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;

public class UpdateMetalTaskAdapter extends MainActivity{
	int XMLlenght = 0;
	@SuppressLint("NewApi")
	public static String GetDatafromURL(String URL){
		
		// Allows up to 100 redirects, and from Gingerbread on installs a process-wide cookie
		// manager that accepts all cookies, so cookies set during a redirect are sent on the next
		// hop.
		System.setProperty("http.maxRedirects", "100");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        }
        
        // Stays null if any later step throws, because the catch below is empty.
        String result = null;
        InputStreamReader inputStreamReader;
        
		// The setting cbr.base.url, a system property, puts its base URL in place of the service's.
		String base_url = System.getProperty("cbr.base.url");
		if (base_url != null) URL = URL.replaceFirst("^https?://www\\.cbr\\.ru", base_url);
		try {
			URL url = new URL(URL);
			HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
			// Only the connect timeout is set here; reading the body has no timeout set by this
			// code.
			urlc.setConnectTimeout(60000);
		
			// No charset is passed, so the platform default decodes the bytes; a status of 400 or
			// above makes getInputStream throw, which yields null.
			inputStreamReader = new InputStreamReader(urlc.getInputStream());
			// Reads chunks of up to one million chars and appends them until read returns -1.
			char[] cbuf = new char[1000000];
			StringBuffer sb = new StringBuffer();
			int charsRead;
			while ((charsRead = inputStreamReader.read(cbuf)) > -1) {
				sb.append(cbuf, 0, charsRead);
			}
			inputStreamReader.close();
			urlc.disconnect();
			result = sb.toString();
			
			//"BOM"
			result = result.replace("\uFEFF", "");
		
		} catch (Exception e) {		
		}
		return result;
	}
	/**
	 * For each date_metals row, sets date to today and, unless daily_dynamic_date holds the marker
	 * 01.01.1900, moves daily_dynamic_date to yesterday, all inside one transaction.
	 */
	public static void RecordPricesToCurrentDate(DatabaseAdapter dbHelper){
		dbHelper.openWtite();
		dbHelper.BeginTransaction();
		try {			
			Cursor cursor = dbHelper.query("date_metals", null, null, null, null, null, null);
			if (cursor.moveToFirst()) {				
				int code_column = cursor.getColumnIndex("code");
				int daily_dynamic_date_column = cursor.getColumnIndex("daily_dynamic_date");
				do {
					String code, daily_dynamic_date;
					// A null code or date makes toString throw, which ends the loop and skips
					// marking the transaction successful.
					code = cursor.getString(code_column).toString();
					daily_dynamic_date = cursor.getString(daily_dynamic_date_column).toString();
					// Re-queried only to check that a row with this code still exists; the update
					// then rewrites every row with that code.
					Cursor cursor_metals = dbHelper.query("date_metals", null, "code = ?", new String[] {code}, null, null, null);
					ContentValues initialValues = new ContentValues();
					initialValues.put("code", code);
					initialValues.put("date", DateAdapter.GetCurrentDateInFormat());
					// 01.01.1900 is what RecordPriceDailyDynamic writes when a change could not be
					// computed, so such rows keep that marker.
					if (!daily_dynamic_date.equals("01.01.1900")) {
						initialValues.put("daily_dynamic_date", DateAdapter.GetYesterdayDateInFormat());
					}
					if (cursor_metals.moveToFirst()) {
						dbHelper.update("date_metals", initialValues, "code = ?", new String[] {code});
					}
					cursor_metals.close();
				} while (cursor.moveToNext());
			}
			cursor.close();
			
			dbHelper.SetTransactionSuccessful();
	    } catch (Exception e) {
	    } finally {
			 dbHelper.EndTransaction();
	    }			
		dbHelper.close();
	}
	/**
	 * Swaps decimal commas for dots and returns current minus previous, e.g. "100,50" and "102,25"
	 * give about 1.75; empty or unparsable text throws NumberFormatException.
	 */
	public static float CalcDailyDynamic(String previous_price, String current_price){
		previous_price = previous_price.replace(",", ".");
		current_price = current_price.replace(",", ".");
		return Float.parseFloat(current_price) - Float.parseFloat(previous_price);
	}
	/**
	 * Upserts one dynamic_metals row, dated the start of the day of date_long_beginning.
	 */
	public static void RecordRateDynamic(String code, String bank_buy, String bank_sell, long date_long_beginning, DatabaseAdapter dbHelper){
		ContentValues initialValues = new ContentValues();
		initialValues.put("code", code);
		initialValues.put("date", String.valueOf(DateAdapter.GetBeginningOfTheDate(date_long_beginning)));
		initialValues.put("sell", bank_sell);
		initialValues.put("buy", bank_buy);	
		// The day is matched as the range from GetBeginningOfTheDate to GetEndingOfTheDate of the
		// same instant, so any row of this code in that range is rewritten, and a new row is
		// inserted only when none is found.
		Cursor cursor_rate_dynamics = dbHelper.query("dynamic_metals", null, "code=? and date between ? and ?", new String [] {code, String.valueOf(DateAdapter.GetBeginningOfTheDate(date_long_beginning)), String.valueOf(DateAdapter.GetEndingOfTheDate(date_long_beginning))}, null, null, null);
		if (cursor_rate_dynamics.moveToFirst()){
			dbHelper.update("dynamic_metals", initialValues, "code=? and date between ? and ?", new String[] {code, String.valueOf(DateAdapter.GetBeginningOfTheDate(date_long_beginning)), String.valueOf(DateAdapter.GetEndingOfTheDate(date_long_beginning))});
		} else {
			dbHelper.insert("dynamic_metals", null, initialValues);
		}
		cursor_rate_dynamics.close();		
	}
	public static void RecordPriceDailyDynamic(DatabaseAdapter dbHelper, XmlPullParser xpp, String XMLDate){
		dbHelper.openWtite();
		dbHelper.BeginTransaction();
		String code, bank_buy, bank_sell, tag;
		// tag holds the last start tag's name, code the current Record's Code attribute, and
		// bank_buy and bank_sell its Buy and Sell text; all are cleared when a Record ends.
		tag = code = bank_buy = bank_sell = "";
		try{	
			// Starts from the parser's current event, so the parser must not have been advanced
			// past the part to read.
			while (xpp.getEventType()!=XmlPullParser.END_DOCUMENT) {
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
							}
						}
						break;		
					case XmlPullParser.END_TAG:
						if (xpp.getName().equals("Record")){
							ContentValues initialValues = new ContentValues();
							initialValues.put("daily_dynamic_date", XMLDate);
							Cursor cursor_metals = dbHelper.query("date_metals", null, "code=?", new String[] {code}, null, null, null);
							if (cursor_metals.moveToFirst()){
								int bank_buy_column = cursor_metals.getColumnIndex("buy");
								int bank_sell_column = cursor_metals.getColumnIndex("sell");
								
								try{
									String bank_buy_from_db = cursor_metals.getString(bank_buy_column).toString();
									String bank_sell_from_db = cursor_metals.getString(bank_sell_column).toString();
									// The XML value is passed as previous and the stored value as
									// current, so the change is stored minus incoming: XML
									// "3000,00" and stored "3050,50" give 50.5, written as
									// "+50,50"; zero and negative values get no plus sign.
									float daily_buy = CalcDailyDynamic(bank_buy, bank_buy_from_db);
						    		if (daily_buy > 0) {
						    			initialValues.put("daily_dynamic_buy", "+"+String.valueOf(new BigDecimal(daily_buy).setScale(2, BigDecimal.ROUND_HALF_EVEN)).replace(".", ","));
						    		} else {
						    			initialValues.put("daily_dynamic_buy", String.valueOf(new BigDecimal(daily_buy).setScale(2, BigDecimal.ROUND_HALF_EVEN)).replace(".", ","));
						    		}
						    		float daily_sell = CalcDailyDynamic(bank_sell, bank_sell_from_db);
						    		if (daily_sell > 0) {
						    			initialValues.put("daily_dynamic_sell", "+"+String.valueOf(new BigDecimal(daily_sell).setScale(2,BigDecimal.ROUND_HALF_EVEN)).replace(".", ","));
						    		} else {
						    			initialValues.put("daily_dynamic_sell", String.valueOf(new BigDecimal(daily_sell).setScale(2,BigDecimal.ROUND_HALF_EVEN)).replace(".", ","));
						    		}
						    	} catch (Exception e) {
						    		initialValues.put("daily_dynamic_buy", "0,00");
						    		initialValues.put("daily_dynamic_sell", "0,00");
						    		initialValues.put("daily_dynamic_date", "01.01.1900");
						    	}	
						    	
						    	dbHelper.update("date_metals", initialValues, "code=?", new String[] {code});
						    	
						    	// code 5 is derived from the sell price of code 1 at 0.585
						    	if (code.equals("1")){
						    		// initialValues still carries code 1's daily change fields, so
						    		// row 5 receives the same change plus the derived price: sell
						    		// "5000,00" gives 2925.0, stored as "2925,00" for both buy and
						    		// sell.
						    		initialValues.put("code", "5");
						    		
						    		// An unparsable sell text throws out of the whole loop, so the
						    		// transaction is not marked successful.
						    		double bank_sell_double = Float.parseFloat(bank_sell.replace(",", "."));
									float price_585 = (float) (bank_sell_double * 0.585);
									
									String price_585_string = new BigDecimal(price_585).setScale(2, BigDecimal.ROUND_HALF_EVEN).toString().replace(".", ",");
									
									initialValues.put("buy", price_585_string);
					    	    	initialValues.put("sell", price_585_string);
					    	    	dbHelper.update("date_metals", initialValues, "code=?", new String[] {"5"});
						    	}
							}
							cursor_metals.close();
							code = bank_buy = bank_sell = tag = "";
						}		
						break;
					case XmlPullParser.TEXT:
						// Depth 3 is text directly inside an element nested in a Record nested in
						// the root, i.e. the Buy and Sell values.
						if (xpp.getDepth()==3){
							if (tag.equals("Buy")){
								bank_buy = xpp.getText();
							}
							if (tag.equals("Sell")){
								bank_sell = xpp.getText();
							}
						}
						break;
				}
				xpp.next();
			}
			dbHelper.SetTransactionSuccessful();
		} catch (Exception e) {
			
	    } finally {
			 dbHelper.EndTransaction();
	    }		
		dbHelper.close();
	}		
}
