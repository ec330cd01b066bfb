/*
 * Robolectric tests of the settings activity. They cover opening it from the drawer and the menu,
 * moving into its subscreens by clicking preferences, the summaries those screens show, the
 * interface extra, and the effects of language, theme and the auto-update time picker. open builds
 * the activity and flushes fragment transactions. shown flushes again and returns whatever
 * fragment fills conteiner, so after a click that swapped screens it returns the new one. click
 * performs a preference click and idles. Entering a subscreen replaces the root, so the test
 * reopens the activity before each further subscreen.
 */
package ru.telroria.metals;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.telroria.metals.AppTestSupport.rows;
import static ru.telroria.metals.AppTestSupport.text;

/** Settings, its screens, language and theme (job 6). */
public class SettingsTest extends AppTestSupport {
    private static SettingsActivity open(Intent intent) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The root fragment is added in a transaction during setup. Executing pending transactions
        // makes it findable right away.
        settings.getFragmentManager().executePendingTransactions();
        return settings;
    }

    private static PreferenceFragment shown(SettingsActivity settings) {
        settings.getFragmentManager().executePendingTransactions();
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.conteiner);
    }

    private static void click(PreferenceFragment fragment, String key) {
        // performClick with the screen takes the same path as a tap in the list, including
        // fragment switches and dialogs.
        fragment.findPreference(key).performClick(fragment.getPreferenceScreen());
        AppTestSupport.idle();
    }

    @Test
    public void drawerAndMenuOpenSettingsWithItsScreens() throws Exception {
        MainActivity main = AppTestSupport.startApp().get();
        // Both drawer item 7 and the action_settings menu item start settings. Clearing the
        // started activities afterwards lets the later null check see only new starts.
        AppTestSupport.drawerItem(7).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class, AppTestSupport.resolve(intent));
        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertEquals("ru.telroria.metals.settings", shadowOf(main).getNextStartedActivity().getAction());
        shadowOf(main).clearNextStartedActivities();

        SettingsActivity settings = open(intent);
        PreferenceFragment root = shown(settings);
        assertTrue(root instanceof SettingsFragment);

        click(root, "interface_widgets");
        PreferenceFragment screen = shown(settings);
        assertTrue(screen instanceof SettingsFragmentInterfaceWidgets);
        // The activity title changes to the subscreen's own title.
        assertEquals(settings.getString(R.string.pref_interface_widgets), settings.getTitle().toString());
        // Opening the screen stores no language or theme, so the main screen starts nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(prefs().contains("app_language") || prefs().contains("app_theme"));
        // With no stored values, the summaries show the defaults: Round corners, a Month diagram
        // period, no repeats and a 1-day update period.
        assertEquals("Round", screen.findPreference("widget_corners").getSummary().toString());

        settings = open(intent);
        click(shown(settings), "price_dynamic");
        screen = shown(settings);
        assertEquals(settings.getString(R.string.pref_price_dynamic), settings.getTitle().toString());
        assertEquals("Month", screen.findPreference("diagram_default_period").getSummary().toString());

        settings = open(intent);
        click(shown(settings), "auto_update");
        screen = shown(settings);
        assertEquals(settings.getString(R.string.pref_auto_update), settings.getTitle().toString());
        assertEquals(settings.getString(R.string.pref_description_auto_update_repeats_count) + ": no repeats",
                screen.findPreference("autoupdate_repeats_count").getSummary().toString());
        assertEquals("1 day", screen.findPreference("auto_update_period").getSummary().toString());
        Preference period = screen.findPreference("auto_update_period");
        // Calling the change listener directly with 3600000 ms (60 × 60 × 1000) updates the
        // summary to "1 hour".
        period.getOnPreferenceChangeListener().onPreferenceChange(period, "3600000");
        assertEquals("1 hour", period.getSummary().toString());
    }

    @Test
    public void interfaceExtraOpensTheInterfaceScreen() {
        // The start_interface_settings extra opens the interface and widgets screen directly
        // instead of the root.
        SettingsActivity settings = open(new Intent("ru.telroria.metals.settings").putExtra("start_interface_settings", true));
        assertTrue(shown(settings) instanceof SettingsFragmentInterfaceWidgets);
    }

    @Test
    public void feedbackRateAndTomorrowWarning() {
        SettingsActivity settings = open(new Intent("ru.telroria.metals.settings"));
        PreferenceFragment root = shown(settings);
        click(root, "feedback");
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        click(root, "rate_app");
        assertEquals("market://details?id=ru.telroria.metals", shadowOf(settings).getNextStartedActivity().getDataString());

        // With daily_dynamic off beforehand, clicking tomorrow_rate both stores true and shows a
        // warning dialog.
        prefs().edit().putBoolean("daily_dynamic", false).commit();
        click(root, "tomorrow_rate");
        assertTrue(prefs().getBoolean("tomorrow_rate", false));
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(warning);
        assertTrue(warning.isShowing());
    }

    @Test
    public void russianShowsRussianStringsAndNames() throws Exception {
        // The language is stored before the app starts, so the header and metal names come out in
        // Russian.
        prefs().edit().putString("app_language", "RU").commit();
        MainActivity main = AppTestSupport.startAndUpdate("0;1;1000,00;1000,00");
        assertEquals("Цены на сегодня", text(main.getWindow().getDecorView(), R.id.textView3));
        assertEquals("Золото", text(rows(main).get(0), R.id.nameShown));
    }

    /**
     * The qualifiers set a Russian system locale for Kazakhstan with no stored app_language, and
     * the metal name still shows in Russian.
     */
    @Test
    @Config(qualifiers = "ru-rKZ")
    public void defaultLanguageIsTheSystemLanguage() throws Exception {
        MainActivity main = AppTestSupport.startAndUpdate("0;1;1000,00;1000,00");
        assertEquals("Золото", text(rows(main).get(0), R.id.nameShown));
    }

    @Test
    public void languageAndThemeChangesRestartTheMainScreen() throws Exception {
        MainActivity main = AppTestSupport.startApp().get();
        shadowOf(main).clearNextStartedActivities();
        // Committing app_theme while the main screen runs makes it start two activities, in this
        // order: settings with start_interface_settings, then a MAIN intent that restarts it.
        prefs().edit().putString("app_theme", "white").commit();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertTrue(settings.getBooleanExtra("start_interface_settings", false));
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, restart.getAction());

        // The screen built from the restart intent carries the light theme.
        MainActivity light = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        AppTestSupport.idle();
        assertEquals(R.style.AppThemeLight, (int) shadowOf(light).callGetThemeResId());
    }

    @Test
    public void timePickerStoresTheAutoUpdateTime() {
        prefs().edit().putBoolean("auto_update", true).commit();
        SettingsActivity settings = open(new Intent("ru.telroria.metals.settings"));
        click(shown(settings), "auto_update");
        SettingsFragmentAutoUpdate screen = (SettingsFragmentAutoUpdate) shown(settings);
        click(screen, "auto_update_time");
        // Clicking the time preference shows a time-picker fragment tagged "timepicker" through
        // the support fragment manager.
        assertNotNull(((FragmentActivity) settings).getSupportFragmentManager().findFragmentByTag("timepicker"));
        // Calling the screen's myCallBack with 9 and 30 sets the summary to "09:30" and stores
        // milliseconds whose local hour and minute are 9 and 30.
        screen.myCallBack.onTimeSet(null, 9, 30);
        assertEquals("09:30", screen.findPreference("auto_update_time").getSummary().toString());
        java.util.Calendar time = java.util.Calendar.getInstance();
        time.setTimeInMillis(prefs().getLong("auto_update_time", 0));
        assertEquals(9, time.get(java.util.Calendar.HOUR_OF_DAY));
        assertEquals(30, time.get(java.util.Calendar.MINUTE));
    }
}
