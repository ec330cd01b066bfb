/*
 * Lets the user set up one 4x2 diagram home-screen widget and shows a live preview of it. Settings
 * are read from the "widget_pref" preferences under keys ending in the widget id, and each control
 * writes into fields that GetDiagram reads to redraw the preview bitmap. onCreate applies the
 * theme before super.onCreate. On first start it launches a task activity, and RefreshActivity
 * runs from onActivityResult only when that activity returns code 3. The result stays
 * RESULT_CANCELED until SetWidgwt writes every setting, sets RESULT_OK and refreshes the widget.
 */
package ru.telroria.metals;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.androidplot.xy.XYPlot;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds one widget's settings in fields while the screen is open; nothing is written to
 * preferences until the floating button is pressed.
 */
public class Widget4x2DiagramSettingsActivity extends AppCompatActivity {
    Button my_button1;
    Button my_button2;
    Button my_button3;
    Button my_button4;
    CoordinatorLayout rootView;
    String app_theme;
    TextView my_textView;
    ImageView image_view;
    /**
     * Id of the widget being configured; it is appended to every preference key, so "alpha" for
     * widget 7 is stored as "alpha7".
     */
    int widgetID = 0;
    Intent resultValue;
    FrameLayout background;
    CheckBox check_box;
    CheckBox check_box1;
    boolean show_point_value;
    SeekBar my_SeekBar;
    SeekBar my_SeekBar2;
    SeekBar my_SeekBar3;
    Spinner my_spinner;
    Spinner my_spinner2;
    /**
     * Static, so the value chosen for the current theme is shared by every instance of this class.
     */
    static int icon_color = Color.LTGRAY;
    TextView TextView09, TextView10;
    LinearLayout border;
    int accent_color;
    /**
     * Square frame by default; onCreate swaps in the round one when the app-wide "widget_corners"
     * preference is "round".
     */
    int widget_border = R.drawable.widget_square_border;
    /**
     * alpha runs 0..255 where 255 is opaque; factor and text_font_size mirror the scale and
     * font-size seek bars.
     */
    int background_color, alpha, factor, text_font_size, text_font_color, line_color, fill_color;
    /**
     * sp holds per-widget values, while sp_default holds app-wide choices such as theme, corner
     * style and default period.
     */
    SharedPreferences sp, sp_default;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        sp_default = PreferenceManager.getDefaultSharedPreferences(this);
        sp = getSharedPreferences("widget_pref", MODE_PRIVATE);
        // The theme must be read and applied before super.onCreate, or the activity inflates with
        // the default theme.
        app_theme = sp_default.getString("app_theme", "black");
        accent_color = getResources().getColor(R.color.accent_color);
        if (app_theme.equals("white")) {
            setTheme(R.style.AppThemeLight);
            icon_color = Color.GRAY;
            // In the light theme, icons turn gray and the accent colour comes from the light
            // resource.
            accent_color = getResources().getColor(R.color.accent_color_light);
        }
        else icon_color = Color.LTGRAY;
        super.onCreate(savedInstanceState);
        // Any value other than "round" keeps the square border.
        boolean boolean_corners = sp_default.getString("widget_corners", "round").equals("round");
        if (boolean_corners) {
            widget_border = R.drawable.widget_round_border;
        }
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null)
            widgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        if (widgetID == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
        setContentView(R.layout.activity_widget4x2_diagram_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        IconicsDrawable icon2 = new IconicsDrawable(this, FontAwesome.Icon.faw_cog).actionBar().color(Color.WHITE);
        if (app_theme.equals("white"))
            icon2.color(Color.BLACK);
        toolbar.setNavigationIcon(icon2);
        my_textView = (TextView) findViewById(R.id.textView3);
        TextView09 = (TextView) findViewById(R.id.TextView09);
        TextView10 = (TextView) findViewById(R.id.TextView10);
        final TextView my_textView1 = (TextView) findViewById(R.id.textView6);
        final TextView my_textView2 = (TextView) findViewById(R.id.textView9);
        my_button1 = (Button) findViewById(R.id.button1);
        // The four colour buttons pass codes 3, 0, 1 and 2, which onClickColorPickerDialog maps to
        // background, line, text and fill colour.
        my_button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickColorPickerDialog(3);
            }
        });
        my_button2 = (Button) findViewById(R.id.button2);
        my_button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickColorPickerDialog(0);
            }
        });
        my_button3 = (Button) findViewById(R.id.button3);
        my_button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickColorPickerDialog(1);
            }
        });
        my_button4 = (Button) findViewById(R.id.button4);
        my_button4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickColorPickerDialog(2);
            }
        });
        my_spinner = (Spinner) findViewById(R.id.spinner1);
        // Changing the instrument or the period only redraws the preview; the choice is saved
        // later by SetWidgwt.
        my_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                GetDiagram();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        my_spinner2 = (Spinner) findViewById(R.id.spinner2);
        my_spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                GetDiagram();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        my_textView = (TextView) findViewById(R.id.textView3);
        image_view = (ImageView) findViewById(R.id.imageView1);
        rootView = (CoordinatorLayout) findViewById(R.id.rootLayout);
        border = (LinearLayout) findViewById(R.id.LinearLayout2);
        background = (FrameLayout) findViewById(R.id.FrameLayout3);
        my_SeekBar = (SeekBar) findViewById(R.id.seekBar1);
        my_SeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps transparency percent to alpha: progress 40 gives round(0.4 * 255) = 102, so
                // alpha = 153; progress 0 is opaque and 100 fully transparent.
                alpha = 255 - Math.round((float) progress / 100 * 255);
                my_textView.setText(getResources().getString(R.string.widget_settings_transparency) + ": " + progress);
                // Moving this bar always resets the background to black with the new alpha, so any
                // colour picked earlier is replaced.
                background_color = Color.argb(alpha, 0, 0, 0);
                background.setBackgroundColor(background_color);
                // The background button's text shows the current background colour.
                my_button1.setTextColor(background_color);
                GetDiagram();
            }
        });
        my_SeekBar2 = (SeekBar) findViewById(R.id.seekBar2);
        my_SeekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The scale is shown as a multiplier, so progress 3 reads "x3".
                my_textView1.setText(getResources().getString(R.string.widget_settings_scale) + ": x" + progress);
                factor = progress;
                GetDiagram();
            }
        });
        my_SeekBar3 = (SeekBar) findViewById(R.id.seekBar3);
        my_SeekBar3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                text_font_size = progress;
                my_textView2.setText(getResources().getString(R.string.widget_settings_text_font_size) + ": " + progress);
                GetDiagram();
            }
        });
        // On first start a separate task activity is launched, and the form is filled only after
        // it reports back in onActivityResult.
        if (MetalApplication.isFirstStart(this)) {
            Intent intent_task = new Intent("ru.telroria.metals.task");
            intent_task.putExtra("sel_date", "26.06.2013");
            intent_task.putExtra("first_start", true);
            startActivityForResult(intent_task, 1);
            SharedPreferences showcase_internal = getSharedPreferences("showcase_internal", MODE_PRIVATE);
            // Records that the first showcase step has run, so the app can skip it later.
            showcase_internal.edit().putBoolean("hasShot1", true).commit();
        } else {
            RefreshActivity();
        }
    }

    @SuppressLint("NewApi")
    protected void RefreshActivity() {
        // After this call my_spinner holds maps with "code", "char_code" and "name"; GetDiagram
        // and SetWidgwt read them back by those keys.
        MainActivity.RefreshSpinner(this, my_spinner);
        String[] default_periods = getResources().getStringArray(R.array.pref_diagram_default_period_values);
        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>(default_periods.length);
        Map<String, Object> m;
        // Builds one dropdown row per period: the visible name and stored value come from parallel
        // arrays at the same index, so both arrays need the same length.
        for (int i = 0; i < default_periods.length; i++) {
            m = new HashMap<String, Object>();
            m.put("period_name", getResources().getStringArray(R.array.pref_diagram_default_period)[i]);
            m.put("period_value", getResources().getStringArray(R.array.pref_diagram_default_period_values)[i]);
            m.put("image", R.drawable.ic_action_go_to_today);
            // The light icon is used for the white theme and on platforms older than Honeycomb.
            if (app_theme.equals("white") || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                m.put("image", R.drawable.ic_action_go_to_today_light);
            }
            data.add(m);
        }
        String[] from_period = {"period_name", "image"};
        int[] to_period = {R.id.textListView1, R.id.Image1};
        SimpleAdapter sAdapter_period = new SimpleAdapter(this, data, R.layout.dropdown_period_item,
                from_period, to_period);
        sAdapter_period.setDropDownViewResource(R.layout.dropdown_period_item);
        my_spinner2.setAdapter(sAdapter_period);
        my_spinner2.setPrompt(getResources().getString(R.string.widget_settings_select_period));
        alpha = sp.getInt("alpha" + widgetID, 255);
        // Converts the default font size from pixels to density-independent units, e.g. 24 px at
        // density 2.0 gives 12.
        int default_text_font_size = (int) (getResources().getDimension(R.dimen.font_size_diagram_widget) / getResources().getDisplayMetrics().density);
        background_color = sp.getInt("background_color" + widgetID, Color.BLACK);
        // A stored background colour is kept only when alpha is 255; otherwise the background
        // becomes black with that alpha, matching what the transparency bar produces.
        if (alpha != 255)
            background_color = Color.argb(alpha, 0, 0, 0);
        text_font_size = sp.getInt("text_font_size" + widgetID, default_text_font_size);
        text_font_color = sp.getInt("text_font_color" + widgetID, Color.WHITE);
        line_color = sp.getInt("line_color" + widgetID, Color.rgb(255, 255, 0));
        fill_color = sp.getInt("fill_color" + widgetID, Color.rgb(255, 255, 0));
        factor = sp.getInt("factor" + widgetID, 0);
        // Reselects the saved instrument by char_code; if nothing matches, the spinner keeps its
        // current selection.
        for (int i = 0; i < my_spinner.getAdapter().getCount(); i++) {
            String char_code = ((Map<String, Object>) my_spinner.getAdapter().getItem(i)).get("char_code").toString();
            if (char_code.equals(sp.getString("char_code" + widgetID, ""))) {
                my_spinner.setSelection(i);
                break;
            }
        }
        SharedPreferences default_sp = PreferenceManager.getDefaultSharedPreferences(this);
        // The period is preselected from the app-wide default period ("-30" when unset), not from
        // a value saved for this widget.
        for (int i = 0; i < sAdapter_period.getCount(); i++) {
            String period_value = ((Map<String, Object>) sAdapter_period.getItem(i)).get("period_value").toString();
            if (period_value.equals(default_sp.getString("diagram_default_period", "-30"))) {
                my_spinner2.setSelection(i);
                break;
            }
        }
        // Reverse of the transparency mapping: alpha 153 gives 100 - round(60.0) = 40.
        my_SeekBar.setProgress(100 - Math.round(alpha * 100 / 255f));
        my_textView.setText(getResources().getString(R.string.widget_settings_transparency) + ": " + my_SeekBar.getProgress());
        background.setBackgroundColor(background_color);
        my_SeekBar2.setProgress(factor);
        ((TextView) findViewById(R.id.textView6)).setText(getResources().getString(R.string.widget_settings_scale) + ": x" + my_SeekBar2.getProgress());
        my_SeekBar3.setProgress(text_font_size);
        ((TextView) findViewById(R.id.textView9)).setText(getResources().getString(R.string.widget_settings_text_font_size) + ": " + my_SeekBar3.getProgress());
        boolean show_border = sp.getBoolean("show_border" + widgetID, true);
        check_box = (CheckBox) findViewById(R.id.checkBox1);
        check_box.setChecked(show_border);
        show_point_value = sp.getBoolean("show_point_value" + widgetID, false);
        check_box1 = (CheckBox) findViewById(R.id.checkBox2);
        check_box1.setChecked(show_point_value);
        if (show_border) {
            border.setBackgroundResource(widget_border);
        } else {
            border.setBackgroundResource(0);
        }
        // The label is overwritten a few lines below with the date and weekday.
        TextView10.setText(getResources().getString(R.string.title_today));
        String format_day_week = "";
        Calendar calendar = Calendar.getInstance();
        // Calendar.getDisplayName exists only from Gingerbread on, so older systems get the
        // weekday name from MainActivity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            format_day_week = ", " + calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
        } else {
            format_day_week = ", " + MainActivity.ReturnNameOfWeek(this);
        }
        TextView10.setText(DateAdapter.GetTomorrowDateInFormat() + format_day_week);
        resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
        // Until SetWidgwt replaces it with RESULT_OK, leaving the screen reports a cancelled
        // configuration to the widget host.
        setResult(RESULT_CANCELED, resultValue);
        GetDiagram();
        FloatingActionButton myFab = (FloatingActionButton) findViewById(R.id.fabBtn);
        myFab.setImageDrawable(new IconicsDrawable(this, FontAwesome.Icon.faw_check).color(Color.WHITE));
        myFab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SetWidgwt();
            }
        });
        // Toggling the border only changes the preview frame; the checkbox state is what gets
        // saved.
        check_box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked)
                    border.setBackgroundResource(widget_border);
                else
                    border.setBackgroundResource(0);
            }
        });
        // The point-value option affects the drawn chart, so the preview is rebuilt.
        check_box1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                show_point_value = isChecked;
                GetDiagram();
            }
        });
        // Each colour button shows its colour as text on an accent-coloured background.
        my_button1.setTextColor(background_color);
        my_button2.setTextColor(line_color);
        my_button3.setTextColor(text_font_color);
        my_button4.setTextColor(fill_color);
        my_button1.setBackgroundColor(accent_color);
        my_button2.setBackgroundColor(accent_color);
        my_button3.setBackgroundColor(accent_color);
        my_button4.setBackgroundColor(accent_color);
    }

    /**
     * Renders a fresh chart into the preview from the selected instrument and period plus all
     * style fields; the period value is parsed as a long, as in "-30".
     */
    void GetDiagram() {
        @SuppressWarnings("unchecked")
        Map<String, Object> m = (Map<String, Object>) my_spinner.getSelectedItem();
        String code = m.get("code").toString();
        String char_code = m.get("char_code").toString();
        String name = m.get("name").toString();
        String period = ((Map<String, Object>) my_spinner2.getSelectedItem()).get("period_value").toString();
        String title = getResources().getString(R.string.title_rates_dynamic);
        // A new plot object is built on every call instead of reusing one.
        XYPlot plot = new XYPlot(this, title);
        plot.setDrawingCacheEnabled(true);
        Bitmap temp = RatesDiagramAdapter.GetDynamicRateDiagramXY(plot, null,
                code, name, char_code, Long.parseLong(period),
                alpha,
                background_color, factor, text_font_size, text_font_color, line_color, fill_color,
                show_point_value, this);
        // When no bitmap is returned, the previous preview image stays on screen.
        if (temp != null)
            image_view.setImageBitmap(temp);
    }

    /**
     * Writes every current setting under this widget's keys and commits them before the widget
     * update, so the update reads the new values.
     */
    protected void SetWidgwt() {
        @SuppressWarnings("unchecked")
        Map<String, Object> m = (Map<String, Object>) my_spinner.getSelectedItem();
        String code = m.get("code").toString();
        String char_code = m.get("char_code").toString();
        String name = m.get("name").toString();
        SharedPreferences sp = getSharedPreferences("widget_pref", MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("code" + widgetID, code);
        ed.putString("char_code" + widgetID, char_code);
        ed.putString("name" + widgetID, name);
        ed.putInt("background_color" + widgetID, background_color);
        ed.putInt("alpha" + widgetID, alpha);
        ed.putInt("text_font_size" + widgetID, text_font_size);
        ed.putInt("text_font_color" + widgetID, text_font_color);
        ed.putInt("line_color" + widgetID, line_color);
        ed.putInt("fill_color" + widgetID, fill_color);
        ed.putInt("factor" + widgetID, factor);
        // Spinner positions are saved along with the values behind them.
        ed.putInt("position" + widgetID, my_spinner.getSelectedItemPosition());
        ed.putBoolean("show_border" + widgetID, check_box.isChecked());
        ed.putBoolean("show_point_value" + widgetID, check_box1.isChecked());
        ed.putString("period_value" + widgetID, ((Map<String, Object>) my_spinner2.getSelectedItem()).get("period_value").toString());
        ed.putString("period_name" + widgetID, ((Map<String, Object>) my_spinner2.getSelectedItem()).get("period_name").toString());
        ed.putInt("position_two" + widgetID, my_spinner2.getSelectedItemPosition());
        ed.commit();
        // Marks configuration as successful for the host before the widget is redrawn and the
        // screen closes.
        setResult(RESULT_OK, resultValue);
        UpdateWidget(sp);
        finish();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Shared result handling runs first; then code 3 from the task activity fills the form,
        // and any other code closes the screen.
        MetalApplication.UpdateResultProcessing(requestCode, resultCode, this, rootView);
        if (resultCode == 3) {
            RefreshActivity();
        } else finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items.
        return true;
    }

    /**
     * Redraws this widget right away from the given preferences and the system AppWidgetManager.
     */
    public void UpdateWidget(SharedPreferences sp) {
        MetalWidget4x2Diagram.updateWidget(this, AppWidgetManager.getInstance(this),
                sp, widgetID);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    /**
     * Opens a colour chooser seeded with the colour selected by code what (0 line, 1 text, 2 fill,
     * 3 background); any other code starts from the text colour.
     */
    public void onClickColorPickerDialog(final int what) {
        int temp_color = text_font_color;
        switch (what) {
            case 0:
                temp_color = line_color;
                break;
            case 1:
                temp_color = text_font_color;
                break;
            case 2:
                temp_color = fill_color;
                break;
            case 3:
                temp_color = background_color;
                break;
        }
        int theme = R.style.Dialog;
        if (app_theme.equals("white")) {
            theme = R.style.DialogLight;
        }
        MetalsColorSelector colorSelector = new MetalsColorSelector(this,
                temp_color, app_theme, theme,
                new MetalsColorSelector.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        // The chosen colour updates the matching field and button, and always ends
                        // with a preview redraw.
                        if (what == 0) {
                            line_color = color;
                            my_button2.setTextColor(line_color);

                        } else if (what == 1) {
                            text_font_color = color;
                            my_button3.setTextColor(text_font_color);
                            // Text colour also recolours the two date labels in the preview
                            // header.
                            TextView09.setTextColor(text_font_color);
                            TextView10.setTextColor(text_font_color);

                        } else if (what == 2) {
                            fill_color = color;
                            my_button4.setTextColor(fill_color);

                        } else if (what == 3) {
                            // Moving the bar to 0 first fires its listener (when progress actually
                            // changes), which sets an opaque black background; the chosen colour
                            // and alpha 255 are assigned afterwards so they win.
                            my_SeekBar.setProgress(0);
                            background_color = color;
                            my_button1.setTextColor(background_color);
                            background.setBackgroundColor(background_color);
                            my_textView.setText(getResources().getString(R.string.widget_settings_transparency) + ": " + my_SeekBar.getProgress());
                            alpha = 255;
                        }
                        GetDiagram();
                    }
                });
        colorSelector.show();
    }
}
