/*
 * Robolectric tests of what a price row leads to: its three-item menu, the detail dialog and
 * chart, the rate-dynamics screen with its touch handling, price alarms, price history and
 * deleting that history from settings. Before each test, the @Before method turns on
 * metal_price_dynamic and runs one update with yesterday and today prices for metals 1 and 2.
 * Every test therefore starts with Gold at 1010,00 (+10,00) and one gold row in dynamic_metals.
 * The helpers share the main field: db and count query the app database through DatabaseHelper,
 * latestDialog idles before taking the newest dialog, and menu opens a row's menu and picks one
 * item (0 detail, 1 rate dynamics, 2 alarm).
 */
package ru.telroria.metals;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.telroria.metals.AppTestSupport.rows;
import static ru.telroria.metals.AppTestSupport.text;

/** A row's menu, the detail dialog and chart, the rate-dynamics screen, price alarms and history (jobs 4, 5, 16). */
public class RowMenuTest extends AppTestSupport {
    private MainActivity main;

    @Before
    public void updatePrices() throws Exception {
        // Set before startAndUpdate so that the update runs with price history enabled.
        prefs().edit().putBoolean("metal_price_dynamic", true).commit();
        main = AppTestSupport.startAndUpdate("-1;1;1000,00;1000,00", "0;1;1010,00;1010,00", "-1;2;70,00;70,00", "0;2;70,00;70,00");
    }

    private SQLiteDatabase db() {
        return new DatabaseHelper(main).getWritableDatabase();
    }

