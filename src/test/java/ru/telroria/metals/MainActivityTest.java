/*
 * Robolectric tests of the main screen: first start, the reference import, price updates and the
 * tomorrow switches. Prices come from a test server fed through AppTestSupport.serve. Judging by
 * the expected dates and names, each served string holds a day offset from today, a metal code (1
 * shows as Gold) and two prices. The tests check the rows, the snackbar, the drawer's result badge
 * and update_result in MainActivity.sp. The values asserted here are 4 for prices received, 1 for
 * no reply, 5 for prices from an earlier day, 7 for an answer that is not XML and 8 for tomorrow's
 * prices not yet available.
 */
package ru.telroria.metals;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.telroria.metals.AppTestSupport.rows;
import static ru.telroria.metals.AppTestSupport.text;

/** Start, first-start import, price update and the tomorrow switches (jobs 1 to 3). */
public class MainActivityTest extends AppTestSupport {
    private static String day(int offset) {
        // Formats the date offset days from the current clock the way rows show their real date,
        // so expectations follow the day the test runs on.
        return DateAdapter.GetDateInFormat(DateAdapter.GetDate(System.currentTimeMillis(), offset));
    }

    @Test
    public void launcherStartsWithDrawerAndList() throws Exception {
        MainActivity main = AppTestSupport.startApp().get();
        assertTrue(MainActivity.drawer != null);
        List<View> rows = rows(main);
        // Before any update the list holds one placeholder row saying the rates are not updated.
        assertEquals(1, rows.size());
        assertEquals(main.getString(R.string.title_metal_rates_not_update), text(rows.get(0), R.id.nameShown));
    }

    @Test
    public void firstStartImportsReferenceAndShowsTutorialOnce() throws Exception {
        MainActivity main = AppTestSupport.startApp().get();
        // The first start launches the tutorial action. The second start records no started
        // actions, so the tutorial shows only once.
        assertTrue(AppTestSupport.startedActions.contains("ru.telroria.metals.tutorial"));
        assertEquals(main.getString(R.string.toast_reference_metals_initialized), AppTestSupport.snackbarText(main));
        assertFalse(MetalApplication.isFirstStart(main));

        AppTestSupport.startApp();
        assertTrue(AppTestSupport.startedActions.isEmpty());
    }

    @Test
    public void syncButtonShowsPricesWithDailyChange() throws Exception {
        // Yesterday and today for three metals. The daily change is today minus yesterday: 1234,50
        // − 1222,16 = +12,34 with a green arrow, 70,00 − 70,50 = −0,50 with a red arrow, and equal
        // prices give 0,00 with a blank arrow.
        AppTestSupport.serve("-1;1;1222,16;1222,16", "-1;2;70,5;70,5", "-1;3;2555,80;2555,80",
                "0;1;1234,5;1234,5", "0;2;70;70", "0;3;2555,80;2555,80");
        MainActivity main = AppTestSupport.startApp().get();
        main.findViewById(R.id.fabBtn).performClick();
        AppTestSupport.idle();

        List<View> rows = rows(main);
        assertEquals(3, rows.size());
        assertEquals("Gold", text(rows.get(0), R.id.nameShown));
        // Prices are shown with two decimals and a comma, so the served 1234,5 appears as 1234,50.
        assertEquals("1234,50", text(rows.get(0), R.id.metalPrice));
        assertEquals(day(0), text(rows.get(0), R.id.realDate));
        assertEquals("+12,34", text(rows.get(0), R.id.dailyDynamic));
        assertEquals(R.drawable.arrow_green, shadowOf(((ImageView) rows.get(0).findViewById(R.id.dailyDynamicIcon)).getDrawable()).getCreatedFromResId());
        assertEquals("70,00", text(rows.get(1), R.id.metalPrice));
        assertEquals("-0,50", text(rows.get(1), R.id.dailyDynamic));
        assertEquals(R.drawable.arrow_red, shadowOf(((ImageView) rows.get(1).findViewById(R.id.dailyDynamicIcon)).getDrawable()).getCreatedFromResId());
        assertEquals("0,00", text(rows.get(2), R.id.dailyDynamic));
        assertEquals(R.drawable.arrow_blank, shadowOf(((ImageView) rows.get(2).findViewById(R.id.dailyDynamicIcon)).getDrawable()).getCreatedFromResId());
        assertEquals(4, MainActivity.sp.getInt("update_result", 0));
        assertEquals(main.getString(R.string.toast_metal_prices_get_succesfull), AppTestSupport.snackbarText(main));
        // Drawer item 2 carries a badge that reflects the last update result, "OK!" after a full
        // success.
        assertEquals("OK!", text(AppTestSupport.drawerItem(2), R.id.material_drawer_badge));
    }

