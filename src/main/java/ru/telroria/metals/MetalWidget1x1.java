/*
 * Draws each 1x1 home-screen widget for a metal rate and removes its settings when the widget is
 * deleted. Per-widget settings live in the "widget_pref" file under keys made of a name plus the
 * widget id, and app-wide display options come from the default preferences. onUpdate and
 * RefreshWidgets both send every widget id to updateWidget. updateWidget builds a RemoteViews,
 * draws a background bitmap, reads the rate row from the "date_metals" table and wires the tap
 * actions. The static update flag, shared by all widgets, decides whether the database is read at
 * all or a placeholder is drawn.
 */
package ru.telroria.metals;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.math.BigDecimal;

public class MetalWidget1x1 extends AppWidgetProvider {

	/**
	 * Handle to the default preferences, reassigned on each render of a configured widget and then
	 * read for the app-wide options such as tomorrow_rate, widget_corners and
	 * invert_dynamic_color.
	 */
	static SharedPreferences sp_default;
	/**
	 * When true, updateWidget skips the database and draws the placeholder: dashes, the
	 * widget_update text and FrameLayout1 visible. A rate tap then sends the no_update action
	 * instead of update. Being static, it applies to every widget in the process at once.
	 */
	static boolean update = false;
	
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // Per-widget keys append the id to the setting name, e.g. "alpha42" for widget 42, so one
        // file serves every widget.
        SharedPreferences sp = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
        for (int widgetID : appWidgetIds)
        	updateWidget(context, appWidgetManager, sp, widgetID);
	}

	@Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        SharedPreferences sp = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Every per-widget key is removed so the file keeps no settings for ids that no longer
        // exist; any key added to updateWidget must also be listed here.
        for (int widgetID : appWidgetIds) {
        	editor.remove("code"+widgetID);
        	editor.remove("char_code"+widgetID);
        	editor.remove("name"+widgetID);
        	editor.remove("alpha"+widgetID);
        	editor.remove("background_color"+widgetID);
        	editor.remove("rate_font_size"+widgetID);
        	editor.remove("rate_font_color"+widgetID);
        	editor.remove("text_font_size"+widgetID);
        	editor.remove("text_font_color"+widgetID);
        	editor.remove("position"+widgetID);
        	editor.remove("show_border"+widgetID);
        	editor.remove("show_dynamic"+widgetID);
        	editor.remove("tomorrow_rate"+widgetID);
        	editor.remove("today_rate"+widgetID);
        	editor.remove("dynamic_in_values"+widgetID);
        }
        // commit writes synchronously and blocks until the file is saved.
        editor.commit();
    }
	
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	/**
	 * Converts dp to pixels with the display density and truncates toward zero, e.g. 100 dp at
	 * density 1.5 gives 150 px.
	 */
	static int dip2px(int dip, Context c)  {
		Resources r = c.getResources();
	    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());
	}
	
    /**
     * NewApi is suppressed because the API-level differences are handled by the inline SDK_INT
     * checks below.
     */
    @SuppressLint("NewApi")
    static void updateWidget(Context ctx, AppWidgetManager appWidgetManager,
        SharedPreferences sp, int widgetID) {
    	
    	DatabaseAdapter dbHelper = new DatabaseAdapter(ctx);
		
		RemoteViews widgetView;		
		// A null char_code means the widget was never configured; the whole body then sits inside
		// the check below, so nothing is pushed to the launcher.
		int code = sp.getInt("code"+widgetID, 0);
		String char_code = sp.getString("char_code"+widgetID, null);
		int alpha = sp.getInt("alpha"+widgetID, 255);

		int default_rate_font_size = 16;
		int default_text_font_size = 8;
		// Landscape only lowers the defaults; sizes the user stored for this widget still win.
		if (ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			default_rate_font_size = 14;
			default_text_font_size = 6;
		}
		
		int background_color = sp.getInt("background_color"+widgetID, Color.BLACK);
		// Any alpha other than 255 discards the stored colour and uses black at that alpha, e.g.
		// alpha 128 gives 0x80000000.
		if (alpha != 255)
			background_color = Color.argb(alpha, 0, 0, 0);
		
		int rate_font_size = sp.getInt("rate_font_size"+widgetID, default_rate_font_size);
		int rate_font_color = sp.getInt("rate_font_color"+widgetID, Color.WHITE);
		int text_font_size = sp.getInt("text_font_size"+widgetID, default_text_font_size);
		int text_font_color = sp.getInt("text_font_color"+widgetID, Color.WHITE);
		boolean show_border = sp.getBoolean("show_border"+widgetID, false);
		boolean dynamic_in_values = sp.getBoolean("dynamic_in_values"+widgetID, false);
		
		if (char_code != null ) {
		
			sp_default = PreferenceManager.getDefaultSharedPreferences(ctx);
			boolean show_dynamic = sp_default.getBoolean("daily_dynamic", true);
		
			boolean show_tomorrow_rate = false, show_today_rate = false;
			String sel_date, yesterday_date;
			
			// In tomorrow mode the main date is tomorrow and the fallback date becomes today. The
			// per-widget tomorrow_rate and today_rate flags are read only here, otherwise both
			// stay false.
			if (sp_default.getBoolean("tomorrow_rate", false)) {
				show_tomorrow_rate = sp.getBoolean("tomorrow_rate"+widgetID, false);
				show_today_rate = sp.getBoolean("today_rate"+widgetID, false);
				sel_date = DateAdapter.GetTomorrowDateInFormat();
				yesterday_date = DateAdapter.GetCurrentDateInFormat(); // здесь в не вчерашней дате, а сегодняшней !
			}else {
				sel_date = DateAdapter.GetCurrentDateInFormat();
				yesterday_date = DateAdapter.GetYesterdayDateInFormat();
			}
			
			widgetView = new RemoteViews(ctx.getPackageName(), R.layout.widget1x1_layout);
			widgetView.setInt(R.id.FrameLayout2, "setBackgroundResource", 0);
			widgetView.setTextViewText(R.id.textView3, sel_date);
			// In tomorrow mode, a widget that does not show tomorrow's rate labels itself with the
			// fallback date (today).
			if (sp_default.getBoolean("tomorrow_rate", false) && !show_tomorrow_rate)
				widgetView.setTextViewText(R.id.textView3, yesterday_date);
			
			widgetView.setImageViewResource(R.id.imageView1, MainActivity.GetPictogrammOfMetal(char_code, ctx));
			
	        Bitmap.Config conf;
	        
	        // Up to Honeycomb the bitmap uses ARGB_4444, which takes half the memory of ARGB_8888
	        // at the cost of colour depth.
	        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
	             conf = Bitmap.Config.ARGB_4444;
	        }
	        else {
	        	conf = Bitmap.Config.ARGB_8888;
	        }

	        // A 100x100 dp bitmap filled with background_color serves as the widget background, so
	        // both transparency and rounded corners can be drawn.
	        Bitmap bitmap = Bitmap.createBitmap(RatesDiagramAdapter.dip2px(100, ctx), RatesDiagramAdapter.dip2px(100, ctx), conf);
	        Canvas canvas = new Canvas(bitmap);
	        Paint paint = new Paint();
	        paint.setStyle(Style.FILL);
	        paint.setColor(background_color);
	        
	        // widget_corners "round" (the default) gives an 8 dp corner radius and the round
	        // border drawable; any other value keeps square corners and the square border.
	        int x_radius = 0, y_radius = 0, border_dip = 0, widget_round_border = R.drawable.widget_square_border;
	        if(sp_default.getString("widget_corners", "round").equals("round")) {
	        	x_radius = 8;
	        	y_radius = 8;
	        	widget_round_border = R.drawable.widget_round_border;
	        }
			// With a border on Android 4.1+, the frame padding is removed and the fill is inset by
			// 2 dp so it does not cover the border, e.g. the fill runs from 2 dp to 98 dp.
			if (show_border) {
				widgetView.setInt(R.id.FrameLayout4, "setBackgroundResource", widget_round_border);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { // на Android 4.1+ убираем отступы рамки и рисуем фон с отступом 2dp
					widgetView.setViewPadding(R.id.FrameLayout4, 0, 0, 0, 0);
					border_dip = 2;
				}
			}else widgetView.setInt(R.id.FrameLayout4, "setBackgroundResource", 0);
			
	        canvas.drawRoundRect(new RectF(RatesDiagramAdapter.dip2px(border_dip, ctx), RatesDiagramAdapter.dip2px(border_dip, ctx), RatesDiagramAdapter.dip2px(100-border_dip, ctx), RatesDiagramAdapter.dip2px(100-border_dip, ctx)), 
	        		RatesDiagramAdapter.dip2px(x_radius, ctx), RatesDiagramAdapter.dip2px(y_radius, ctx), paint);
	        
	        widgetView.setImageViewBitmap(R.id.imageView2, bitmap);
		        
			Intent mainIntent = new Intent(ctx, MainActivity.class);
			mainIntent.setAction("ru.telroria.metals.MAIN");
			mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			mainIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetID);
	        
			// widgetID as request code keeps each widget's PendingIntent separate. PendingIntent
			// matching ignores extras, so with one shared code every widget would reuse the first
			// intent.
			PendingIntent pIntent = PendingIntent.getActivity(ctx, widgetID, mainIntent, 0);
			widgetView.setOnClickPendingIntent(R.id.imageView1, pIntent);
			
			SharedPreferences sp_currrency = ctx.getSharedPreferences("metal_pref", Context.MODE_PRIVATE);
			
			// update_result 1 or 2 shows the error icon, and tapping it broadcasts
			// show_update_description. Otherwise FrameLayout3 gets pIntent, which at this point
			// still opens MainActivity. That is why pIntent is reassigned only after this block.
			if (sp_currrency.getInt("update_result", 0) == 1 || sp_currrency.getInt("update_result", 0) == 2) {
				widgetView.setInt(R.id.FrameLayout3, "setBackgroundResource", R.drawable.ic_error);
				Intent update_descriptionIntent = new Intent(ctx, AutoUpdateReciver.class);
				update_descriptionIntent.setAction("ru.telroria.metals.show_update_description");
				update_descriptionIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
				pIntent = PendingIntent.getBroadcast(ctx, widgetID, update_descriptionIntent, 0);
				widgetView.setOnClickPendingIntent(R.id.FrameLayout3, pIntent);
			}else {
				widgetView.setInt(R.id.FrameLayout3, "setBackgroundResource", 0);
				widgetView.setOnClickPendingIntent(R.id.FrameLayout3, pIntent);
			}
			
			// Настройка виджета
			Intent configIntent = new Intent(ctx, Widget1x1SettingsActivity.class);
			configIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
			configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
			// Tapping FrameLayout2 opens the per-widget settings screen for this id.
			pIntent = PendingIntent.getActivity(ctx, widgetID, configIntent, 0);
			widgetView.setOnClickPendingIntent(R.id.FrameLayout2, pIntent);
			
			// что делает кнопка обновить
			Intent updateIntent = new Intent(ctx, AutoUpdateReciver.class);
			
			// invert_dynamic_color swaps both arrows and colours, so a rise is shown in red and a
			// fall in green.
			int arrow_up = R.drawable.arrow_green;
			int arrow_down = R.drawable.arrow_red;
			int color_up = Color.GREEN;
			int color_down = Color.RED;
			if (sp_default.getBoolean("invert_dynamic_color", false)) {
				arrow_up = R.drawable.arrow_red_up;
				arrow_down = R.drawable.arrow_green_down;
				color_up = Color.RED;
				color_down = Color.GREEN;
			}
			
			// The rate colour and secondary text are reset first so that branches which never set
			// them show white and blank.
			widgetView.setInt(R.id.textView2, "setTextColor", Color.WHITE);
			widgetView.setTextViewText(R.id.textView1, "");
			if (update) {
				updateIntent.setAction("ru.telroria.metals.no_update");
				widgetView.setInt(R.id.FrameLayout1, "setVisibility", View.VISIBLE);
				widgetView.setInt(R.id.FrameLayout2, "setBackgroundResource", R.drawable.arrow_blank);
				widgetView.setImageViewResource(R.id.imageView3, 0);
				widgetView.setTextViewText(R.id.textView3, ctx.getResources().getString(R.string.widget_update));
				widgetView.setTextViewText(R.id.textView2, "------");
			}
			else {
				updateIntent.setAction("ru.telroria.metals.update");
				widgetView.setInt(R.id.FrameLayout1, "setVisibility", View.INVISIBLE);
				widgetView.setImageViewResource(R.id.imageView3, R.drawable.ic_action_settings);
				
				// Reads run inside a transaction that is marked successful and ended below. The
				// first query looks for this code on sel_date.
				dbHelper.openRead();
				
				dbHelper.BeginTransaction();
				
				Cursor	c	= dbHelper.query("date_metals", null, "code=? and date=?", new String[] {String.valueOf(code), sel_date}, null, null, null);
				
				if (c.moveToFirst()) {
					int sellColIndex = c.getColumnIndex("sell");
					int daily_dynamicColIndex = c.getColumnIndex("daily_dynamic_sell");
					
					// Tomorrow mode with tomorrow hidden: today's rate is worked out as tomorrow's
					// sell minus its daily dynamic. For example "75,50" minus "0,30" gives 75.2f,
					// which BigDecimal reads as 75.1999969…; HALF_EVEN at scale 2 turns it into
					// "75,20". A zero dynamic or a parse failure shows dashes.
					if (sp_default.getBoolean("tomorrow_rate", false) && !show_tomorrow_rate) {
						float currency, daily_dynamic;
						try {
							currency = Float.parseFloat(c.getString(sellColIndex).replace(",", "."));
							daily_dynamic = Float.parseFloat(c.getString(daily_dynamicColIndex).replace(",", ".")); // разница с завтрашним днем
							if (daily_dynamic == 0) widgetView.setTextViewText(R.id.textView2, "------");
							else {
								float result = currency-daily_dynamic;
								widgetView.setTextViewText(R.id.textView2, new BigDecimal(result).setScale(2, BigDecimal.ROUND_HALF_EVEN).toString().replace(".", ","));
							}
						} catch (Exception e) {
							widgetView.setTextViewText(R.id.textView2, "------");
						}
					}
					else {
						// The stored sell string is shown unchanged, with a comma decimal
						// separator if the table holds one.
						widgetView.setTextViewText(R.id.textView2, c.getString(sellColIndex));
	
						// The sign of the dynamic picks the arrow and colour. Zero restores the
						// settings icon and white text. dynamic_in_values drops the arrow and
						// shows the signed dynamic text in textView1. A parse failure is swallowed
						// and leaves the plain rate.
						if (show_dynamic) {
							try {
								widgetView.setImageViewResource(R.id.imageView3, 0);
								
								String currency_dd = c.getString(daily_dynamicColIndex);
								float daily_dynamic = Float.parseFloat(currency_dd.replace(",", "."));
								
								if (daily_dynamic < 0) {
									widgetView.setInt(R.id.FrameLayout2, "setBackgroundResource", arrow_down);
									widgetView.setInt(R.id.textView2, "setTextColor", color_down);
								}
								else if (daily_dynamic > 0) {
									widgetView.setInt(R.id.FrameLayout2, "setBackgroundResource", arrow_up);
									widgetView.setInt(R.id.textView2, "setTextColor", color_up);
								}else {
									widgetView.setImageViewResource(R.id.imageView3, R.drawable.ic_action_settings);
									widgetView.setInt(R.id.textView2, "setTextColor", Color.WHITE);
								}
								
								if (dynamic_in_values) {
									widgetView.setInt(R.id.FrameLayout2, "setBackgroundResource", 0);

									widgetView.setTextViewText(R.id.textView1, currency_dd);
									widgetView.setImageViewResource(R.id.imageView3, 0);

									if (daily_dynamic < 0) widgetView.setInt(R.id.textView1, "setTextColor", color_down);
									else if (daily_dynamic > 0) widgetView.setInt(R.id.textView1, "setTextColor", color_up);
								}else widgetView.setTextViewText(R.id.textView1, "");
								
								widgetView.setTextViewText(R.id.textView3, sel_date);
							} catch (Exception e) {
							}
						}
					}
				}
				else if (sp_default.getBoolean("tomorrow_rate", false) && !show_tomorrow_rate || show_today_rate) {
					// Reached with no row for sel_date when in tomorrow mode without tomorrow
					// display, or when show_today_rate is set. Because && binds tighter than ||,
					// show_today_rate alone is enough. The query falls back to yesterday_date,
					// which is today in tomorrow mode.
					Cursor	c1 = dbHelper.query("date_metals", null, "code=? and date=?", new String[] {String.valueOf(code), yesterday_date}, null, null, null);
					if (c1.moveToFirst()) {
						int sellColIndex = c1.getColumnIndex("sell");
						int daily_dynamicColIndex = c1.getColumnIndex("daily_dynamic_sell");
						
						widgetView.setTextViewText(R.id.textView2, c1.getString(sellColIndex));

						if (show_dynamic) {
							try {
								widgetView.setImageViewResource(R.id.imageView3, 0);

								String currency_dd = c1.getString(daily_dynamicColIndex);
								float daily_dynamic = Float.parseFloat(currency_dd.replace(",", "."));
								
								if (daily_dynamic < 0) {
									widgetView.setInt(R.id.FrameLayout2, "setBackgroundResource", arrow_down);
									widgetView.setInt(R.id.textView2, "setTextColor", color_down);
								}
								else if (daily_dynamic > 0) {
									widgetView.setInt(R.id.FrameLayout2, "setBackgroundResource", arrow_up);
									widgetView.setInt(R.id.textView2, "setTextColor", color_up);
								}else {
									widgetView.setImageViewResource(R.id.imageView3, R.drawable.ic_action_settings);
									widgetView.setInt(R.id.textView2, "setTextColor", Color.WHITE);
								}
								
								if (dynamic_in_values) {
									widgetView.setInt(R.id.FrameLayout2, "setBackgroundResource", 0);
									widgetView.setTextViewText(R.id.textView1, currency_dd);
									widgetView.setImageViewResource(R.id.imageView3, 0);

									if (daily_dynamic < 0) widgetView.setInt(R.id.textView1, "setTextColor", color_down);
									else if (daily_dynamic > 0) widgetView.setInt(R.id.textView1, "setTextColor", color_up);
								}else widgetView.setTextViewText(R.id.textView1, "");
								
								// The label names the fallback date so the user can see the rate
								// is not for sel_date.
								widgetView.setTextViewText(R.id.textView3, yesterday_date);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}else widgetView.setTextViewText(R.id.textView3, yesterday_date);
					}
					else {
						// With always_show_rate on, filling the rate is left to
						// MainActivity.ShowAvailableRate. Only the settings icon is set here, and
						// only when dynamics are off. Otherwise dashes mark the missing rate.
						if (sp_default.getBoolean("always_show_rate", false)) {
							if (show_dynamic)
								widgetView.setImageViewResource(R.id.imageView3, 0);
							else widgetView.setImageViewResource(R.id.imageView3, R.drawable.ic_action_settings);
							
							MainActivity.ShowAvailableRate(String.valueOf(code), widgetView, dbHelper, false, dynamic_in_values, show_dynamic, ctx);
						}
						else widgetView.setTextViewText(R.id.textView2, "------");
					}
					c1.close();
				}
				else {				
					// Same handling as the fallback miss, for when no fallback query applies.
					if (sp_default.getBoolean("always_show_rate", false)) {
						if (show_dynamic)
							widgetView.setImageViewResource(R.id.imageView3, 0);
						else widgetView.setImageViewResource(R.id.imageView3, R.drawable.ic_action_settings);
						
						MainActivity.ShowAvailableRate(String.valueOf(code), widgetView, dbHelper, false, dynamic_in_values, show_dynamic, ctx);
					}
					else widgetView.setTextViewText(R.id.textView2, "------");
				}
				c.close();

				// The transaction is closed before the adapter so the read completes before the
				// connection is released.
				dbHelper.SetTransactionSuccessful();
				dbHelper.EndTransaction();
				
		        dbHelper.close();
			}
	
			// Sizes are applied after every branch. The user's rate colour overrides the dynamic
			// colours unless both daily_dynamic and dynamic_paint_rate are on, so rise and fall
			// colours survive only then.
			widgetView.setFloat(R.id.textView2, "setTextSize", rate_font_size);
			if (!sp_default.getBoolean("daily_dynamic", true)) widgetView.setInt(R.id.textView2, "setTextColor", rate_font_color);
			else if (!sp_default.getBoolean("dynamic_paint_rate", false))
				widgetView.setInt(R.id.textView2, "setTextColor", rate_font_color);
			
			widgetView.setFloat(R.id.textView1, "setTextSize", text_font_size);
			widgetView.setFloat(R.id.textView3, "setTextSize", text_font_size);
			widgetView.setInt(R.id.textView3, "setTextColor", text_font_color);
	
			// Tapping the rate broadcasts update (or no_update while updating) with this widget id
			// to AutoUpdateReciver.
			updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
			pIntent = PendingIntent.getBroadcast(ctx, widgetID, updateIntent, 0);
			widgetView.setOnClickPendingIntent(R.id.textView2, pIntent);
	
			// The whole RemoteViews replaces the widget's previous view, so every view must be set
			// above on each call.
			appWidgetManager.updateAppWidget(widgetID, widgetView);
		}
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class turns widget broadcasts into the onUpdate, onDeleted, onEnabled and
		// onDisabled calls above.
		super.onReceive(context, intent);
	}
	
	// находит все виджеты 1x1 и обновляет их
	public static void RefreshWidgets(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
        ComponentName thisAppWidget = new ComponentName(ctx.getPackageName(), MetalWidget1x1.class.getName());
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
        // An empty id array, with no 1x1 widgets placed, makes the loop do nothing. The same
        // widget_pref file as onUpdate is passed so both paths render alike.
        int[] ids = appWidgetManager.getAppWidgetIds(thisAppWidget);
     
        for (int appWidgetId : ids) {
        	updateWidget(ctx, appWidgetManager, sp, appWidgetId);
        }
	}
}
