/*
 * Reads the theme before inflating and sets up the toolbar with an up arrow. It then works out
 * which metal and period to draw, either from the per-widget preferences or from the intent
 * extras. The plot, the header text view and these values go to
 * RatesDiagramAdapter.GetDynamicRateDiagram, which does the drawing. The period string is the one
 * place a bad value stops the screen, since it is parsed as a long at the end.
 */
package ru.telroria.metals;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * Draws one metal's price history from dynamic_metals. From the list it gets the extras code,
 * name and char_code and uses diagram_default_period; from the 4x2 widget it gets the widget id
 * and takes the metal and period stored for that widget.
 */
public class RatesDiagramActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences sp_default = PreferenceManager.getDefaultSharedPreferences(this);
        // setTheme only affects views inflated afterwards, so it has to run before super.onCreate
        // and setContentView. Any value other than "white" keeps the manifest theme.
        if (sp_default.getString("app_theme", "black").equals("white")) {
            setTheme(R.style.AppThemeLight);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rates_diagram);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        int widgetID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // This string must hold a number for Long.parseLong below. "-30" is used when the
        // preference is unset.
        String period = sp_default.getString("diagram_default_period", "-30");
        String code, name, char_code;
        // An id counts as coming from the widget only when the extra is present. Without it,
        // getIntExtra returns INVALID_APPWIDGET_ID and the list branch runs.
        if (widgetID != AppWidgetManager.INVALID_APPWIDGET_ID) {
            SharedPreferences widget_pref = getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
            // Widget settings are keyed by name plus widget id, so widget 17 reads "code17",
            // "name17" and so on. Missing keys give empty strings, while a missing period_value
            // keeps the default period read above.
            code = widget_pref.getString("code" + widgetID, "");
            name = widget_pref.getString("name" + widgetID, "");
            char_code = widget_pref.getString("char_code" + widgetID, "");
            period = widget_pref.getString("period_value" + widgetID, period);
        } else {
            code = intent.getStringExtra("code");
            name = intent.getStringExtra("name");
            char_code = intent.getStringExtra("char_code");
        }
        setTitle(name);

        TextView textView = (TextView) findViewById(R.id.textView1);
        textView.setText(name + " (" + char_code + ")");
        MultitouchPlot plot = (MultitouchPlot) findViewById(R.id.diagram);
        RatesDiagramAdapter.GetDynamicRateDiagram(plot, textView, code, name, char_code, Long.parseLong(period), this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow closes this screen and returns to whatever started it.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
