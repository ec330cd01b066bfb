/*
 * Exercises the three home-screen widgets under Robolectric. Each test creates a widget in the
 * shadow AppWidgetManager and opens its settings activity with the configure intent and the widget
 * id. It then changes spinners, colour swatches and the transparency slider and saves through the
 * floating button. Finally it checks the "widget_pref" entries, whose keys end with the widget id,
 * and the views the provider drew. Prices are first loaded through AppTestSupport from
 * "day;code;buy;sell" lines, so the expected numbers below follow from those lines.
 */
package ru.telroria.metals;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.telroria.metals.AppTestSupport.text;

/** The three widgets and their settings screens (jobs 9, 10 and 11). */
public class WidgetsTest extends AppTestSupport {
    /**
     * Shadow of the app's AppWidgetManager, fetched again before each test; createWidget,
     * getViewFor and getAppWidgetProviderFor all go through it.
     */
    private ShadowAppWidgetManager widgets;

    @Before
    public void findWidgetHost() {
        widgets = shadowOf(AppWidgetManager.getInstance(AppTestSupport.app()));
    }

    /**
     * Yesterday (-1) and today (0) rows for codes 1 and 2. Today's sell minus yesterday's gives
     * +10,50 for code 1 (1010,50 - 1000,00) and -1,00 for code 2 (69,00 - 70,00); the widgets are
     * expected to show these changes.
     */
    private void updatePrices() throws Exception {
        AppTestSupport.startAndUpdate("-1;1;1000,00;1000,00", "0;1;1010,50;1010,50", "-1;2;70,00;70,00", "0;2;69,00;69,00");
    }

    private static SharedPreferences widgetPref() {
        return AppTestSupport.app().getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
    }

