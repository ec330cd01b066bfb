package ru.telroria.metals;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import com.androidplot.xy.XYPlot;

import java.util.Calendar;
import java.util.Locale;

public class MetalWidget4x2Diagram extends AppWidgetProvider {

	/**
	 * Set nowhere in this file and not read by updateWidget.
	 */
	static Context cont; //контекст
	/**
	 * Shared by every instance. updateWidget assigns it before reading "widget_corners", so it
	 * must not be read before the first update.
	 */
	static SharedPreferences sp_default;
	/**
	 * One flag for all instances of this widget. While it is true, every redraw shows the spinner
	 * and the "updating" text instead of the diagram and the date.
	 */
	static boolean update=false;

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        SharedPreferences widget_pref = context.getSharedPreferences(
                "widget_pref", Activity.MODE_PRIVATE); //находим SharedPreferences в режим приватного доступа
        for (int widgetID : appWidgetIds) { //проходимся по массиву appWidgetIds - массив ID существующих объектов текущего AppWidgetProvider
            updateWidget(context, appWidgetManager, widget_pref, widgetID); //обновляем информацию в каждом экземпляре
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Runs for each removed instance, so that its preferences do not remain under a widget ID
        // that is later reused.
        super.onDeleted(context, appWidgetIds);  //вызывается при удалении виджета с экрана для очистки SharedPreferences по ID
        SharedPreferences.Editor editor = context.getSharedPreferences("widget_pref",
                Activity.MODE_PRIVATE).edit(); //получаем редактор файла настроек виджетов
        for (int widgetID : appWidgetIds) {
            editor.remove("code"+widgetID); //очищаем SharedPreferences от информации по данному id, которое передали
            editor.remove("char_code"+widgetID);
            editor.remove("name"+widgetID);
            editor.remove("alpha"+widgetID);
            editor.remove("background_color"+widgetID);
            editor.remove("text_font_size"+widgetID);
            editor.remove("text_font_color"+widgetID);
            editor.remove("line_color"+widgetID);
            editor.remove("fill_color"+widgetID);
            editor.remove("factor"+widgetID);
            editor.remove("position"+widgetID);
            editor.remove("position_two"+widgetID);
            editor.remove("show_border"+widgetID);
            editor.remove("show_point_value"+widgetID);
            editor.remove("period_value"+widgetID);
            editor.remove("period_name"+widgetID);
        }
        // commit() writes synchronously, so the removal is stored before the callback returns.
        editor.commit(); // сохранение изменений
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    } // конец жизненного цикла

    @SuppressLint("NewApi")
	static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                             SharedPreferences widget_pref, int widgetID) { //принимает активити или сервис, шаредпреф, а также id
        // Every per-widget value is stored under its key name plus the widget ID. onDeleted must
        // remove this same set of keys.
        String code_metal = widget_pref.getString("code" + widgetID, null); // извлекаем из шаредпрефов
        String name_metal = widget_pref.getString("name" + widgetID, null);
        String char_code_metal = widget_pref.getString("char_code" + widgetID, null);
        String period_value = widget_pref.getString("period_value" + widgetID, null);
        int alpha = widget_pref.getInt("alpha"+widgetID, 255);
        int text_font_size = widget_pref.getInt("text_font_size"+widgetID, 10);
        int text_font_color = widget_pref.getInt("text_font_color"+widgetID, Color.WHITE);
        int line_color = widget_pref.getInt("line_color"+widgetID, Color.rgb(255, 255, 0));
        int fill_color = widget_pref.getInt("fill_color"+widgetID, Color.rgb(255, 255, 0));
        // A stored 0 means "not configured", so the dimension resource is used instead. A factor
        // of 0 can therefore never be kept.
        int factor = widget_pref.getInt("factor"+widgetID, 0);
        if (factor == 0) factor = (int) context.getResources().getDimension(R.dimen.factor_diagram);
        int background_color = widget_pref.getInt("background_color" + widgetID,
                Color.BLACK);
        boolean show_border = widget_pref.getBoolean("show_border"+widgetID, false);
        boolean show_point_value = widget_pref.getBoolean("show_point_value"+widgetID, false);
        // A widget with no saved metal code is left untouched, and no views are sent for it.
        if (code_metal == null) return;

        //Устанавливаем локаль по-умолчанию
        String default_lang;
        sp_default = PreferenceManager.getDefaultSharedPreferences(context);
        default_lang = sp_default.getString("app_language", "default");
        // The locale is applied before any string resource is loaded, so the plot title, "today"
        // and the update text use the chosen app language.
        if(default_lang.equals("default")) default_lang = MetalApplication.default_lang; // получаем системную локаль и устанавливаем ее
        Locale dfl = new Locale(default_lang);
        MetalApplication.SetLocale(context, dfl);

        RemoteViews rv_widget = new RemoteViews(context.getPackageName(),
                R.layout.widget4x2_diagram_layout); //создаем обьект RemoteView
        rv_widget.setInt(R.id.FrameLayout1, "setVisibility", View.VISIBLE);

//переход к макету активити настроек по тапу на символ настроек
        Intent intent = new Intent(context,
                Widget4x2DiagramSettingsActivity.class); // переход в настройки
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE); // действие настройки виджета
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID); // передаем параметры виджета
        // Using the widget ID as the request code keeps each instance's PendingIntents apart. The
        // three activity intents here differ in target class and action, so they do not replace
        // each other.
        PendingIntent pIntent = PendingIntent.getActivity(context, widgetID,  // в одном приложении может быть сразу несколько виджетов
                intent, 0);  //PendingIntent используем для отсроченного выполнения операции, чтобы из виджета перейти на activity
        rv_widget.setOnClickPendingIntent(R.id.imageView3, pIntent); //задаем действие для PendingIntent

