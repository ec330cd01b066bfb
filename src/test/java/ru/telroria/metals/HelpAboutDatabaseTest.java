/*
 * Robolectric tests that drive the help, tutorial, about, change-log and drawer-exit screens
 * through their real activities and dialogs, then check that DatabaseHelper creates and upgrades
 * its tables. Starting the app, reading preferences and running queued looper work all go through
 * AppTestSupport. helpPage builds HelpActivity from an intent and returns the asset URL its
 * WebView loaded. upgradeFrom writes an older database file by hand and reopens it through
 * DatabaseHelper, and dailyDate reads back the one row it wrote. In the help test, language and
 * theme are set before the next helpPage call, because the page is chosen while the activity is
 * set up.
 */
package ru.telroria.metals;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.telroria.metals.AppTestSupport.text;

/** Help, tutorial, about and change log, the drawer's other items and the database (jobs 12 to 15 and 17). */
public class HelpAboutDatabaseTest extends AppTestSupport {
    /** Opens help as the intent asks and returns the page the browser loaded, checking it ships. */
    private static String helpPage(Intent intent) throws Exception {
        // setup() runs create, start and resume, so by the time the URL is read the activity has
        // already asked its WebView to load a page.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        String url = shadowOf((WebView) help.findViewById(R.id.webView1)).getLastLoadedUrl();
        try (InputStream page = help.getAssets().open(url.replace("file:///android_asset/", ""))) {
            assertTrue(page.read() != -1);
        }
        return url;
    }