    private int count(String table, String where) {
        // A null where leaves out the where clause. Table and clause are joined straight into the
        // SQL, so callers pass only literal text.
        Cursor c = db().rawQuery("select count(*) from " + table + (where == null ? "" : " where " + where), null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    private AlertDialog latestDialog() {
        // Idling first lets a dialog that a click only queued actually show before the latest one
        // is taken.
        AppTestSupport.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Clicks the row and picks an item of its menu. */
    private void menu(int row, int item) {
        rows(main).get(row).performClick();
        ListView items = latestDialog().getListView();
        // A row's menu always has three items. The item index is passed as both position and id.
        assertEquals(3, items.getAdapter().getCount());
        items.performItemClick(null, item, item);
        AppTestSupport.idle();
    }

    /** A touch event with a pointer at each of these x positions. */
    private static MotionEvent touch(int action, float... xs) {
        // One PointerProperties and one PointerCoords per x, with the pointer id equal to its
        // index and y fixed at 100.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 100;
        }
        // Passes xs.length as the pointer count. For ACTION_POINTER_DOWN the caller encodes the
        // new pointer's index in the action's high bits.
        return MotionEvent.obtain(0, 0, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void inDetailShowsTheChartOfTheHistory() {
        menu(0, 0);
        AlertDialog dialog = latestDialog();
        LineChart chart = dialog.findViewById(R.id.diagramInDetail);
        assertNotNull(chart);
        // History holds a single entry, today's 1010, which is also the chart's only point.
        assertEquals(1, chart.getData().getDataSets().get(0).getEntries().size());
        assertEquals(1010f, chart.getData().getDataSets().get(0).getEntries().get(0).getY(), 0.001);
        assertTrue(((TextView) dialog.findViewById(R.id.textView1)).getText().toString().contains("1010,00 (+10,00)"));
        assertEquals("1010,00", new MyYAxisValueFormatter().getFormattedValue(1010f, chart.getAxisLeft()));

        // The marker gets the start of today as its base time. Refreshing it with the entry prints
        // today's date, a colon and the price.
        MyMarkerView marker = new MyMarkerView(main, R.layout.custom_marker_view, DateAdapter.GetBeginningOfTheDate(System.currentTimeMillis()));
        marker.refreshContent(chart.getData().getDataSets().get(0).getEntries().get(0), null);
        assertEquals(DateAdapter.GetCurrentDateInFormat() + ": 1010,00", ((TextView) marker.findViewById(R.id.textView1)).getText().toString());
    }

    @Test
    public void inDetailWithoutHistoryShowsPlainText() {
        // After all history is deleted, clicking the row's flag icon opens the detail dialog
        // without the chart view but still with a positive button.
        db().delete("dynamic_metals", null, null);
        rows(main).get(0).findViewById(R.id.flag).performClick();
        AlertDialog dialog = latestDialog();
        assertNull(dialog.findViewById(R.id.diagramInDetail));
        assertNotNull(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    @Test
    public void ratesDynamicOpensTheHistoryScreen() {
        menu(0, 1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The rate-dynamics item starts this action with the row's metal code "1" as an extra.
        assertEquals("ru.telroria.metals.rate.dynamics.diagram", intent.getAction());
        assertEquals("1", intent.getStringExtra("code"));
        Activity diagram = Robolectric.buildActivity(RatesDiagramActivity.class, intent).setup().get();
        MultitouchPlot plot = diagram.findViewById(R.id.diagram);
        assertEquals(1, plot.getSeriesSet().size());
        assertEquals(1010.0, plot.getSeriesSet().iterator().next().getY(0).doubleValue(), 0.001);

        TextView text = diagram.findViewById(R.id.textView1);
        long now = SystemClock.uptimeMillis();
        // A down and up at the same point, 50 ms apart, count as a tap that leaves textView1
        // hidden.
        plot.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        plot.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(View.GONE, text.getVisibility());
    }

    @Test
    public void ratesDynamicFromTheWidgetTakesItsMetalAndPeriod() {
        SharedPreferences widget = main.getSharedPreferences("widget_pref", Activity.MODE_PRIVATE);
        // Widget settings are keyed by a suffix equal to the appWidgetId, here 7. The intent
        // carries only that id, so metal and period come from these keys. With period "0" the
        // 100-day-old row below is included and the series has 2 points.
        widget.edit().putString("code7", "1").putString("name7", "Gold").putString("char_code7", "AU").putString("period_value7", "0").commit();
        ContentValues old = new ContentValues();
        old.put("code", "1");
        old.put("date", String.valueOf(DateAdapter.GetDate(System.currentTimeMillis(), -100)));
        old.put("buy", "900,00");
        old.put("sell", "900,00");
        db().insert("dynamic_metals", null, old);

        Intent intent = new Intent("ru.telroria.metals.rate.dynamics.diagram").putExtra("appWidgetId", 7);
        Activity diagram = Robolectric.buildActivity(RatesDiagramActivity.class, intent).setup().get();
        MultitouchPlot plot = diagram.findViewById(R.id.diagram);
        assertEquals(2, plot.getSeriesSet().iterator().next().size());

        // Zoom in with two fingers, lift the first and drag the other 10 px left: the view moves
        // a little to the right, not back to the start.
        plot.layout(0, 0, 1000, 500);
        // The first finger goes down at x=100 and the second at 600. The second then spreads to
        // 700, which zooms in. The pointer-up without an index lifts pointer 0, and the remaining
        // finger moves from 700 to 690.
        plot.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
        plot.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 600));
        plot.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 700));
        plot.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 100, 700));
        plot.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 690));
        // Bounds are recomputed after the gesture. A minimum x greater than the first point's x
        // means the view no longer starts at the oldest point.
        plot.calculateMinMaxVals();
        assertTrue(plot.getCalculatedMinX().doubleValue() > plot.getSeriesSet().iterator().next().getX(0).doubleValue());