//переход к макету активити MainActivity по тапу на символ металла
        intent = new Intent(context, MainActivity.class);
        intent.setAction("ru.telroria.metals.MAIN"); // установим действие открытия главной активности.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID); // передаем параметры виджета
        pIntent = PendingIntent.getActivity(context, widgetID,
                intent, 0);
        rv_widget.setOnClickPendingIntent(R.id.imageView4, pIntent);

//переход к макету активити RatesDiagramActivity по тапу на диаграмму
        intent = new Intent(context, RatesDiagramActivity.class);
        intent.setAction("ru.telroria.metals.rate.dynamics.diagram"); // установим действие открытия активити RatesDiagramActivity.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
        pIntent = PendingIntent.getActivity(context, widgetID,
                intent, 0);
        rv_widget.setOnClickPendingIntent(R.id.imageView1, pIntent);
        rv_widget.setInt(R.id.FrameLayout1, "setVisibility", View.INVISIBLE);

//установим обработчик нажатия на графике (обновление данных)  
        intent = new Intent(context, UpdateRatesDiagramReciver.class);
        intent.setAction("ru.telroria.metals.update.rate.dynamics.diagram");
//скрываем диаграмму и отображаем спинер, если находимся в режиме обновления диаграммы, или диаграмму, если не находимся в режиме обновления       
        if (update) {
            rv_widget.setInt(R.id.imageView1, "setVisibility", View.GONE);
            rv_widget.setInt(R.id.FrameLayout1, "setVisibility", View.VISIBLE);
        } else {
            rv_widget.setInt(R.id.imageView1, "setVisibility", View.VISIBLE);
            rv_widget.setInt(R.id.FrameLayout1, "setVisibility", View.INVISIBLE);
        }
//передаем данные в broadcastReceiver для обновления диаграммы
        intent.putExtra("code", code_metal);
        intent.putExtra("char_code", char_code_metal);
        intent.putExtra("day_count", period_value);
        pIntent = PendingIntent.getBroadcast(context, widgetID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv_widget.setOnClickPendingIntent(R.id.textView2, pIntent);

//создание диаграммы
        XYPlot p = new XYPlot(context,
                context.getResources().getString( R.string.title_rates_dynamic));
        p.setDrawingCacheEnabled(true);
        // period_value must hold a decimal number of days. Long.parseLong throws on null or
        // non-numeric text. A null bitmap leaves imageView1 unchanged.
        Bitmap bmp = RatesDiagramAdapter.GetDynamicRateDiagramXY(p, null, code_metal, name_metal, char_code_metal, Long.parseLong(period_value), 
        	alpha, background_color, factor, text_font_size, text_font_color, line_color, fill_color, show_point_value, context);
        if (bmp != null)  rv_widget.setImageViewBitmap(R.id.imageView1, bmp);
        
//создадим битмап фона виджета
        Bitmap.Config bmpConfig;
        // ARGB_4444 uses 2 bytes per pixel instead of 4. If dip2px gives 640x320 px, ARGB_8888
        // needs 819,200 bytes and ARGB_4444 needs 409,600.
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.HONEYCOMB) // если Android 3.x.x и ниже
        	bmpConfig = Bitmap.Config.ARGB_4444;
        else
          	bmpConfig = Bitmap.Config.ARGB_8888;     
        Bitmap bitmap = Bitmap.createBitmap(RatesDiagramAdapter.dip2px( 320, context), RatesDiagramAdapter.dip2px(160, context), bmpConfig); 
       
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(background_color);
        
        int border_res = R.drawable.widget_square_border;
    	int radius_dip = 0;
        // Any value other than "round" gives square corners with radius 0. The 5 dip radius goes
        // with the round border drawable.
        if (sp_default.getString("widget_corners", "round").equals("round")) {
        	border_res = R.drawable.widget_round_border;
        	radius_dip = 5;
        }
    	