    /**
     * The widget id travels as the standard appwidget extra. setup() runs the activity through
     * create, start and resume, and idle() lets the work it posted finish before the caller reads
     * any views.
     */
    private static <T extends Activity> T configure(Class<T> settings, int widgetId) {
        T activity = Robolectric.buildActivity(settings, new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
        AppTestSupport.idle();
        return activity;
    }

    /**
     * A successful save must set RESULT_OK and finish the activity; the widget's views are only
     * checked after this point.
     */
    private static void save(Activity settings) {
        settings.findViewById(R.id.fabBtn).performClick();
        AppTestSupport.idle();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertTrue(settings.isFinishing());
    }

    /** Opens the colour selector from the button and picks a swatch. */
    private static void pickColor(Activity settings, int button, int swatch) {
        settings.findViewById(button).performClick();
        // The colour dialog is expected to be the newest dialog. The first child of its content
        // view is the swatch grid, so the swatch argument is a grid index and also an index into
        // MetalsColorSelector.COLORS.
        MetalsColorSelector selector = (MetalsColorSelector) ShadowDialog.getLatestDialog();
        ViewGroup grid = (ViewGroup) ((ViewGroup) selector.findViewById(android.R.id.content)).getChildAt(0);
        grid.getChildAt(swatch).performClick();
        assertFalse(selector.isShowing());
    }

    /** Moves the transparency slider, then picks a background colour, which the preview shows. */
    private static void pickBackgroundAfterTheSlider(Activity settings, int swatch) {
        ((SeekBar) settings.findViewById(R.id.seekBar1)).setProgress(40);
        // The colour is picked after the slider on purpose. Both callers then expect the exact
        // swatch colour in the preview and a saved alpha of 255, so picking a colour resets the
        // transparency set before it.
        pickColor(settings, R.id.button1, swatch);
        assertEquals(MetalsColorSelector.COLORS[swatch], ((ColorDrawable) settings.findViewById(R.id.FrameLayout3).getBackground()).getColor());
    }

    @Test
    public void metalWidgetIsConfiguredAndDrawn() throws Exception {
        updatePrices();
        int id = widgets.createWidget(MetalWidget.class, R.layout.widget_layout);
        WidgetSettingsActivity settings = configure(WidgetSettingsActivity.class, id);
        Spinner spinner = settings.findViewById(R.id.spinner1);
        // The spinner is expected to hold 4 entries once prices are loaded; the diagram settings
        // expect the same count.
        assertEquals(4, spinner.getAdapter().getCount());
        // The preview shows today's sell price for code 1 before anything is changed.
        assertEquals("1010,50", text(settings.findViewById(R.id.rootLayout), R.id.TextView01));

        pickColor(settings, R.id.button1, 9);
        assertEquals(MetalsColorSelector.COLORS[9], ((ColorDrawable) settings.findViewById(R.id.FrameLayout3).getBackground()).getColor());
        ((SeekBar) settings.findViewById(R.id.seekBar1)).setProgress(40);
        // With slider progress 40 the preview is expected at alpha 153, which is 255 * (100 - 40)
        // / 100. Here the slider comes after the colour, so the alpha stays and is saved below.
        assertEquals(Color.argb(153, 0, 0, 0), ((ColorDrawable) settings.findViewById(R.id.FrameLayout3).getBackground()).getColor());
        save(settings);
        assertEquals(153, widgetPref().getInt("alpha" + id, 0));
        // No spinner choice was made, so the default selection is expected to store code 1.
        assertEquals(1, widgetPref().getInt("code" + id, 0));

        View widget = widgets.getViewFor(id);
        assertEquals("AU", text(widget, R.id.textView1));
        assertEquals("1010,50", text(widget, R.id.textView2));
        assertEquals(AppTestSupport.app().getString(R.string.widget_caption) + " Gold:", text(widget, R.id.textView4));
        // The date line joins today's date with the change from yesterday, +10,50 from the prices
        // loaded above.
        assertEquals(DateAdapter.GetCurrentDateInFormat() + " (+10,50)", text(widget, R.id.textView3));
        assertEquals(R.drawable.arrow_green, shadowOf(widget.findViewById(R.id.FrameLayout2).getBackground()).getCreatedFromResId());
        assertNotNull(((ImageView) widget.findViewById(R.id.imageView2)).getDrawable());

        // Deleting the widget must drop its per-id settings.
        widgets.getAppWidgetProviderFor(id).onDeleted(AppTestSupport.app(), new int[]{id});
        assertFalse(widgetPref().contains("code" + id));
    }

    @Test
    public void settingsWithoutWidgetIdClose() throws Exception {
        updatePrices();
        // No widget id extra is given, so the activity is expected to finish at once.
        WidgetSettingsActivity settings = Robolectric.buildActivity(WidgetSettingsActivity.class).setup().get();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void firstStartOfWidgetSettingsRunsTheImport() throws Exception {
        int id = widgets.createWidget(MetalWidget1x1.class, R.layout.widget1x1_layout);
        Widget1x1SettingsActivity settings = configure(Widget1x1SettingsActivity.class, id);
        ShadowActivity.IntentForResult task = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals("ru.telroria.metals.task", task.intent.getAction());
        AppTestSupport.runForResult(settings, task);
        // After the task's result is delivered the screen stays open and its spinner is filled.
        assertFalse(settings.isFinishing());
        assertEquals(4, ((Spinner) settings.findViewById(R.id.spinner1)).getAdapter().getCount());
    }

    @Test
    public void widget1x1IsConfiguredAndDrawn() throws Exception {
        updatePrices();
        int id = widgets.createWidget(MetalWidget1x1.class, R.layout.widget1x1_layout);
        Widget1x1SettingsActivity settings = configure(Widget1x1SettingsActivity.class, id);
        ((Spinner) settings.findViewById(R.id.spinner1)).setSelection(1);
        pickColor(settings, R.id.button2, 5);
        settings.findViewById(R.id.checkBox5).performClick();
        pickBackgroundAfterTheSlider(settings, 9);
        save(settings);
        // Swatch 5 picked for the rate font is expected to be stored as Color.RED.
        assertEquals(Color.RED, widgetPref().getInt("rate_font_color" + id, 0));
        assertEquals(MetalsColorSelector.COLORS[9], widgetPref().getInt("background_color" + id, 0));
        assertEquals(255, widgetPref().getInt("alpha" + id, 0));

        View widget = widgets.getViewFor(id);
        // Spinner position 1 selects code 2, so the widget shows -1,00 (69,00 - 70,00) and today's
        // sell of 69,00.
        assertEquals("-1,00", text(widget, R.id.textView1));
        assertEquals("69,00", text(widget, R.id.textView2));
        assertEquals(DateAdapter.GetCurrentDateInFormat(), text(widget, R.id.textView3));
    }

    @Test
    public void tomorrowModeFallsBackToTodayOnlyWhereAsked() throws Exception {
        updatePrices();
        int id = widgets.createWidget(MetalWidget.class, R.layout.widget_layout);
        // Settings are written directly instead of through the activity. The loaded prices have no
        // row for tomorrow (day 1), so in tomorrow mode the price falls back to dashes.
        widgetPref().edit().putInt("code" + id, 1).putString("char_code" + id, "AU").putString("name" + id, "Gold")
                .putBoolean("tomorrow_rate" + id, true).commit();
        PreferenceManager.getDefaultSharedPreferences(AppTestSupport.app()).edit().putBoolean("tomorrow_rate", true).commit();
        MetalWidget.RefreshWidgets(AppTestSupport.app());
        assertEquals("------", text(widgets.getViewFor(id), R.id.textView2));

        // With today_rate also set for this widget, a missing tomorrow price falls back to today's
        // 1010,50 and today's change.
        widgetPref().edit().putBoolean("today_rate" + id, true).commit();
        MetalWidget.RefreshWidgets(AppTestSupport.app());
        assertEquals("1010,50", text(widgets.getViewFor(id), R.id.textView2));
        assertEquals(DateAdapter.GetCurrentDateInFormat() + " (+10,50)", text(widgets.getViewFor(id), R.id.textView3));
    }

    @Test
    public void diagramWidgetDrawsTheHistoryAndItsDateUpdatesIt() throws Exception {
        updatePrices();
        // Swaps the served prices for a three-day gold history (days -2, -1 and 0), which the
        // diagram requests later.
        AppTestSupport.serve("-2;1;990,00;990,00", "-1;1;1000,00;1000,00", "0;1;1010,50;1010,50", "-1;2;70,00;70,00");
        int id = widgets.createWidget(MetalWidget4x2Diagram.class, R.layout.widget4x2_diagram_layout);
        Widget4x2DiagramSettingsActivity settings = configure(Widget4x2DiagramSettingsActivity.class, id);
        assertEquals(4, ((Spinner) settings.findViewById(R.id.spinner1)).getAdapter().getCount());
        pickColor(settings, R.id.button2, 11);
        pickBackgroundAfterTheSlider(settings, 5);
        save(settings);
        assertEquals(Color.BLUE, widgetPref().getInt("line_color" + id, 0));
        assertEquals(Color.RED, widgetPref().getInt("background_color" + id, 0));
        assertEquals(255, widgetPref().getInt("alpha" + id, 0));
        // No period was chosen, so the default period "-30" is expected to be saved.
        assertEquals("-30", widgetPref().getString("period_value" + id, null));

        View widget = widgets.getViewFor(id);
        assertEquals(AppTestSupport.app().getString(R.string.title_today), text(widget, R.id.textView3));
        assertTrue(text(widget, R.id.textView2).startsWith(DateAdapter.GetCurrentDateInFormat()));
        assertNotNull(((ImageView) widget.findViewById(R.id.imageView1)).getDrawable());

        // The refresh broadcast from the date view is delivered twice. Afterwards exactly 3 gold
        // rows are expected, one per served day with 990,00 the oldest, so a repeated refresh must
        // not duplicate rows.
        for (int i = 0; i < 2; i++) {
            AppTestSupport.deliverAsHost(widget.findViewById(R.id.textView2), new UpdateRatesDiagramReciver());
        }
        assertEquals(AppTestSupport.app().getString(R.string.toast_metal_prices_get_succesfull), ShadowToast.getTextOfLatestToast());
        Cursor rows = new DatabaseHelper(AppTestSupport.app()).getReadableDatabase()
                .rawQuery("select sell from dynamic_metals where code='1' order by date", null);
        assertEquals(3, rows.getCount());
        rows.moveToFirst();
        assertEquals("990,00", rows.getString(0));
        rows.close();

        // Set to silver, the date asks for silver.
        settings = configure(Widget4x2DiagramSettingsActivity.class, id);
        ((Spinner) settings.findViewById(R.id.spinner1)).setSelection(1);
        save(settings);
        widgets.getViewFor(id).findViewById(R.id.textView2).performClick();
        List<Intent> sent = shadowOf(AppTestSupport.app()).getBroadcastIntents();
        assertEquals("2", sent.get(sent.size() - 1).getStringExtra("code"));
    }

    @Test
    public void aDiagramRequestKeepsItsMetalWhileAnotherArrives() throws Exception {
        AppTestSupport.startApp();
        AppTestSupport.serve("-1;1;1000,00;1000,00", "-1;2;70,00;70,00");
        List<Runnable> queued = new ArrayList<>();
        // AsyncTask work is queued instead of run, so both receives below start their tasks before
        // either one runs.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        for (String code : new String[]{"1", "2"}) {
            new UpdateRatesDiagramReciver().onReceive(AppTestSupport.app(), new Intent("ru.telroria.metals.update.rate.dynamics.diagram")
                    .putExtra("code", code).putExtra("day_count", "-7"));
        }
        // Only the first queued task (code 1) runs. Exactly one row with code 1 must be stored, so
        // that task keeps its own metal even though the second request for code 2 arrived before
        // it ran.
        queued.get(0).run();
        AppTestSupport.idle();
        Cursor rows = new DatabaseHelper(AppTestSupport.app()).getReadableDatabase().rawQuery("select code from dynamic_metals", null);
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        assertEquals("1", rows.getString(0));
        rows.close();
    }
}