    @Test
    public void helpOpensItsPagesByLanguageAndTheme() throws Exception {
        MainActivity main = AppTestSupport.startApp().get();
        // The click only records the intent it starts. The test resolves that intent and then
        // builds HelpActivity from it itself.
        AppTestSupport.drawerItem(8).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(HelpActivity.class, AppTestSupport.resolve(intent));
        assertEquals("file:///android_asset/help/en/main.html", helpPage(intent));
        // A help_url extra names a page file inside the language folder, used in place of
        // main.html.
        assertEquals("file:///android_asset/help/en/banks_services.html", helpPage(new Intent().putExtra("help_url", "banks_services.html")));

        // MainActivity.lang is static, so it applies to the next HelpActivity built. Together with
        // the white theme it moves the path to the ru folder and its lite subfolder.
        MainActivity.lang = "RU";
        prefs().edit().putString("app_theme", "white").commit();
        assertEquals("file:///android_asset/help/ru/lite/main.html", helpPage(new Intent()));

        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, new Intent()).setup().get();
        WebView browser = help.findViewById(R.id.webView1);
        // A true return means the client handled the link itself. The next assertion shows it
        // loaded that URL into the same WebView.
        assertTrue(new HelpWebViewClient().shouldOverrideUrlLoading(browser, "file:///android_asset/help/ru/lite/banks_services.html"));
        assertEquals("file:///android_asset/help/ru/lite/banks_services.html", shadowOf(browser).getLastLoadedUrl());
        // clickMenuItem fires the options-menu handler directly, so no toolbar has to be drawn.
        shadowOf(help).clickMenuItem(R.id.action_show_tutorial);
        assertEquals(TutorialActivity.class, AppTestSupport.resolve(shadowOf(help).getNextStartedActivity()));
    }

    @Test
    public void tutorialShowsSixPagesAndSkipCloses() {
        Activity tutorial = Robolectric.buildActivity(TutorialActivity.class, new Intent("ru.telroria.metals.tutorial")).setup().get();
        // Runs queued main-looper work so the pager's adapter is filled before its pages are
        // counted.
        AppTestSupport.idle();
        ViewPager pager = tutorial.findViewById(R.id.viewPager);
        assertEquals(6, pager.getAdapter().getCount());
        // Robolectric does not destroy the activity after finish(), so isFinishing is the
        // observable result of the skip click.
        tutorial.findViewById(R.id.tvSkip).performClick();
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void aboutShowsVersionLibrariesAndChangeLog() {
        Activity about = Robolectric.buildActivity(AboutActivity.class, new Intent("ru.telroria.metals.about")).setup().get();
        View root = about.getWindow().getDecorView();
        assertEquals("Metals", text(root, R.id.textView));
        assertEquals("Version: 1.0 (1)", text(root, R.id.textView1));
        RecyclerView libraries = about.findViewById(R.id.libraryList);
        // Without measure and a 1000 by 2000 layout the RecyclerView binds no view holders, and
        // findViewHolderForAdapterPosition would return null.
        libraries.measure(0, 0);
        libraries.layout(0, 0, 1000, 2000);
        assertEquals(4, libraries.getAdapter().getItemCount());
        // The library at position 2 opens its project page as the data of the started intent.
        libraries.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals("https://github.com/PhilJay/MPAndroidChart", shadowOf(about).getNextStartedActivity().getDataString());

        about.findViewById(R.id.textView4).performClick();
        // The change-log dialog is the latest one shown. Idling lets its message be filled before
        // it is read.
        AlertDialog log = (AlertDialog) ShadowDialog.getLatestDialog();
        AppTestSupport.idle();
        String message = ((TextView) log.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message.startsWith("Version 1.0\n"));
        assertTrue(message.contains("Three home-screen widgets"));
        log.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertFalse(log.isShowing());
    }

    @Test
    public void changeLogShowsOnceAfterAVersionChange() throws Exception {
        AppTestSupport.startApp();
        // Starting the app stores 1 as the last shown change-log version. Resetting the value to 0
        // makes the next start treat it as a version change: the dialog shows and 1 is written
        // back.
        assertEquals(1, prefs().getInt("whats_new_last_shown", 0));
        prefs().edit().putInt("whats_new_last_shown", 0).commit();
        AppTestSupport.startApp();
        AlertDialog log = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(log);
        assertEquals(1, prefs().getInt("whats_new_last_shown", 0));

        prefs().edit().putString("app_language", "RU").commit();
        // The dialog is built directly with a theme name and the RU language, and its message then
        // contains the Russian text.
        new com.velnotix.ChangeLogDialog(AppTestSupport.startApp().get(), "black", "RU").show();
        AppTestSupport.idle();
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().contains("Три виджета"));
    }

    @Test
    public void drawerFeedbackRateAndExit() throws Exception {
        MainActivity main = AppTestSupport.startApp().get();
        // Drawer items 9 to 12 are feedback, rate, about and exit. Feedback starts a chooser, so
        // the ACTION_SEND intent sits inside its EXTRA_INTENT.
        AppTestSupport.drawerItem(9).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        AppTestSupport.drawerItem(10).performClick();
        // Rate opens a market URI for the app's package.
        assertEquals("market://details?id=ru.telroria.metals", shadowOf(main).getNextStartedActivity().getDataString());
        AppTestSupport.drawerItem(11).performClick();
        assertEquals(AboutActivity.class, AppTestSupport.resolve(shadowOf(main).getNextStartedActivity()));

        AppTestSupport.drawerItem(12).performClick();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        // Exit first asks for confirmation, and only the positive button finishes the main
        // activity.
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertTrue(main.isFinishing());
    }

    /**
     * The same three tables are written for both old versions. alarm_metals is missing from them,
     * so a later query on it shows that the upgrade created it.
     */
    private static final String V2_SCHEMA[] = {
            "create table ref_metals (id integer primary key autoincrement,code text,char_code text,name text,eng_name text);",
            "create table date_metals (id integer primary key autoincrement,code text,date text,real_date text,buy text,sell text,daily_dynamic_buy text,daily_dynamic_sell text,daily_dynamic_date text);",
            "create table dynamic_metals (id integer primary key autoincrement,code text,date integer,buy text,sell text);"};

    /** Writes a database of the old version with one price row, then opens it as the app does. */
    private static SQLiteDatabase upgradeFrom(int version) {
        // The file is written at the metals.db path. dailyDate reading this row back shows
        // DatabaseHelper opens the same file.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(AppTestSupport.app().getDatabasePath("metals.db"), null);
        for (String sql : V2_SCHEMA) old.execSQL(sql);
        // Version 2 gets a daily date of 31.01.2020. Version 1 gets null, which the upgrade is
        // expected to turn into 01.01.1900.
        old.execSQL("insert into date_metals (code, date, sell, daily_dynamic_date) values ('1', '01.02.2020', '3000,00', ?)",
                new Object[]{version == 2 ? "31.01.2020" : null});
        // setVersion writes the database's user_version. The helper compares it with its own
        // version 3 and so runs its upgrade from 1 or 2.
        old.setVersion(version);
        old.close();
        // getReadableDatabase runs the create or upgrade step before it returns the database.
        return new DatabaseHelper(AppTestSupport.app()).getReadableDatabase();
    }

    private static String dailyDate(SQLiteDatabase db) {
        Cursor c = db.rawQuery("select sell, daily_dynamic_date from date_metals", null);
        c.moveToFirst();
        // The sell price of the inserted row must survive the upgrade unchanged.
        assertEquals("3000,00", c.getString(0));
        String date = c.getString(1);
        c.close();
        // This query throws if alarm_metals does not exist; the cursor is closed at once because
        // only the table's existence matters.
        db.rawQuery("select * from alarm_metals", null).close();
        return date;
    }

    @Test
    public void freshInstallCreatesAllTables() {
        SQLiteDatabase db = new DatabaseHelper(AppTestSupport.app()).getReadableDatabase();
        // Each select throws SQLiteException if its table was not created on a fresh install.
        for (String table : new String[]{"ref_metals", "date_metals", "dynamic_metals", "alarm_metals"}) {
            db.rawQuery("select * from " + table, null).close();
        }
        assertEquals(3, db.getVersion());
    }

    @Test
    public void versionTwoUpgradesKeepingItsDailyChanges() {
        SQLiteDatabase db = upgradeFrom(2);
        assertEquals(3, db.getVersion());
        assertEquals("31.01.2020", dailyDate(db));
    }

    @Test
    public void versionOneUpgradesWithDailyDefaults() {
        SQLiteDatabase db = upgradeFrom(1);
        assertEquals(3, db.getVersion());
        assertEquals("01.01.1900", dailyDate(db));
    }
}