//если нужно отображать бордюр, то отображаем, иначе убираем фон рамки
          
        int edge = 0;
        if (show_border) {
        	rv_widget.setInt(R.id.FrameLayout4, "setBackgroundResource", border_res);
        	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) { //начиная с Android 4.1.x Jelly Bean
        		rv_widget.setViewPadding(R.id.FrameLayout4, 0, 0, 0, 0);
        		// The frame's padding is removed here, so the background is inset 2 dip on every
        		// side to stay inside the border. For example, it is drawn from 2,2 to 318,158
        		// dip.
        		edge = 2;
        	}
        }
        else rv_widget.setInt(R.id.FrameLayout4, "setBackgroundResource", 0);
       
        canvas.drawRoundRect(new RectF(RatesDiagramAdapter.dip2px(edge, context), RatesDiagramAdapter.dip2px(edge, context), RatesDiagramAdapter.dip2px( 320-edge, context), RatesDiagramAdapter.dip2px(160-edge, context)),
        	RatesDiagramAdapter.dip2px(radius_dip, context), RatesDiagramAdapter.dip2px(radius_dip, context), paint);
        
        rv_widget.setImageViewBitmap(R.id.imageView2, bitmap);
        rv_widget.setTextColor(R.id.textView2, text_font_color);
        rv_widget.setTextColor(R.id.textView3, text_font_color);
//отображение пиктограммы металла
        rv_widget.setImageViewResource(R.id.imageView4, MainActivity.GetPictogrammOfMetal(char_code_metal, context));
//отображаем текущую дату
        Calendar calendar = Calendar.getInstance();
        String date_text2;
        // Calendar.getDisplayName exists only from API 9. Older systems take the weekday name from
        // MainActivity.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD){
        	String name_of_week = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
        	date_text2 = ", " + name_of_week;
        } else date_text2 = ", " + MainActivity.ReturnNameOfWeek(context);        
        rv_widget.setTextViewText(R.id.textView3,  context.getResources().getString(R.string.title_today));  
        if (update) rv_widget.setTextViewText(R.id.textView2,  context.getResources().getString( R.string.widget_update));
        else rv_widget.setTextViewText( R.id.textView2,  DateAdapter.GetCurrentDateInFormat() + date_text2);
//передача объекта в менеджер виджетов
        appWidgetManager.updateAppWidget(widgetID, rv_widget);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }
    
    /**
     * Redraws every instance of this provider, for example after the update flag changes. It reads
     * the same "widget_pref" file as onUpdate.
     */
    public static void RefreshWidgets(Context context){
    	SharedPreferences sp = context.getSharedPreferences(
                "widget_pref", Activity.MODE_PRIVATE); //находим SharedPreferences в режим приватного доступа
        ComponentName componentName = new ComponentName(context, MetalWidget4x2Diagram.class); //извлекаем имя класса этого AppWidgetProvider
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);  // по имени виджета извлекаем все его экземпляры и работаем с каждым отдельно
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName); //в массив appWidgetIds передаем массив ID существующих экземпляров этого AppWidgetProvider
        for (int widgetID : appWidgetIds) {
            updateWidget(context, appWidgetManager, sp, widgetID); //обновляем информацию в каждом экземпляре
        }
    }   
}