        // With a −30 default period and a plain code extra, the 100-day-old row falls outside the
        // range and one point remains.
        prefs().edit().putString("diagram_default_period", "-30").commit();
        diagram = Robolectric.buildActivity(RatesDiagramActivity.class,
                new Intent().putExtra("code", "1").putExtra("name", "Gold").putExtra("char_code", "AU")).setup().get();
        plot = diagram.findViewById(R.id.diagram);
        assertEquals(1, plot.getSeriesSet().iterator().next().size());
    }

    @Test
    public void priceAlarmIsAddedChangedAndDeleted() {
        menu(0, 2);
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.editText1)).setText("1000");
        // Only the first field is filled. The saved alarm has min 1000 and max stored as 0.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertEquals(1, count("alarm_metals", "code='1' and min_value='1000' and max_value='0'"));
        assertEquals("Gold - " + main.getString(R.string.toast_rate_alarm_added), AppTestSupport.snackbarText(main));
        assertEquals(1, count("alarm_metals", null));

        // The alarm icon reopens the dialog with the stored minimum. Adding a maximum changes the
        // same row, so the count stays 1.
        rows(main).get(0).findViewById(R.id.alarmIcon).performClick();
        dialog = latestDialog();
        assertEquals("1000", ((EditText) dialog.findViewById(R.id.editText1)).getText().toString());
        ((EditText) dialog.findViewById(R.id.editText2)).setText("1100");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertEquals(1, count("alarm_metals", "min_value='1000' and max_value='1100'"));
        assertEquals(1, count("alarm_metals", null));

        rows(main).get(0).findViewById(R.id.alarmIcon).performClick();
        // The neutral button deletes the metal's alarm.
        latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppTestSupport.idle();
        assertEquals(0, count("alarm_metals", null));
        assertEquals("Gold - " + main.getString(R.string.toast_rate_alarm_deleted), AppTestSupport.snackbarText(main));
    }

    @Test
    public void historyGetsARowOnlyWhenThePriceChanges() throws Exception {
        assertEquals(1, count("dynamic_metals", "code='1'"));
        // A refresh with unchanged prices adds no history row.
        main.onRefresh();
        AppTestSupport.idle();
        assertEquals(1, count("dynamic_metals", "code='1'"));

        // The served list is replaced. A new price for the same day, 1020,00, updates that day's
        // row rather than adding a second one.
        AppTestSupport.serve("0;1;1020,00;1020,00");
        main.onRefresh();
        AppTestSupport.idle();
        assertEquals(1, count("dynamic_metals", "code='1' and sell='1020,00'"));
        assertEquals(1, count("dynamic_metals", "code='1'"));

        // In tomorrow mode tomorrow's price gets its own row under tomorrow, once.
        AppTestSupport.serve("0;1;1020,00;1020,00", "1;1;1040,00;1040,00");
        // In tomorrow mode both refreshes see the price for day +1. It is stored once under
        // tomorrow, giving two gold rows in total.
        prefs().edit().putBoolean("tomorrow_rate", true).commit();
        main.onRefresh();
        AppTestSupport.idle();
        main.onRefresh();
        AppTestSupport.idle();
        // History dates are stored as start-of-day milliseconds, so the where clause compares
        // against tomorrow's day start.
        long tomorrow = DateAdapter.GetBeginningOfTheDate(DateAdapter.GetDate(System.currentTimeMillis(), 1));
        assertEquals(1, count("dynamic_metals", "code='1' and sell='1040,00' and date=" + tomorrow));
        assertEquals(2, count("dynamic_metals", "code='1'"));
    }

    @Test
    public void settingsDeletesTheHistory() {
        assertTrue(count("dynamic_metals", null) > 0);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent("ru.telroria.metals.settings")).setup().get();
        // Settings fragments sit in the container conteiner. Clicking price_dynamic replaces the
        // root screen, and the pending transaction is executed before the new fragment is looked
        // up.
        SettingsFragment fragment = (SettingsFragment) settings.getFragmentManager().findFragmentById(R.id.conteiner);
        fragment.findPreference("price_dynamic").performClick(fragment.getPreferenceScreen());
        settings.getFragmentManager().executePendingTransactions();
        SettingsFragmentRateDynamic dynamic = (SettingsFragmentRateDynamic) settings.getFragmentManager().findFragmentById(R.id.conteiner);
        dynamic.findPreference("delete_price_dynamic").performClick(dynamic.getPreferenceScreen());
        // The delete preference first asks for confirmation, and only the positive button clears
        // all of dynamic_metals.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertEquals(0, count("dynamic_metals", null));
        assertEquals(main.getString(R.string.toast_all_dynamic_deleted), AppTestSupport.snackbarText(settings));
    }

    @Test
    public void periodListReturnsTheChosenPosition() {
        SelectDiagramPeriodActivity select = Robolectric.buildActivity(SelectDiagramPeriodActivity.class).setup().get();
        ListView list = select.findViewById(R.id.listView1);
        assertEquals(main.getResources().getStringArray(R.array.pref_diagram_default_period).length, list.getAdapter().getCount());
        // The list has one item per entry of the period array. Picking position 2 finishes the
        // activity with result code 2.
        list.performItemClick(null, 2, 2);
        assertTrue(select.isFinishing());
        assertEquals(2, shadowOf(select).getResultCode());
    }
}
