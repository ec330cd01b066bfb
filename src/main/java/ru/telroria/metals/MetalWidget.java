/*
 * Renders a home-screen widget showing one metal's rate. Each widget's settings live in the
 * "widget_pref" file under keys made of a name plus the widget id. App-wide options come from the
 * default shared preferences, and rate rows come from the "date_metals" table through
 * DatabaseAdapter. Both onUpdate and RefreshWidgets send every widget id through updateWidget,
 * which builds a RemoteViews, draws the background bitmap, wires the tap intents, picks which
 * day's row to show and hands the views to AppWidgetManager. The static update flag switches every
 * widget into a placeholder "updating" state.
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
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.math.BigDecimal;
import java.util.Locale;

public class MetalWidget extends AppWidgetProvider {

    /**
     * Reassigned from the default preferences at the start of each updateWidget call and then read
     * throughout that call.
     */
    static SharedPreferences sp_default;
    /**
     * While true, updateWidget draws placeholders, skips the database and makes a rate tap send
     * no_update instead of update. Nothing in this class sets it, so it stays false unless other
     * code changes it.
     */
    static Boolean update=false;

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // The same per-widget file that updateWidget reads from and onDeleted clears.
        SharedPreferences sp = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);

        for (int id : appWidgetIds) {
            updateWidget(context, appWidgetManager, sp, id);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // Когда удаляем виджеты - удаляем и их настройки
        SharedPreferences.Editor editor = context.getSharedPreferences("widget_pref",
                Context.MODE_PRIVATE).edit();
        for (int widgetID : appWidgetIds) {
            // Keys are the setting name followed by the id, so widget 17 uses "code17", "alpha17"
            // and so on. Any per-widget key stored elsewhere but left out of this list stays in
            // the file after its widget is gone.
            editor.remove("code" + widgetID);
            editor.remove("nominal" + widgetID);//номинал
            editor.remove("char_code" + widgetID);//код
            editor.remove("name" + widgetID);//имя элемента

            editor.remove("alpha" + widgetID);
            editor.remove("background_color" + widgetID);
            editor.remove("rate_font_size" + widgetID);
            editor.remove("rate_font_color" + widgetID);
            editor.remove("text_font_size" + widgetID);
            editor.remove("text_font_color" + widgetID);
            editor.remove("position" + widgetID);
            editor.remove("show_border" + widgetID);
            editor.remove("show_dynamic" + widgetID);

            editor.remove("tomorrow_rate" + widgetID);//значение завтрашнего курса
            editor.remove("today_rate" + widgetID);
        }
        // commit writes synchronously, so the keys are gone before this callback returns.
        editor.commit();
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }
    /**
     * Converts density-independent pixels to pixels for the current display and truncates to int.
     * On a display with density 2.0, 240 dip gives 480.
     */
    static int dip2px(int dip, Context context)
    {
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }
    /**
     * The NewApi suppression covers setViewPadding, which is only called behind the JELLY_BEAN
     * check further down.
     */
    @SuppressLint("NewApi")
    static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                              SharedPreferences sp, int widgetID) {

        DatabaseAdapter db_adapter=new DatabaseAdapter(context);
        // With no stored settings, code falls back to 0 and char_code to null. A null char_code
        // ends the method early, so the widget keeps whatever views it showed before.
        int code=sp.getInt("code" + widgetID, 0);
        String char_code=sp.getString("char_code" + widgetID, null);
        String name=sp.getString("name" + widgetID, null);
        int alpha=sp.getInt("alpha" + widgetID, 255);
        int default_rate_font_size=20;
        int default_text_font_size=10;
        // These defaults apply only when the widget has no stored size: 20 and 10 in portrait, 18
        // and 8 in landscape.
        if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            default_rate_font_size=18;
            default_text_font_size=8;
        }
        int background_color=sp.getInt("background_color" + widgetID, Color.BLACK);
        // Any alpha below full opacity replaces the stored color with translucent black. For
        // example, alpha 128 gives argb(128,0,0,0), so a custom background color only shows at
        // alpha 255.
        if(alpha!=255)
        {
            background_color = Color.argb(alpha, 0, 0, 0);
        }
        int rate_font_size=sp.getInt("rate_font_size" + widgetID, default_rate_font_size);
        int rate_font_color=sp.getInt("rate_font_color" + widgetID, Color.WHITE);
        int text_font_size=sp.getInt("text_font_size" + widgetID, default_text_font_size);
        int text_font_color=sp.getInt("text_font_color" + widgetID, Color.WHITE);
        Boolean show_border=sp.getBoolean("show_border" + widgetID, false);

        if(char_code==null)//Бывает когда настройки обнулятся то char_code не найдет и котировка пропадет
            return;
        String day;
        sp_default = PreferenceManager.getDefaultSharedPreferences(context);
        Boolean daily_dynamic=sp_default.getBoolean("daily_dynamic", true);
        // The locale is set before any string resource is loaded below, so the caption and the
        // update text use the chosen language.
        String my_locale=sp_default.getString("app_language", "default");
        if(my_locale.equals("default"))
            my_locale=MetalApplication.default_lang;
        MetalApplication.SetLocale(context,new Locale(my_locale));
        Boolean tomorrow_rate=false,today_rate=false;
        // предыдущий день относительно отображаемого
        String yesterday;
        // In tomorrow mode the shown day is tomorrow and "yesterday" becomes today. The per-widget
        // tomorrow_rate and today_rate flags are read only in this mode; otherwise both stay
        // false.
        if(sp_default.getBoolean("tomorrow_rate", false))
        {
            day=DateAdapter.GetTomorrowDateInFormat();
            tomorrow_rate=sp.getBoolean("tomorrow_rate"+widgetID,false);
            today_rate=sp.getBoolean("today_rate"+widgetID,false);
            yesterday=DateAdapter.GetCurrentDateInFormat();
        }
        else
        {
            day=DateAdapter.GetCurrentDateInFormat();
            yesterday=DateAdapter.GetYesterdayDateInFormat();
        }

        RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        // Clears any arrow left from an earlier render before a new one may be set further down.
        v.setInt(R.id.FrameLayout2, "setBackgroundResource", 0);

            v.setTextViewText(R.id.textView1, char_code);

        //-----Заголовок------
        v.setTextViewText(R.id.textView4, context.getResources().getString(R.string.widget_caption) + " " + RatesDiagramAdapter.GetName(String.valueOf(code),name,context) + ":");
        //---------------------
        // Дата
            v.setTextViewText(R.id.textView3, day);
        // In tomorrow mode, a widget not set to show tomorrow's rate labels itself with today's
        // date instead.
        if(sp_default.getBoolean("tomorrow_rate", false) && tomorrow_rate==false)
            v.setTextViewText(R.id.textView3,yesterday);
        v.setImageViewResource(R.id.imageView1, MainActivity.GetPictogrammOfMetal(char_code,context));

        //------------------------------------------------------------------------------------------
        // Создадим подходящий Bitmap
        Bitmap.Config conf;
        // HONEYCOMB and older get the smaller 16-bit-per-pixel config.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB)
            conf= Bitmap.Config.ARGB_4444;
        else
            conf= Bitmap.Config.ARGB_8888;
        // The background is drawn into a fixed 240 by 120 dip bitmap that the layout's image view
        // displays.
        Bitmap bitmap = Bitmap.createBitmap(RatesDiagramAdapter.dip2px(240,context), RatesDiagramAdapter.dip2px(120,context), conf);
        // и создадим Canvas с предварительно созданной палитрой для рисования
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(background_color);

        int resRound;
        int div;
        int corrector;
        // Round corners use an 8 dip radius; any other value draws square corners with radius 0.
        if(sp_default.getString("widget_corners", "round").equals("round"))
        {
            resRound=R.drawable.widget_round_border;
            div=8;
        }
        else
        {
            resRound=R.drawable.widget_square_border;
            div=0;
        }
        if(show_border==true)
        {
            v.setInt(R.id.FrameLayout4, "setBackgroundResource", resRound);
            // setViewPadding exists only from JELLY_BEAN on. There the fill is inset by 2 dip so
            // it sits inside the border drawable, for example spanning 2..238 by 2..118 dip.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                v.setViewPadding(R.id.FrameLayout4,0,0,0,0);
                corrector=2;
            }
            else
                corrector=0;
        }
        else
        {
            v.setInt(R.id.FrameLayout4, "setBackgroundResource", 0);
            corrector=0;
        }
        // Both the inset and the corner radius go through the same dip-to-pixel conversion as the
        // bitmap size, so the shape scales with it.
        canvas.drawRoundRect(new RectF(RatesDiagramAdapter.dip2px(corrector,context), RatesDiagramAdapter.dip2px(corrector,context), RatesDiagramAdapter.dip2px((240-corrector),context), RatesDiagramAdapter.dip2px((120-corrector),context)),RatesDiagramAdapter.dip2px(div,context), RatesDiagramAdapter.dip2px(div,context), paint);

        v.setImageViewBitmap(R.id.imageView2,bitmap);

        //-----Настраиваем нажатие на иконку-----
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("ru.telroria.metals.MAIN");
        // An open MainActivity is brought forward, not stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS , widgetID);
        // Using the widget id as request code keeps the PendingIntents of different widgets apart.
        PendingIntent piMain = PendingIntent.getActivity(context, widgetID, intent, 0);
        v.setOnClickPendingIntent(R.id.imageView1, piMain);
        //---------------------------------------
        SharedPreferences tempSP = context.getSharedPreferences("metal_pref", Context.MODE_PRIVATE);
        // An error icon tap sends show_update_description with this widget's id. Without an error,
        // the same area opens the main screen, like the metal icon.
        if(tempSP.getInt("update_result",0)==1 || tempSP.getInt("update_result",0)==2)//если была ошибка
        {
            v.setInt(R.id.FrameLayout3, "setBackgroundResource", R.drawable.ic_error);
            Intent intent1 = new Intent(context, AutoUpdateReciver.class);
            intent1.setAction("ru.telroria.metals.show_update_description");
            intent1.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,widgetID);
            PendingIntent pent=PendingIntent.getBroadcast(context, widgetID, intent1, 0);
            v.setOnClickPendingIntent(R.id.FrameLayout3, pent);

        }
        else
        {
            v.setInt(R.id.FrameLayout3, "setBackgroundResource", 0);
            v.setOnClickPendingIntent(R.id.FrameLayout3, piMain);
        }


        // Настраиваем нажатие на textView1 и FrameLayout2 для настроек виджета
        Intent intent1 = new Intent(context, WidgetSettingsActivity.class);
        // Sends the widget id with the configure action so the settings screen opens for this
        // widget.
        intent1.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        intent1.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,widgetID);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, widgetID, intent1, 0);
        v.setOnClickPendingIntent(R.id.textView1, pendingIntent);
        v.setOnClickPendingIntent(R.id.FrameLayout2, pendingIntent);

        int arrow_up=R.drawable.arrow_green;
        int arrow_down=R.drawable.arrow_red;
        int color_up=Color.GREEN;
        int color_down=Color.RED;
        // Inverting swaps the meaning: a rise gets the red up arrow and red text, a fall gets the
        // green down arrow and green text.
        if(sp_default.getBoolean("invert_dynamic_color", false))//Нужно ли изменить цвета стрелок
        {
            arrow_up=R.drawable.arrow_red_up;
            arrow_down=R.drawable.arrow_green_down;
            color_up=Color.RED;
            color_down=Color.GREEN;
        }
        //ЦЕНА
        v.setInt(R.id.textView2,"setTextColor",Color.WHITE);
        // Updating state: shows FrameLayout1, blanks the arrow and the settings icon, puts the
        // update text in the date label and dashes in place of the rate, all without touching the
        // database.
        if(update==true)
        {
            v.setInt(R.id.FrameLayout1, "setVisibility", View.VISIBLE);
            v.setInt(R.id.FrameLayout2, "setBackgroundResource", R.drawable.arrow_blank);//Сбрасываем стрелки при обновлении

            v.setImageViewResource(R.id.imageView3, 0);
            v.setTextViewText(R.id.textView3,context.getResources().getString(R.string.widget_update));
            v.setTextViewText(R.id.textView2,"------");

        }
        else
        {
            v.setInt(R.id.FrameLayout1, "setVisibility", View.INVISIBLE);
            v.setImageViewResource(R.id.imageView3, R.drawable.ic_action_settings);
            // The adapter stays open inside one transaction until the end of this branch. Every
            // path, including ShowAvailableRate, runs inside it.
            db_adapter.openRead();
            db_adapter.BeginTransaction();
            // Looks up the row for this metal's code on the shown day, which is tomorrow in
            // tomorrow mode and today otherwise.
            Cursor c = db_adapter.query("date_metals", null, "code=? and date=?", new String[]{ String.valueOf(code),day }, null, null, null);
            if (c.moveToFirst()) {
                int sellIndex = c.getColumnIndex("sell");
                int daily_dynamic_sellIndex = c.getColumnIndex("daily_dynamic_sell");
                // Tomorrow's row exists but this widget shows today's rate, so today's value is
                // rebuilt as sell minus daily_dynamic_sell. For example, "85,40" minus "1,15"
                // gives about 84.25, rounded half-even to two places and shown as "84,25". No
                // arrow is drawn in this case.
                if(sp_default.getBoolean("tomorrow_rate", false) && tomorrow_rate==false)
                {
                    try
                    {
                        float rate=Float.parseFloat((c.getString(sellIndex).replace(",",".")));
                        float dynam=Float.parseFloat((c.getString(daily_dynamic_sellIndex).replace(",",".")));
                        // A zero difference, or a parse failure such as a null column, shows
                        // dashes instead of a number.
                        if(dynam==0)
                        {
                            v.setTextViewText(R.id.textView2,"------");
                        }
                        else
                        {
                            v.setTextViewText(R.id.textView2,new BigDecimal(rate-dynam).setScale(2, BigDecimal.ROUND_HALF_EVEN).toString().replace(".",","));
                        }
                    }
                    catch(Exception e)
                    {
                        v.setTextViewText(R.id.textView2,"------");
                    }
                }
                else
                {
                    // The stored sell string is shown unchanged, with its own decimal separator.
                    v.setTextViewText(R.id.textView2, c.getString(sellIndex));
                    if (daily_dynamic == true) {
                        try {
                            v.setImageViewResource(R.id.imageView3, 0);

                            String temp_daily_dynamic = c.getString(daily_dynamic_sellIndex);
                            float dinam_val = Float.parseFloat(temp_daily_dynamic.replace(",", "."));
                            // The sign of the stored difference picks the arrow and text color. A
                            // zero difference shows white text and brings back the settings icon.
                            if (dinam_val < 0) {
                                v.setInt(R.id.FrameLayout2, "setBackgroundResource", arrow_down);
                                v.setInt(R.id.textView2, "setTextColor", color_down);
                            } else if (dinam_val > 0) {
                                v.setInt(R.id.FrameLayout2, "setBackgroundResource", arrow_up);
                                v.setInt(R.id.textView2, "setTextColor", color_up);
                            } else {
                                v.setInt(R.id.textView2, "setTextColor", Color.WHITE);
                                v.setImageViewResource(R.id.imageView3, R.drawable.ic_action_settings);
                            }

                            // The date label gets the raw stored difference in parentheses after
                            // the day. On a parse failure, the settings made before it remain and
                            // only the stack trace is printed.
                            v.setTextViewText(R.id.textView3, day + " (" + temp_daily_dynamic + ")");
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            } else if(sp_default.getBoolean("tomorrow_rate", false) && tomorrow_rate==false || today_rate==true) {
                // In tomorrow mode, "yesterday" holds today's date, so this query returns today's
                // row.
                Cursor c1 = db_adapter.query("date_metals", null, "code=? and date=?", new String[]{ String.valueOf(code), yesterday }, null, null, null);
                if (c1.moveToFirst()) {
                    int sellIndex = c1.getColumnIndex("sell");
                    int daily_dynamic_sellIndex = c1.getColumnIndex("daily_dynamic_sell");
                    v.setTextViewText(R.id.textView2, c1.getString(sellIndex));
                    if (daily_dynamic == true) {
                        try {
                            v.setImageViewResource(R.id.imageView3, 0);
                            // Same arrow and color logic as for the shown day, except the label
                            // carries the fallback date.
                            String temp_daily_dynamic = c1.getString(daily_dynamic_sellIndex);//узнаем разницу между курсами
                            float dinam_val = Float.parseFloat((temp_daily_dynamic).replace(",", "."));
                            if (dinam_val < 0) {
                                v.setInt(R.id.FrameLayout2, "setBackgroundResource", arrow_down);
                                v.setInt(R.id.textView2, "setTextColor", color_down);
                            } else if (dinam_val > 0) {
                                v.setInt(R.id.FrameLayout2, "setBackgroundResource", arrow_up);
                                v.setInt(R.id.textView2, "setTextColor", color_up);
                            } else {
                                v.setImageViewResource(R.id.imageView3, R.drawable.ic_action_settings);
                                v.setInt(R.id.textView2, "setTextColor", Color.WHITE);
                            }
                            v.setTextViewText(R.id.textView3, yesterday + " (" + temp_daily_dynamic + ")");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else
                        v.setTextViewText(R.id.textView3, yesterday);
                }
                else
                //если ни сегодняшней ни вчерашней цены нет но установлено показать хоть какую-нибудь
                {
                    // Hands the shared adapter, still inside the open transaction, to
                    // MainActivity.ShowAvailableRate. The settings icon is hidden only when
                    // dynamics are on.
                    if (sp_default.getBoolean("always_show_rate", false))//если всегда показывать последний курс
                    {
                        if (daily_dynamic == true) {
                            v.setImageViewResource(R.id.imageView3, 0);
                        }
                        else
                        {
                            v.setImageViewResource(R.id.imageView3, R.drawable.ic_action_settings);
                        }
                        MainActivity.ShowAvailableRate(String.valueOf(code),v, db_adapter,true,daily_dynamic,false,context);
                    }
                    else // не показывать более старые
                    {
                        v.setTextViewText(R.id.textView2, "------");
                    }
                }
                // Closed after both inner branches, while the adapter is still open.
                c1.close();
            } else {
                // Reached when no row exists for the shown day and the previous-day fallback does
                // not apply.
                if (sp_default.getBoolean("always_show_rate", false))//если всегда показывать последний курс
                {
                    if (daily_dynamic == true) {
                        v.setImageViewResource(R.id.imageView3, 0);
                    }
                    else
                    {
                        v.setImageViewResource(R.id.imageView3, R.drawable.ic_action_settings);
                    }
                    MainActivity.ShowAvailableRate(String.valueOf(code),v, db_adapter,true,daily_dynamic,false,context);
                }
                else // не показывать более старые
                {
                    v.setTextViewText(R.id.textView2, "------");
                }
            }

            c.close();

            // The transaction is marked successful and ended before closing, the order the
            // adapter's begin call expects.
            db_adapter.SetTransactionSuccessful();
            db_adapter.EndTransaction();
            db_adapter.close();
        }
        // Font size applies in every state, including the updating placeholder.
        v.setFloat(R.id.textView2,"setTextSize",rate_font_size);
        // The widget's own rate color replaces the rise/fall coloring unless both daily_dynamic
        // and dynamic_paint_rate are on.
        if(!sp_default.getBoolean("daily_dynamic", true))
        {
            v.setInt(R.id.textView2,"setTextColor",rate_font_color);
        }
        else if(!sp_default.getBoolean("dynamic_paint_rate", false))
        {
            v.setInt(R.id.textView2,"setTextColor",rate_font_color);
        }
        //----------------------------
        v.setFloat(R.id.textView4,"setTextSize",text_font_size);
        v.setInt(R.id.textView4,"setTextColor",text_font_color);
        v.setFloat(R.id.textView3,"setTextSize",text_font_size); //date
        v.setInt(R.id.textView3,"setTextColor",text_font_color);
        v.setInt(R.id.textView1,"setTextColor",text_font_color);

        Intent intent2 = new Intent(context, AutoUpdateReciver.class);
        // A rate tap asks AutoUpdateReciver to refresh. While an update is already showing, it
        // sends no_update instead.
        if(update==true)
        {
            intent2.setAction("ru.telroria.metals.no_update");
        }
        else
        {
            intent2.setAction("ru.telroria.metals.update");
        }

        intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID , widgetID);
        v.setOnClickPendingIntent(R.id.textView2, PendingIntent.getBroadcast(context, widgetID, intent2, 0));

        // Replaces the whole widget layout with these views, so every view property must be set on
        // each call.
        appWidgetManager.updateAppWidget(widgetID, v);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    /**
     * Redraws every placed instance of this provider by the same path as onUpdate, without waiting
     * for a system update broadcast.
     */
    public static void RefreshWidgets(Context context)//глобально обновляем все виджеты
    {
        SharedPreferences sp = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
        ComponentName thisWidget = new ComponentName(context, MetalWidget.class);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        for (int id : appWidgetIds) {
            updateWidget(context, appWidgetManager, sp, id);
        }
    }
}