    @Test
    public void invertedColoursSwapTheArrows() throws Exception {
        // With invert_dynamic_color set, a rise (10 to 11) gets a red up arrow and a fall (10 to
        // 9) gets a green down arrow.
        prefs().edit().putBoolean("invert_dynamic_color", true).commit();
        MainActivity main = AppTestSupport.startAndUpdate("-1;1;10;10", "-1;2;10;10", "0;1;11;11", "0;2;9;9");
        List<View> rows = rows(main);
        assertEquals(R.drawable.arrow_red_up, shadowOf(((ImageView) rows.get(0).findViewById(R.id.dailyDynamicIcon)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.arrow_green_down, shadowOf(((ImageView) rows.get(1).findViewById(R.id.dailyDynamicIcon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void drawerUpdatesAndShowsTheLastResult() throws Exception {
        AppTestSupport.serve("0;1;1234,56;1234,56");
        MainActivity main = AppTestSupport.startApp().get();
        // Drawer item 1 starts the same update as the sync button.
        AppTestSupport.drawerItem(1).performClick();
        AppTestSupport.idle();
        assertEquals(4, MainActivity.sp.getInt("update_result", 0));
        AppTestSupport.idle();

        // With the server stopped, the refresh gets no reply: the result becomes 1, the badge
        // shows "ERR!", and clicking item 2 repeats the message for the last result.
        AppTestSupport.stopServer();
        main.onRefresh();
        AppTestSupport.idle();
        assertEquals(1, MainActivity.sp.getInt("update_result", 0));
        assertEquals("ERR!", text(AppTestSupport.drawerItem(2), R.id.material_drawer_badge));
        AppTestSupport.drawerItem(2).performClick();
        assertEquals(main.getString(R.string.toast_no_reply_from_server), AppTestSupport.snackbarText(main));
    }

    @Test
    public void answerThatIsNotXmlGivesSeven() throws Exception {
        MainActivity main = AppTestSupport.startApp().get();
        AppTestSupport.serveNotXml();
        main.onRefresh();
        AppTestSupport.idle();
        // A reply that cannot be parsed as XML stores result 7 and shows the XML parser error.
        assertEquals(7, MainActivity.sp.getInt("update_result", 0));
        assertEquals(main.getString(R.string.toast_error_xml_poolparser), AppTestSupport.snackbarText(main));

        // An empty answer, then a retry on yesterday that is not XML: the retries end there.
        AppTestSupport.serveNotXml("<Metall/>");
        main.onRefresh();
        AppTestSupport.idle();
        assertEquals(7, MainActivity.sp.getInt("update_result", 0));
        assertEquals(1, MainActivity.number_attempts);
        assertEquals(main.getString(R.string.toast_error_xml_poolparser), AppTestSupport.snackbarText(main));
    }

    @Test
    public void emptyAnswerRetriesEarlierDaysAndMovesPricesToToday() throws Exception {
        // No prices are served for today through two days ago, so the update retries earlier days
        // until day −3. It stores result 5, keeps day −3 as the row's real date and marks the
        // badge "OK (?)".
        MainActivity main = AppTestSupport.startAndUpdate("-3;1;1000,00;1000,00", "-4;1;990,00;990,00");
        assertEquals(5, MainActivity.sp.getInt("update_result", 0));
        assertEquals(1, MainActivity.number_attempts);
        List<View> rows = rows(main);
        assertEquals(4, rows.size());
        assertEquals("Gold", text(rows.get(0), R.id.nameShown));
        assertEquals("1000,00", text(rows.get(0), R.id.metalPrice));
        assertEquals(day(-3), text(rows.get(0), R.id.realDate));
        assertEquals(main.getString(R.string.toast_metal_prices_get_another_date), AppTestSupport.snackbarText(main));
        assertEquals("OK (?)", text(AppTestSupport.drawerItem(2), R.id.material_drawer_badge));
    }

    @Test
    public void noPricesWithinTheRetriesSaysTheAnswerIsEmpty() throws Exception {
        // Nothing is served at all, so the retries run out and the snackbar reports an empty
        // answer.
        MainActivity main = AppTestSupport.startAndUpdate();
        assertEquals(1, MainActivity.number_attempts);
        assertEquals(main.getString(R.string.toast_response_from_server_empty), AppTestSupport.snackbarText(main));
    }

    @Test
    public void dailyChangeComesFromTheFirstEarlierDayWithPrices() throws Exception {
        // Days −1 and −2 have no prices, so the change is taken against day −3: 1010,25 − 1000,00
        // = +10,25.
        MainActivity main = AppTestSupport.startAndUpdate("-3;1;1000,00;1000,00", "0;1;1010,25;1010,25");
        List<View> rows = rows(main);
        assertEquals("+10,25", text(rows.get(0), R.id.dailyDynamic));
    }

    @Test
    public void tomorrowSwitchesMoveTheListToTomorrow() throws Exception {
        MainActivity main = AppTestSupport.startAndUpdate("0;1;1000,00;1000,00", "-1;1;999,00;999,00");

        ((CompoundButton) AppTestSupport.drawerItem(4).findViewById(R.id.material_drawer_switch)).performClick();
        // Drawer item 4 toggles tomorrow_rate. The header then shows the tomorrow title with
        // tomorrow's date, and the list falls back to the placeholder because no price for
        // tomorrow is stored.
        assertTrue(prefs().getBoolean("tomorrow_rate", false));
        assertEquals(main.getString(R.string.title_tomorrow), text(main.getWindow().getDecorView(), R.id.textView3));
        assertTrue(text(main.getWindow().getDecorView(), R.id.textView2).startsWith(day(1)));
        assertEquals(main.getString(R.string.title_metal_rates_not_update), text(rows(main).get(0), R.id.nameShown));

        CompoundButton showToday = AppTestSupport.drawerItem(5).findViewById(R.id.material_drawer_switch);
        // In tomorrow mode the show-today switch of item 5 is enabled. Clicking it brings back
        // today's stored 1000,00.
        assertTrue(showToday.isEnabled());
        showToday.performClick();
        assertEquals("1000,00", text(rows(main).get(0), R.id.metalPrice));

        main.onRefresh();
        AppTestSupport.idle();
        // An update in tomorrow mode with no price for day +1 stores result 8.
        assertEquals(8, MainActivity.sp.getInt("update_result", 0));
        assertEquals(main.getString(R.string.toast_tomorrow_prices_not_yet_available), AppTestSupport.snackbarText(main));

        // Only the preference is committed here, with no click, yet the header turns back to the
        // today title.
        prefs().edit().putBoolean("tomorrow_rate", false).commit();
        assertEquals(main.getString(R.string.title_today), text(main.getWindow().getDecorView(), R.id.textView3));
    }
}
