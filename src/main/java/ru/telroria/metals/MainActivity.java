/*
 * Shows the stored buy and sell prices of precious metals in a list. It fetches new prices from a
 * remote XML service and keeps the drawer, home-screen widgets and auto-update alarms in step with
 * the settings. Almost all state sits in static fields set in onCreate, so the static helpers can
 * also be called from widgets, receivers and settings screens; several create the preference
 * stores or database helper lazily. An update runs UpdateMetals, then UpdateMetalsTask, then
 * UpdateResultProcessing, which stores a result code, reports it and may retry an earlier day.
 */
package ru.telroria.metals;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RemoteViews;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.velnotix.ChangeLogDialog;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.holder.BadgeStyle;
import com.mikepenz.materialdrawer.holder.StringHolder;
import com.mikepenz.materialdrawer.interfaces.OnCheckedChangeListener;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.SectionDrawerItem;
import com.mikepenz.materialdrawer.model.SwitchDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The activity is its own preference listener, pull-to-refresh listener and list click listener.
 * RefreshActivityListView casts the context it is given to the click-listener type, and the drawer
 * switches cast main_context to the preference-listener type, so both must receive this activity.
 */
@SuppressLint("NewApi")
public class MainActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
		SwipeRefreshLayout.OnRefreshListener, MetalRecyclerViewAdapter.ClickListener{

	/**
	 * Request code for the update screen opened on the first launch; onActivityResult hands that
	 * screen's result code to UpdateResultProcessing, the same handler a finished UpdateMetalsTask
	 * uses.
	 */
	final static int REQUEST_CODE_UPDATE = 1;
	/**
	 * Request code checked in onActivityResult, where any non-zero result code makes all widgets
	 * refresh.
	 */
	final static int REQUEST_CODE_SETTINGS = 3;

    /**
     * The running activity, shared with the static helpers, which use it for resources, snackbars,
     * dialogs and starting other screens; casts to FragmentActivity and Activity elsewhere rely on
     * it being this class.
     */
    static Context main_context;
    /**
     * Built in onCreate from the resolved language and passed to MetalApplication.SetLocale.
     */
    static Locale locale;
	/**
	 * Shared database helper, created in onCreate; RefreshSpinner creates it on demand when it is
	 * still null, so the spinner can be filled before the activity has ever run.
	 */
	static DatabaseAdapter dbHelper;
	/**
	 * Kept static so UpdateMetals and UpdateResultProcessing can start and stop the refresh
	 * spinner from static code; both check for null first.
	 */
	static SwipeRefreshLayout main_pulltorefreshlistView;
	static RecyclerView main_listView;
	/**
	 * Divider drawn between list rows, added once to the RecyclerView in onCreate.
	 */
	static RecyclerView.ItemDecoration deviderItemDecoration;
	/**
	 * The navigation drawer; its items are addressed by fixed positions in the click handler and
	 * in updateItemAtPosition calls.
	 */
	static Drawer drawer;
	/**
	 * sp is the private "metal_pref" store holding update status: result code, description, last
	 * update time, next auto-update time and retry counters. sp_default is the default store the
	 * settings screens write to. Several static helpers create either one from the context they
	 * receive when it is still null.
	 */
	static SharedPreferences sp, sp_default, sp_showcase;
	/**
	 * sel_date is the day whose prices are fetched and listed, yesterday_date the day used for the
	 * daily change and the show-today fallback; with tomorrow_rate on they are tomorrow and today,
	 * otherwise today and yesterday, and they are recomputed whenever that setting changes. lang
	 * decides which name column sqlQuery selects.
	 */
	static String app_theme, lang, sel_date,yesterday_date;
	/**
	 * number_attempts counts fetch attempts for the current update: it starts at 1, rises with
	 * each empty-reply retry and is reset to 1 when a result ends the series. XMLlenght holds the
	 * number of parser events counted in the last reply. icon_color and accent_color follow the
	 * chosen theme.
	 */
	static int appIcon,number_attempts=1,icon_color=Color.LTGRAY, accent_color, XMLlenght;
	static CoordinatorLayout rootView;

	/**
	 * True on the app's first launch. It stops the change-log dialog, is cleared by the first
	 * successful reference load, and makes the first theme or language change clear the flag
	 * instead of restarting the app.
	 */
	static boolean isFirstStart = false;
	/**
	 * Set while an update task runs so a second UpdateMetals call from the button, drawer, menu or
	 * pull gesture does not start another; UpdateResultProcessing clears it at its end.
	 */
	static boolean is_updating = false;

	/**
	 * Drawer entries for manual update and last result; RefreshUpdateResultDrawerItems rewrites
	 * their descriptions and the result badge from the values stored in sp.
	 */
	static PrimaryDrawerItem update_metal_pdi,update_result_pdi;
	static TextView textView3,textView2,textView4;
    static FloatingActionButton fabBtn;
	/**
	 * Instance fields for the two drawer switches; onSharedPreferenceChanged and the switch
	 * listeners update them and push them back into the drawer by position.
	 */
	SwitchDrawerItem tomorrow_price_sdi, show_today_price_sdi;

	/**
	 * The most recent update task; UpdateMetals only creates a new one when this is null or its
	 * status is FINISHED, and the retry path nulls it before starting the next request.
	 */
	static UpdateMetalsTask update_metals_task;

	/**
	 * Chooses the theme first, then inflates the layout and stores views, dates and helpers in the
	 * static fields before building the drawer. It fills the list from the database and finally
	 * decides whether to show the change log. The preference listener is registered only after the
	 * statics it reads are set.
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		// The theme must be chosen before super.onCreate and setContentView, because views
		// inflated before setTheme keep the old style.
		sp_default = PreferenceManager.getDefaultSharedPreferences(this);
		app_theme = sp_default.getString("app_theme", "black");
		accent_color=getResources().getColor(R.color.accent_color);

		// Only the value "white" switches to the light theme with grey icons and the light accent
		// colour; any other value, including the default "black", keeps the dark theme and light
		// grey icons.
		if (app_theme.equals("white")) {
			setTheme(R.style.AppThemeLight);
			icon_color = Color.GRAY;
			accent_color=getResources().getColor(R.color.accent_color_light);
		}
		else icon_color = Color.LTGRAY;

		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        main_context = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
		tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(
				R.string.app_name)));

		// Tomorrow mode shifts both dates one day forward, so the list shows tomorrow's prices and
		// the daily change is measured against today's.
		if (sp_default.getBoolean("tomorrow_rate", false)) {
			sel_date = DateAdapter.GetTomorrowDateInFormat();
			yesterday_date = DateAdapter.GetCurrentDateInFormat();
		} else {
			sel_date = DateAdapter.GetCurrentDateInFormat();
			yesterday_date = DateAdapter.GetYesterdayDateInFormat();
		}
		
		rootView = (CoordinatorLayout) findViewById(R.id.rootLayout);

		sp = this.getSharedPreferences("metal_pref", MODE_PRIVATE);
		dbHelper = new DatabaseAdapter(this);

		// On the first launch the update screen is opened for a result, so its outcome reaches
		// UpdateResultProcessing through onActivityResult; the tutorial screen is started a few
		// steps later.
		isFirstStart=MetalApplication.isFirstStart(this);
		if (isFirstStart) {
			Intent intent = new Intent("ru.telroria.metals.task");
			intent.putExtra("sel_date","26.06.2013");
			intent.putExtra("first_start",true);
			startActivityForResult(intent, REQUEST_CODE_UPDATE);
		}

        fabBtn = (FloatingActionButton) findViewById(R.id.fabBtn);

        fabBtn.setImageDrawable(new IconicsDrawable(this, FontAwesome.Icon.faw_sync).color(Color.LTGRAY));

        // The floating button runs the same update as the drawer item, the menu item and
        // pull-to-refresh; while a task is running UpdateMetals only turns the spinner on.
        fabBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                UpdateMetals(sel_date, yesterday_date);
            }
        });

        sp_showcase  = getSharedPreferences("showcase_internal", MODE_PRIVATE);
        if (isFirstStart) {
            startActivity(new Intent("ru.telroria.metals.tutorial"));
        }

		// The heading says today or tomorrow according to tomorrow_rate; RefreshActivityListView
		// repeats this and the weekday logic below whenever settings change.
		textView3 = (TextView) findViewById(R.id.textView3);
		if (sp_default.getBoolean("tomorrow_rate", false)) {
			textView3.setText(getResources().getString(R.string.title_tomorrow));
		} else {
			textView3.setText(getResources().getString(R.string.title_today));
		}

		textView2 = (TextView) findViewById(R.id.textView2);
        // The weekday follows the same one-day shift as sel_date, so in tomorrow mode it names
        // tomorrow's weekday.
        Calendar calendar=Calendar.getInstance();

        if (sp_default.getBoolean("tomorrow_rate", false)) {
            calendar.setTimeInMillis(DateAdapter.GetDate(System.currentTimeMillis(), 1));
        } else {
            calendar.setTimeInMillis(System.currentTimeMillis());
        }

        String tmp_s=", ";

        // Calendar.getDisplayName exists from API level 9; older devices take the name from the
        // string array used by ReturnNameOfWeek.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            tmp_s = tmp_s + calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
        } else {
            tmp_s=tmp_s+ReturnNameOfWeek(this);
        }

		textView2.setText(sel_date + tmp_s);
        // The stored value "default" is replaced with the application's default language; the
        // result is used for the locale and, through sqlQuery, for the metal name column.
        lang = sp_default.getString("app_language", "default");

        if (lang.equals("default")) {
            lang = MetalApplication.default_lang;
        }

        locale = new Locale (lang);
        MetalApplication.SetLocale(main_context,locale);
		sp_default.registerOnSharedPreferenceChangeListener(this);

		// The layout manager, animator and divider are set once here; RefreshActivityListView only
		// replaces the adapter on each refresh.
		main_listView = (RecyclerView) findViewById(R.id.listView1);
		deviderItemDecoration=new DividerItemDecoration(main_context,DividerItemDecoration.VERTICAL);
		LinearLayoutManager layoutManager=new LinearLayoutManager(main_context);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		main_listView.setLayoutManager(layoutManager);
		main_listView.setHasFixedSize(true);
		main_listView.setItemAnimator(new DefaultItemAnimator());
		main_listView.addItemDecoration(deviderItemDecoration);

        main_pulltorefreshlistView = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout1);
		// The four colours cycle in the pull-to-refresh spinner; the pull gesture calls onRefresh,
		// which starts an update for the current dates.
		main_pulltorefreshlistView.setColorSchemeResources(R.color.accent_color, R.color.green, R.color.yellow, R.color.red);
		main_pulltorefreshlistView.setOnRefreshListener(this);

        textView4=(TextView) findViewById(R.id.textView4);

        // appIcon is the fallback pictogram in GetPictogrammOfMetal and the image of the
        // placeholder row, so it has to be set before the list is first filled; from API level 24
        // the round launcher icon is used.
        appIcon=R.drawable.ic_launcher;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            appIcon = R.mipmap.ic_launcher_round;
        }

        // A compact header with one profile showing the app icon and name; the profile selection
        // list is turned off because there is nothing to switch to.
        AccountHeader headerResult = new AccountHeaderBuilder()
                .withActivity(this)
                .withHeaderBackground(R.drawable.header)
                .withCompactStyle(true)
                .withSelectionFirstLine(getResources().getString(R.string.app_name))
                .withSelectionSecondLine(getResources().getString(R.string.text_account_header))
                .withSelectionListEnabled(false)
                .addProfiles(
                        new ProfileDrawerItem()
                                .withName(getResources().getString(R.string.app_name))
                                .withIcon(appIcon)
                )
                .build();

        // Items are addressed by position elsewhere: the click switch uses 1 and 2 for the update
        // entries and 7 to 12 for the secondary entries, and the switch updates use 4 and 5, with
        // the section at 3 and the divider at 6. Adding or reordering items means renumbering all
        // of these.
        drawer = new DrawerBuilder()
                .withActivity(this)
                .withToolbar(toolbar)
                .withActionBarDrawerToggle(true)
                .withTranslucentStatusBar(true)
                .withHeader(R.layout.menu_drawer_header)
                .withAccountHeader(headerResult)
                .addDrawerItems(
                        update_metal_pdi=new PrimaryDrawerItem().withName(R.string.action_update_metal).withIcon(FontAwesome.Icon.faw_sync).withIconColor(icon_color).withSelectable(false),
                        update_result_pdi=new PrimaryDrawerItem().withName(R.string.action_update_result).withIcon(FontAwesome.Icon.faw_bell).withIconColor(icon_color).withSelectable(false),
                        new SectionDrawerItem().withName(R.string.pref_tomorrow_rate),
                        tomorrow_price_sdi=new SwitchDrawerItem()
                                .withName(R.string.pref_tomorrow_rate)
                                .withIcon(FontAwesome.Icon.faw_arrow_circle_right)
                                .withIconColor(icon_color)
                                .withCheckable(false)
                                .withChecked(sp_default.getBoolean("tomorrow_rate",false))
                                .withOnCheckedChangeListener(new OnCheckedChangeListener() {
                                    // Toggles tomorrow mode from the drawer. It does the date
                                    // switch, the refreshes and the enabling of the show-today
                                    // switch itself, so the preference listener is detached around
                                    // the write and does not repeat the same work for this key.
                                    @Override
                                    public void onCheckedChanged(IDrawerItem drawerItem, CompoundButton buttonView, boolean isChecked) {
                                        // Detached first so the commit below does not reach
                                        // onSharedPreferenceChanged, which would switch the dates
                                        // again and run a second list and widget refresh.
                                        sp_default.unregisterOnSharedPreferenceChangeListener((SharedPreferences.OnSharedPreferenceChangeListener) main_context);
                                        sp_default.edit().putBoolean("tomorrow_rate",isChecked).commit();

                                        // Same date rule as in onCreate: tomorrow mode pairs
                                        // tomorrow with today, otherwise today pairs with
                                        // yesterday.
                                        if (isChecked) {
                                            sel_date = DateAdapter.GetTomorrowDateInFormat();
                                            yesterday_date = DateAdapter.GetCurrentDateInFormat();
                                        } else {
                                            sel_date = DateAdapter.GetCurrentDateInFormat();
                                            yesterday_date = DateAdapter.GetYesterdayDateInFormat();
                                        }

                                        // The show-today fallback only applies in tomorrow mode,
                                        // so its switch is enabled exactly when tomorrow mode is
                                        // on and is redrawn at its fixed drawer position.
                                        show_today_price_sdi.withSwitchEnabled(isChecked);
                                        drawer.updateItemAtPosition(show_today_price_sdi,5);

                                        RefreshActivityListView(main_context);
                                        RefreshWidgets(main_context);

                                        // Re-attached after the refreshes so later changes made on
                                        // the settings screen are handled again.
                                        sp_default.registerOnSharedPreferenceChangeListener((SharedPreferences.OnSharedPreferenceChangeListener) main_context);
                                    }
                                }),
                        show_today_price_sdi=new SwitchDrawerItem()
                                .withName(R.string.pref_show_today_rate)
                                .withIcon(FontAwesome.Icon.faw_check_circle)
                                .withIconColor(icon_color)
                                .withCheckable(false)
                                .withChecked(sp_default.getBoolean("show_today_rate",false))
                                .withSwitchEnabled(sp_default.getBoolean("tomorrow_rate",false))
                                .withDescription(R.string.pref_description_show_today_rate)
                                .withOnCheckedChangeListener(new OnCheckedChangeListener() {
                                    // Toggles the show-today fallback. The listener is detached
                                    // around the write so onSharedPreferenceChanged does not also
                                    // redraw the switch and run a widget refresh. Only the list is
                                    // refreshed here, because the fallback is applied only in
                                    // RefreshActivityListView.
                                    @Override
                                    public void onCheckedChanged(IDrawerItem drawerItem, CompoundButton buttonView, boolean isChecked) {
                                        sp_default.unregisterOnSharedPreferenceChangeListener((SharedPreferences.OnSharedPreferenceChangeListener) main_context);
                                        sp_default.edit().putBoolean("show_today_rate",isChecked).commit();

                                        RefreshActivityListView(main_context);

                                        sp_default.registerOnSharedPreferenceChangeListener((SharedPreferences.OnSharedPreferenceChangeListener) main_context);
                                    }
                                }),
                        new DividerDrawerItem(),
                        new SecondaryDrawerItem().withName(R.string.action_settings).withIcon(FontAwesome.Icon.faw_cog).withIconColor(icon_color).withSelectable(false),
                        new SecondaryDrawerItem().withName(R.string.action_help).withIcon(FontAwesome.Icon.faw_question_circle).withIconColor(icon_color).withSelectable(false),
                        new SecondaryDrawerItem().withName(R.string.pref_feedback).withIcon(FontAwesome.Icon.faw_envelope).withIconColor(icon_color).withSelectable(false),
                        new SecondaryDrawerItem().withName(R.string.action_rate_app).withIcon(FontAwesome.Icon.faw_thumbs_up).withIconColor(icon_color).withSelectable(false),
                        new SecondaryDrawerItem().withName(R.string.action_about).withIcon(FontAwesome.Icon.faw_info_circle).withIconColor(icon_color).withSelectable(false),
                        new SecondaryDrawerItem().withName(R.string.action_exit).withIcon(FontAwesome.Icon.faw_sign_out_alt).withIconColor(icon_color).withSelectable(false)
                )
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        // Positions count the added items from 1, so 1 and 2 are the update
                        // entries and 7 to 12 the secondary entries; the section, the switches and
                        // the divider have no case here.
                        switch (position) {
                            case 1:
                                UpdateMetals(sel_date,yesterday_date);
                                break;
                            case 2:
                                ShowUpdateDescription();
                                break;
                            case 7:
                                StartSettingActivity(false);
                                break;
                            case 8:
                                StartHelpActivity("");
                                break;
                            case 9:
                                // Opens a chooser for sending feedback by email, with the app name
                                // as subject and an empty body.
                                final Intent email_intent = new Intent(Intent.ACTION_SEND);
                                email_intent.setType("plain/text");
                                email_intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@metals-app.example"});
                                email_intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                                email_intent.putExtra(Intent.EXTRA_TEXT,"");
                                startActivity(Intent.createChooser(email_intent, getResources().getString(R.string.text_choise_app_to_send_email)));
                                break;
                            case 10:
                                // startActivity throws when no installed app handles the market
                                // scheme; that case is caught and only logged, so the drawer stays
                                // usable.
                                try {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse("market://details?id=ru.telroria.metals"));
                                    startActivity(intent);
                                } catch (Exception e){
                                    e.printStackTrace();
                                }
                                break;
                            case 11:
                                ShowAbout();
                                break;
                            case 12:
                                ShowExit();
                                break;
                        }
                        // Returning false leaves the drawer's default click handling in place.
                        return false;
                    }
                })
                .withSelectedItem(-1)
                .build();

        // Both calls read only stored values, so the badge, descriptions and list reflect the last
        // update before any new network request.
        RefreshUpdateResultDrawerItems();
        RefreshActivityListView(this);

        // The version code last shown in the change log is kept in the default preferences, with 0
        // when none was stored.
        int last_shown_version=sp_default.getInt("whats_new_last_shown", 0);

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int new_version=pInfo.versionCode;

            // Both branches store the current version code, so the dialog appears once per version
            // and never on the first launch. On a fresh install the stored 0 differs from the
            // code, but isFirstStart is true, so only the code is saved.
            if ((last_shown_version != new_version) && !isFirstStart) {
                new ChangeLogDialog(main_context,app_theme,lang)
                        .show();
                SharedPreferences.Editor ed = sp_default.edit();
                ed.putInt("whats_new_last_shown", new_version);
                ed.commit();
            } else {
                SharedPreferences.Editor ed = sp_default.edit();
                ed.putInt("whats_new_last_shown", new_version);
                ed.commit();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * Rebuilds the two update entries from the status stored in sp. Before the drawer exists both
	 * item fields are null, so the method does nothing and is safe to call from
	 * onSharedPreferenceChanged and UpdateResultProcessing at any time.
	 */
	static void RefreshUpdateResultDrawerItems() {
        if (update_result_pdi!=null) {
            int result_code = sp.getInt("update_result", 0);
            String res_string;

            // Codes 1, 2 and 7 (no reply, processing failure, parser setup failure) show a red
            // "ERR!". Codes 5, 6, 8 and 9 show a green "OK (?)". Every other value, including
            // success code 4 and the default 0, shows a green "OK!".
            if ((result_code == 1) || (result_code == 2) || (result_code == 7)) {
                res_string = "ERR!";
                update_result_pdi.withBadge(res_string).withBadgeStyle(new BadgeStyle().withTextColor(Color.RED));
            } else if ((result_code == 5) || (result_code == 6) || (result_code == 8) || (result_code == 9)) {
                res_string = "OK (?)";
                update_result_pdi.withBadge(res_string).withBadgeStyle(new BadgeStyle().withTextColor(Color.GREEN));
            } else {
                res_string = "OK!";
                update_result_pdi.withBadge(res_string).withBadgeStyle(new BadgeStyle().withTextColor(Color.GREEN));
            }
            // The description repeats the last update time stored by UpdateResultProcessing, and
            // is empty inside the brackets when no update has been stored yet.
            update_result_pdi.withDescription("(" + main_context.getResources().getString(R.string.text_last) + ": " + sp.getString("update_date", "") + ")");
            drawer.updateBadge(1, new StringHolder(res_string));
            drawer.updateItemAtPosition(update_result_pdi,2);
        }
        if  (update_metal_pdi!=null) {
            // The next run time appears only while auto_update is on and SetAlarm or
            // SetAlarmRepeat has stored a time; otherwise the item is replaced by a fresh one
            // without a description, which removes an outdated time.
            if ((!sp.getString("next_autoupdate_time", "").equals("")) && sp_default.getBoolean("auto_update", false)) {
                update_metal_pdi.withDescription("(" + main_context.getResources().getString(R.string.text_next) + ": " + sp.getString("next_autoupdate_time", "") + ")");
            } else {
                update_metal_pdi = new PrimaryDrawerItem().withName(R.string.action_update_metal).withIcon(FontAwesome.Icon.faw_sync).withIconColor(icon_color).withSelectable(false);
            }
            drawer.updateItemAtPosition(update_metal_pdi,1);
        }
	}

	/**
	 * Icons are set by index, so the menu resource must keep sync, settings and help in that
	 * order. The sync item is hidden here, leaving updates to the button, the drawer and
	 * pull-to-refresh.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);

		menu.getItem(0).setIcon(
                new IconicsDrawable(main_context, FontAwesome.Icon.faw_sync).
                        color(icon_color).actionBar());
		menu.getItem(1).setIcon(
                new IconicsDrawable(main_context, FontAwesome.Icon.faw_cog).
                        color(icon_color).actionBar());
        menu.getItem(2).setIcon(new IconicsDrawable(main_context, FontAwesome.Icon.faw_question_circle).
                color(icon_color).actionBar());
        menu.getItem(0).setVisible(false);

		return true;
	}

	/**
	 * Settings open as a plain activity, not for a result, and help opens its default page.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_settings:
			Intent intent_prefs = new Intent( "ru.telroria.metals.settings");
			startActivity(intent_prefs);
			break;
		case R.id.action_help:
			StartHelpActivity("");
			break;
		case R.id.action_update_currency:
			UpdateMetals(sel_date, yesterday_date);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Starts one background fetch of the prices for sel_date and passes prev_date for the daily
	 * change. It returns immediately; the outcome arrives later in UpdateResultProcessing through
	 * the task's onPostExecute.
	 */
	public static void UpdateMetals(String sel_date, String prev_date) {
        // The spinner is switched on even when no new task starts; UpdateResultProcessing switches
        // it off when the running task reports.
        if (main_pulltorefreshlistView != null) {
            main_pulltorefreshlistView.setRefreshing(true);
        }

		// A new task starts only when no update is flagged as running and the last task is absent
		// or FINISHED; any other call just leaves the spinner on.
		if (!is_updating && ((update_metals_task==null) || (update_metals_task.getStatus().equals(AsyncTask.Status.FINISHED)))) {
			is_updating = true;
			update_metals_task = new UpdateMetalsTask();
			String str_url1;
			String str_url2;

			// Requests a single day by using the same date for both ends of the range.
			str_url1 = "http://www.cbr.ru/scripts/xml_metall.asp?date_req1="
					+ sel_date + "&date_req2=" + sel_date;

			// The task gets four parameters: the selected-day URL, the previous-day URL or null,
			// the selected date and the previous date. A null second entry turns off the
			// daily-change calculation and the earlier-day fallback fetch in doInBackground.
			if (sp_default.getBoolean("daily_dynamic", true)) {
				str_url2 = "http://www.cbr.ru/scripts/xml_metall.asp?date_req1="
						+ prev_date + "&date_req2=" + prev_date;
                update_metals_task.execute(str_url1, str_url2, sel_date, prev_date);
			} else {
                update_metals_task.execute(str_url1, null, sel_date, prev_date);
			}
		}
		
	}

    /**
     * startInterface asks the settings screen to open on its interface settings;
     * onSharedPreferenceChanged passes true after a theme or language restart, the drawer passes
     * false.
     */
    public static void StartSettingActivity(Boolean startInterface) {
        Intent intent_prefs=new Intent("ru.telroria.metals.settings");
        intent_prefs.putExtra("start_interface_settings",startInterface);
        ((FragmentActivity)main_context).startActivity(intent_prefs);
    }

    /**
     * url names the help page to open, such as "banks_services.html" from the update snackbars;
     * the drawer and the options menu pass an empty string.
     */
    public static void StartHelpActivity(String url) {
        Intent intent_help = new Intent( "ru.telroria.metals.help");
        intent_help.putExtra("help_url", url);
        ((FragmentActivity)main_context).startActivity(intent_help);
    }

	/**
	 * Replays the last stored update description as a snackbar, with the action label and colour
	 * chosen by the stored result code. Code 0 gets a yellow cancel label, 1, 2 and 7 a red error
	 * label, 5 and 8 a green help label, and any other code a green success label. The actions
	 * only dismiss the snackbar.
	 */
	public static void ShowUpdateDescription() {
        Snackbar snack_mes=Snackbar.make(rootView, sp.getString("update_result_description", ""), Snackbar.LENGTH_LONG);

        if (sp.getInt("update_result",0)==0) {
            snack_mes.setAction(main_context.getResources().getString(R.string.snack_cancel), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            snack_mes.setActionTextColor(Color.YELLOW);
        }
        else {
            if ((sp.getInt("update_result",0)==1) || (sp.getInt("update_result",0)==2)|| (sp.getInt("update_result",0)==7)) {
                snack_mes.setAction(main_context.getResources().getString(R.string.snack_error), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                snack_mes.setActionTextColor(Color.RED);
            }
            else {
                if ((sp.getInt("update_result",0)==5) || (sp.getInt("update_result",0)==8)) {
                    snack_mes.setAction(main_context.getResources().getString(R.string.snack_help), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
                    snack_mes.setActionTextColor(Color.GREEN);
                }
                else {
                    snack_mes.setAction(main_context.getResources().getString(R.string.snack_success), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
                    snack_mes.setActionTextColor(Color.GREEN);
                }
            }
        }

        snack_mes.show();
	}

	/**
	 * Opens the about screen through main_context, which must be the running activity because of
	 * the cast.
	 */
	public static void ShowAbout() {
        Intent intent = new Intent( "ru.telroria.metals.about");
        ((FragmentActivity)main_context).startActivity(intent);
	}

	/**
	 * The dialog cannot be dismissed by back or outside taps; only the yes button finishes the
	 * activity, and no just closes the dialog.
	 */
	public static void ShowExit() {
		final AlertDialog.Builder ad = new AlertDialog.Builder(main_context);
        Drawable icon_exit = new IconicsDrawable(main_context, FontAwesome.Icon.faw_sign_out_alt).
                color(icon_color).paddingRes(R.dimen.font_icon_padding);
		ad.setIcon(icon_exit);
		String message = main_context.getResources().getString(R.string.question_exit_app);
		ad.setMessage(message);
		ad.setTitle(main_context.getResources().getString(R.string.action_exit));
		ad.setCancelable(false);

		ad.setPositiveButton(main_context.getResources().getString(R.string.action_yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {
						((Activity) main_context).finish();
					}
				});
		ad.setNegativeButton(
                main_context.getResources().getString(R.string.action_no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {
					}
				});
		ad.show();
	}

	/**
	 * Builds the select that joins each reference metal to its stored price row. Callers append
	 * their own where and order clauses, which is why the text ends with a space. "RU" selects the
	 * name column, any other language eng_name. The two subqueries return the metal code only when
	 * it has rows in dynamic_metals or alarm_metals, and GetArrayForAdapter turns any non-null
	 * value into true.
	 */
	public static String sqlQuery(String sql_lang) {
		return "select "
				+ "\t\t\tRM.code as code, "
				+ "\t\t\tRM.char_code as char_code, "
				+ "\t\t\tDM.buy as buy, "
				+ "\t\t\tDM.sell as sell, "
				+ "\t\t\tRM."
				+ (sql_lang.equals("RU")?"name":"eng_name")
				+ " as name, "
				+ "\t\t\tDM.date as date, "
				+ "\t\t\tDM.real_date as real_date, "
				+ "\t\t\tDM.daily_dynamic_buy as daily_dynamic_buy, "
				+ "\t\t\tDM.daily_dynamic_sell as daily_dynamic_sell, "
				+ "\t\t\t(select DynM.code from dynamic_metals as DynM where code = RM.code limit 1) as is_dynamic, "
				+ "\t\t\t(select AlM.code from alarm_metals as AlM where code=DM.code limit 1) as is_alarm"
				+ "\t\t  from ref_metals as RM "
				+ "\t\t\tinner join date_metals as DM on RM.code=DM.code ";
	}

    /**
     * Redraws the heading, weekday, price list and update time for sel_date from the database. It
     * needs the views and dbHelper set in onCreate, and cont must be this activity, because the
     * adapter's click listener is cast from it.
     */
    @SuppressLint("NewApi")
    public static void RefreshActivityListView(Context cont) {
        if (sp_default.getBoolean("tomorrow_rate",false)) {
            textView3.setText(cont.getResources().getString(R.string.title_tomorrow));
        } else {
            textView3.setText(cont.getResources().getString(R.string.title_today));
        }

        Calendar calendar=Calendar.getInstance();
        if (sp_default.getBoolean("tomorrow_rate",false)) {
            calendar.setTimeInMillis(DateAdapter.GetDate(System.currentTimeMillis(), 1));
        } else {
            calendar.setTimeInMillis(System.currentTimeMillis());
        }

        String tmp_s=", ";

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD) {
            tmp_s=tmp_s+calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
        } else {
            tmp_s=tmp_s+ReturnNameOfWeek(cont);
        }

        textView2.setText(sel_date + tmp_s);

        // Only rows stored under sel_date are listed, ordered by metal code.
        String sql=sqlQuery(lang)+"where DM.date=? order by code";

        dbHelper.openRead();
        // The read runs inside a transaction that is always marked successful and then ended and
        // closed before the adapter is built, so no database handle stays open between refreshes.
        dbHelper.BeginTransaction();
        Cursor c=dbHelper.RawQuery(sql, new String[]{sel_date});

        // When tomorrow's prices are not stored yet and both tomorrow_rate and show_today_rate are
        // on, the query is repeated for yesterday_date, which in tomorrow mode is today.
        if ( (c.getCount()==0) && sp_default.getBoolean("tomorrow_rate",false) && sp_default.getBoolean("show_today_rate",false)) {
            c.close();
            c=dbHelper.RawQuery(sql, new String[] {yesterday_date});
        }

        ArrayList<Map<String, Object>> data = GetArrayForAdapter(c,cont);
        c.close();

        dbHelper.SetTransactionSuccessful();
        dbHelper.EndTransaction();
        dbHelper.close();

        // An empty result becomes a single placeholder row telling the user that rates are not
        // loaded and to press to update.
        if (data.size()==0) {
            data = addEmptyItemToList(cont.getResources().getString(R.string.title_metal_rates_not_update),cont.getResources().getString(R.string.action_press_to_update));
        }

        // A new adapter is created on every refresh instead of updating the old one, so any scroll
        // state tied to the adapter starts over.
        MetalRecyclerViewAdapter adapter=new MetalRecyclerViewAdapter(cont,rootView,data);
        adapter.SetClickListener((MetalRecyclerViewAdapter.ClickListener) cont);

        main_listView.setAdapter(adapter);

        // The footer shows the last update time stored in sp, or nothing after the label when no
        // update has finished yet.
        textView4.setText(cont.getResources().getString(R.string.title_update_date)+" "+sp.getString("update_date", ""));
    }

    /**
     * Fills a spinner with the metal list for a widget settings screen. It sets up sp_default,
     * lang and dbHelper itself when they are null, so it works even when the main activity has not
     * run in this process.
     */
    @SuppressWarnings("deprecation")
	public static void RefreshSpinner(Context ctx, Spinner cb1) {
		if (sp_default==null)
				sp_default=PreferenceManager.getDefaultSharedPreferences(ctx);

        if (lang==null) {
            lang = sp_default.getString("app_language", "default");
            if (lang.equals("default")) {
                lang = MetalApplication.default_lang;
            }
        }

		if (dbHelper==null)
			dbHelper = new DatabaseAdapter(ctx);

		String str = sqlQuery(lang);

		dbHelper.openRead();
		dbHelper.BeginTransaction();
		// No where clause is added, so every joined row is listed whatever its date.
		Cursor c=dbHelper.RawQuery(str, null);
		ArrayList<Map<String, Object>> data = GetArrayForAdapter(c,ctx);
		c.close();

		dbHelper.SetTransactionSuccessful();
		dbHelper.EndTransaction();
		dbHelper.close();

		// When the join gives no rows, for example before the first price download, the plain
		// reference table ordered by name is listed instead; GetArrayForAdapter fills the optional
		// change and flag fields with defaults when their columns are absent.
		if (data.size()==0) {
			dbHelper.openRead();
			dbHelper.BeginTransaction();
			c=dbHelper.query("ref_metals", null, null, null, null, null, "name");
			data = GetArrayForAdapter(c,ctx);
			c.close();

			dbHelper.SetTransactionSuccessful();
			dbHelper.EndTransaction();
			dbHelper.close();
		}

		// Maps the "name", "char_code" and "image" keys of each row to the two text views and the
		// image of the list item layout.
		String[] from = { "name", "char_code", "image" };
		int[] to = { R.id.textListView1, R.id.textListView2, R.id.Image1 };

		SimpleAdapter adapter = new SimpleAdapter(ctx, data,
				R.layout.list_item_select_dialog, from, to);

		adapter.setDropDownViewResource(R.layout.list_item_select_dialog);
		cb1.setAdapter(adapter);
		cb1.setPrompt(ctx.getResources().getString(R.string.widget_settings_select_currency));
	}

	/**
	 * Copies the cursor into parallel arrays, then builds one map per row with the keys the list
	 * and spinner adapters read. Reading starts at the cursor's first row, so an empty cursor
	 * gives an empty list. The code column must hold a numeric string, because Integer.parseInt
	 * throws on anything else.
	 */
	public static ArrayList<Map<String, Object>> GetArrayForAdapter(
			Cursor cursor, Context context) {
		Integer[] code = new Integer[cursor.getCount()];
		String[] name = new String[cursor.getCount()];
		String[] char_code = new String[cursor.getCount()];
		String[] real_date = new String[cursor.getCount()];
		String[] date = new String[cursor.getCount()];
		String[] buy = new String[cursor.getCount()];
		String[] sell = new String[cursor.getCount()];
		String[] daily_dynamic_sell = new String[cursor.getCount()];
		boolean[] is_dynamic = new boolean[cursor.getCount()];
        boolean[] is_alarm = new boolean[cursor.getCount()];

		if (cursor.moveToFirst()) {
			int codeColIndex = cursor.getColumnIndex("code");
			int char_codeColIndex = cursor.getColumnIndex("char_code");
			int nameColIndex = cursor.getColumnIndex("name");
			int real_dateColIndex = cursor.getColumnIndex("real_date");
			int dateColIndex = cursor.getColumnIndex("date");
			int buyColIndex = cursor.getColumnIndex("buy");
			int sellColindex = cursor.getColumnIndex("sell");
			int daily_dynamic_sell_Colindex = cursor
					.getColumnIndex("daily_dynamic_sell");
			int is_dynamicIndex = cursor.getColumnIndex("is_dynamic");
            int is_alarmIndex = cursor.getColumnIndex("is_alarm");

			int i = 0;
			do {
				code[i] = Integer.parseInt(cursor.getString(codeColIndex));
				name[i] = cursor.getString(nameColIndex);
				char_code[i] = cursor.getString(char_codeColIndex);
				real_date[i] = cursor.getString(real_dateColIndex);
				date[i] = cursor.getString(dateColIndex);
				buy[i] = cursor.getString(buyColIndex);
                sell[i] = cursor.getString(sellColindex);
				// When the change column is missing or null the value "0,0000" is used, which
				// parses to zero and gives the blank arrow below.
				daily_dynamic_sell[i] = "0,0000";
				if (daily_dynamic_sell_Colindex != -1) {
					if (cursor.getString(daily_dynamic_sell_Colindex) != null)
						daily_dynamic_sell[i] = cursor
								.getString(daily_dynamic_sell_Colindex);
				}

				// Either flag is true only when its column exists and the subquery found the
				// metal, that is when the value is not null.
				if (is_dynamicIndex != -1) {
					if (cursor.getString(is_dynamicIndex) != null) {
						is_dynamic[i] = true;
					} else {
						is_dynamic[i] = false;
					}
				} else {
					is_dynamic[i] = false;
				}

                if (is_alarmIndex!=-1) {
                    if (cursor.getString(is_alarmIndex)!=null) {
                        is_alarm[i]=true;
                    } else {
                        is_alarm[i]=false;
                    }
                } else {
                    is_alarm[i]=false;
                }

				i++;
			} while (cursor.moveToNext());
		}

		ArrayList<Map<String, Object>> data = new ArrayList<>(name.length);
		Map<String, Object> m;

		for (int i = 0; i < name.length; i++) {
			m = new HashMap<>();
			m.put("name_shown_metal",  name[i]);
			m.put("code", code[i]);
			m.put("char_code", char_code[i]);
			m.put("name", name[i]);
			m.put("real_date", real_date[i]);
			m.put("date", date[i]);
			m.put("image", GetPictogrammOfMetal(char_code[i],context));
			m.put("buy",  buy[i]);
			m.put("sell",  sell[i]);
			m.put("daily_dynamic_sell", daily_dynamic_sell[i]);

			// The stored change uses a comma decimal and may start with a plus sign. For example
			// "+1,50" becomes 1.5 and gets the green arrow, or the red up arrow when
			// invert_dynamic_color is on. "-0,25" becomes -0.25 and gets the red arrow, or the
			// green down arrow when inverted.
			float dd = Float.parseFloat(daily_dynamic_sell[i].replace(",", ".")
					.replace("+", ""));
			if (dd > 0) {
				m.put("image_dd", R.drawable.arrow_green);
				if (sp_default.getBoolean("invert_dynamic_color", false)) {
					m.put("image_dd", R.drawable.arrow_red_up);
				}
			} else if (dd < 0) {
				m.put("image_dd", R.drawable.arrow_red);
				if (sp_default.getBoolean("invert_dynamic_color", false)) {
					m.put("image_dd", R.drawable.arrow_green_down);
				}
			} else {
				m.put("image_dd", R.drawable.arrow_blank);
			}

			// Booleans telling the row adapter whether to show the alarm icon and the chart icon
			// for this metal.
			m.put("image_alarm", is_alarm[i]);
			m.put("image_diagram", is_dynamic[i]);

			data.add(m);
		}
		return data;
	}

    /**
     * Builds a one-row list used when no prices are stored: str1 is the title, str2 the second
     * line and the app icon the image. Every price field is empty and both flags are false, so the
     * adapter finds each key it reads.
     */
    public static ArrayList<Map<String, Object>> addEmptyItemToList(String str1, String str2) {
        ArrayList<Map<String, Object>> data = new ArrayList<>(1);
        Map<String, Object> m;

        m = new HashMap<>();
        m.put("name_shown_ref", "");
        m.put("name_shown_metal",  str1);
        m.put("info",  "");
        m.put("code", "");
        m.put("char_code", "");
        m.put("name", str2);
        m.put("buy",  "");
        m.put("sell",  "");
        m.put("real_date", "");
        m.put("image", appIcon);
        m.put("daily_dynamic_buy", "");
        m.put("daily_dynamic_sell", "");
        m.put("image_dd", R.drawable.arrow_blank);
        m.put("image_diagram", false);
        m.put("image_alarm", false);

        data.add(m);
        return data;
    }

    /**
     * Reacts to settings changes: scheduling keys reset alarms, jobs and the retry count, widget
     * keys refresh widgets, display keys refresh the list, and theme or language restart the app.
     * The drawer switches detach this listener while they write, so their own changes skip this
     * method.
     */
    @Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
        // Turning auto_update on schedules the daily alarm at the stored auto_update_time, or at
        // the current time of day when none is stored, and turning it off cancels the alarms and
        // jobs. Either way the remaining retry count is reset and the drawer redrawn with the new
        // next-run time.
        if (key.equals("auto_update")) {
            if (sharedPreferences.getBoolean(key, false)) {
                long ts_settings = sharedPreferences.getLong("auto_update_time", 0);
                if (ts_settings != 0) {
                    SetAlarm(ts_settings, this);
                } else {
                    SetAlarm(System.currentTimeMillis(), this);
                }
            } else {
                CancelAlarm(this);
            }
            WriteAlarmRepeatCount(this);
            RefreshUpdateResultDrawerItems();
        }

		// A new time of day reschedules the alarm; a stored value of 0 falls back to the current
		// time of day, exactly as for auto_update.
		if (key.equals("auto_update_time")) {
            if (sharedPreferences.getLong("auto_update_time", 0) != 0) {
                SetAlarm(sharedPreferences.getLong("auto_update_time", 0), this);
            } else {
                SetAlarm(System.currentTimeMillis(), this);
            }
            WriteAlarmRepeatCount(this);
            RefreshUpdateResultDrawerItems();
        }

        // Job scheduling needs API level 21. The period setting is a string of milliseconds with
        // 86400000 (one day) as default, and the application default is used when the text does
        // not parse.
        if (key.equals("use_job_scheduler") && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
            if (sharedPreferences.getBoolean(key, false)) {
                long period=MetalApplication.default_auto_update_period;
                try {
                    period = Long.parseLong(sp_default.getString("auto_update_period", "86400000"));
                } catch (Exception e) {
                    period = MetalApplication.default_auto_update_period;
                }
                MetalApplication.ScheduleJob(period,this);
            } else {
                MetalApplication.CancelJob(this);
            }
        }

        // SetAlarm reads the new period itself, so the alarm is only rescheduled from the stored
        // time of day.
        if (key.equals("auto_update_period")) {
            if (sharedPreferences.getLong("auto_update_time", 0) != 0) {
                SetAlarm(sharedPreferences.getLong("auto_update_time", 0), this);
            } else {
                SetAlarm(System.currentTimeMillis(), this);
            }
            WriteAlarmRepeatCount(this);
            RefreshUpdateResultDrawerItems();
        }

		// A new retry count drops any pending retry, goes back to the regular alarm and then
		// stores the new count as the remaining retries.
		if (key.equals("autoupdate_repeats_count")) {
            CancelAlarmRepeatSetAlarm(this);
            WriteAlarmRepeatCount(this);
            RefreshUpdateResultDrawerItems();
        }

		// The chart options affect only the diagram widget, so only that widget type is refreshed.
		if ( key.equals("gradient_fill_diagram") || key.equals("enable_line_shadow")) {
            MetalWidget4x2Diagram.RefreshWidgets(this);
        }

		// Corner, visibility and colouring options change every widget type, so all of them are
		// refreshed on a background thread.
		if (key.equals("widget_corners") || key.equals("always_show_rate") || key.equals("dynamic_paint_rate")) {
            RefreshWidgets(this);
        }

		// Turning the daily change on or off affects the list and widgets immediately, though
		// stored change values only change with the next update.
		if (key.equals("daily_dynamic")) {
            RefreshActivityListView(this);
            RefreshWidgets(this);
        }

		// Theme and language take effect only after a restart: the launch intent with
		// FLAG_ACTIVITY_CLEAR_TOP brings up a fresh main screen and the settings screen is
		// reopened on its interface page. During the first launch the first such change only
		// clears isFirstStart.
		if (key.equals("app_theme") || key.equals("app_language")) {
            if (!isFirstStart) {
                MetalWidget4x2Diagram.RefreshWidgets(this);
                Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mStartActivity);
                if (key.equals("menu_drawer_header")) {
                    drawer.openDrawer();
                } else {
                    StartSettingActivity(true);
                }
                if (key.equals("app_language")) {
                    RefreshWidgets(this);
                } else {
                    MetalWidget4x2Diagram.RefreshWidgets(this);
                }
            } else {
                isFirstStart=false;
            }
        }

		// The tomorrow_rate key changed from the settings screen: the dates are switched as in
		// onCreate and the drawer switch is redrawn to match before the list and widgets are
		// refreshed.
		if (key.equals("tomorrow_rate")) {
            if (sharedPreferences.getBoolean("tomorrow_rate",false)) {
                sel_date = DateAdapter.GetTomorrowDateInFormat();
                yesterday_date = DateAdapter.GetCurrentDateInFormat();
            } else {
                sel_date = DateAdapter.GetCurrentDateInFormat();
                yesterday_date = DateAdapter.GetYesterdayDateInFormat();
            }

            if (tomorrow_price_sdi!=null) {
                tomorrow_price_sdi.withChecked(sharedPreferences.getBoolean("tomorrow_rate",false));
                drawer.updateItemAtPosition(tomorrow_price_sdi,4);
            }

            RefreshActivityListView(this);
            RefreshWidgets(this);
        }

		// Both keys change only how stored rows are shown, so the list and widgets are redrawn
		// without fetching; the show-today switch in the drawer is updated to match.
		if ( key.equals("show_today_rate") || key.equals("invert_dynamic_color")) {
            if (key.equals("show_today_rate") && (show_today_price_sdi!=null)) {
                show_today_price_sdi.withChecked(sharedPreferences.getBoolean("show_today_rate",false));
                drawer.updateItemAtPosition(show_today_price_sdi,5);
            }

            RefreshActivityListView(this);
            RefreshWidgets(this);
        }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// The result of the first-start update screen is handled like a finished update task, so
		// its code is stored and reported the same way.
		case REQUEST_CODE_UPDATE:
			UpdateResultProcessing(resultCode);
		case REQUEST_CODE_SETTINGS:
			if (resultCode != 0) {
				RefreshWidgets(this);
			}
			break;
		}
	}

	/**
	 * getIdentifier returns 0 when no drawable has the lower-cased char_code as its name, and then
	 * the app icon is returned.
	 */
	public static int GetPictogrammOfMetal(String char_code,Context context) {
		int icon=MainActivity.appIcon;

		int id = context.getResources().getIdentifier(
				char_code.toLowerCase(Locale.getDefault()), "drawable",
				context.getPackageName());
		return id != 0 ? id : icon;
	}

    /**
     * Schedules the next automatic update broadcast. The hour and minute come from ts, the day is
     * today, and the time is moved by whole periods until it lies after now and at most one period
     * ahead. It also schedules the job when job scheduling is on and stores the formatted time for
     * the drawer.
     */
    @SuppressLint("NewApi")
	public static void SetAlarm(long ts, Context context) {
        if (sp_default == null) {
            sp_default = PreferenceManager.getDefaultSharedPreferences(context);
        }

        long period;
        // The period setting is a string of milliseconds; when it is missing or does not parse,
        // the application default period is used.
        try {
            period = Long.parseLong(sp_default.getString("auto_update_period", "86400000"));
        } catch (Exception e) {
            period = MetalApplication.default_auto_update_period;
        }

		int minutes;
		int hours;
		int day;
		int month;
		int year;
		long newInMillis;

        long currentTS = System.currentTimeMillis();

		AlarmManager alarmMgr = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// A PendingIntent is matched by the intent's target, action and request code, so building
		// this same intent in SetAlarmRepeat and CancelAlarm replaces or cancels this alarm.
		Intent intent = new Intent(context, AutoUpdateReciver.class);
		intent.setAction("auto_update_metals_prices");
		PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent,
				0);

        // Only the hour and minute of ts are used; the year, month and day come from the current
        // time and the seconds are set to zero.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ts);
        minutes = cal.get(Calendar.MINUTE);
        hours = cal.get(Calendar.HOUR_OF_DAY);

        cal.setTimeInMillis(currentTS);
        day = cal.get(Calendar.DAY_OF_MONTH);
        month = cal.get(Calendar.MONTH);
        year = cal.get(Calendar.YEAR);
        cal.set(year, month, day, hours, minutes, 0);
        newInMillis = cal.getTimeInMillis();

		// For example, with a one-day period, a time of 09:30 and now at 14:00, 09:30 today is not
		// after now, so one period is added, giving 09:30 tomorrow. With a one-hour period, a time
		// of 18:00 and now at 14:00, periods are subtracted until the time is at most 15:00, which
		// gives 15:00.
		if (newInMillis>currentTS) {
            while (newInMillis>currentTS+period) {
            	newInMillis-=period;
            }
        } else {
			while (newInMillis<=currentTS) {
				newInMillis += period;
			}
        }

		// From API level 19 the plain set call may be delayed by the system, so setExact is used
		// there to fire at the computed time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		    alarmMgr.setExact(AlarmManager.RTC_WAKEUP, newInMillis, alarmIntent);
        } else {
		    alarmMgr.set(AlarmManager.RTC_WAKEUP, newInMillis, alarmIntent);
        }

        // With job scheduling on, a job with the same period is scheduled in addition to the
        // alarm.
        if (sp_default.getBoolean("use_job_scheduler", false) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
            MetalApplication.ScheduleJob(period, context);
        }

        // The next run time is stored as text so RefreshUpdateResultDrawerItems can show it in the
        // drawer.
        if (sp==null) sp = context.getSharedPreferences("metal_pref", MODE_PRIVATE);
        SimpleDateFormat formatter=new SimpleDateFormat ("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
        sp.edit().putString("next_autoupdate_time", formatter.format(newInMillis)).commit();
	}

	/**
	 * Cancels two broadcasts with the update action, one addressed to MetalWidget and the one
	 * addressed to AutoUpdateReciver that SetAlarm and SetAlarmRepeat create. When job scheduling
	 * is on it also cancels both the regular and the retry job.
	 */
	public static void CancelAlarm(Context context) {
		AlarmManager alarmMgr = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(context, MetalWidget.class);
		intent.setAction("auto_update_metals_prices");
		PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent,
				0);
		alarmMgr.cancel(alarmIntent);

		Intent a_u_intent = new Intent(context, AutoUpdateReciver.class);
		a_u_intent.setAction("auto_update_metals_prices");
		PendingIntent a_u_alarmIntent = PendingIntent.getBroadcast(context, 0,
                a_u_intent, 0);
		alarmMgr.cancel(a_u_alarmIntent);

        if (sp_default==null) sp_default = PreferenceManager.getDefaultSharedPreferences(context);
        if (sp_default.getBoolean("use_job_scheduler", false) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
            MetalApplication.CancelJob(context);
            MetalApplication.CancelRepeatJob(context);
        }
	}

	/**
	 * Schedules a single retry after MetalApplication.auto_update_repeat_period and replaces the
	 * regular alarm, because it uses the same PendingIntent. It sets the repeat flag and stores
	 * the remaining count as the given count minus one; called with 3, it stores 2.
	 */
	public static void SetAlarmRepeat(int autoupdate_repeats_count_int, Context context) {
        long newInMillis = System.currentTimeMillis()+MetalApplication.auto_update_repeat_period;

		Intent a_u_intent = new Intent(context, AutoUpdateReciver.class);
		a_u_intent.setAction("auto_update_metals_prices");
		PendingIntent a_u_alarmIntent = PendingIntent.getBroadcast(context, 0,
                a_u_intent,0);

        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		    alarmMgr.setExact(AlarmManager.RTC_WAKEUP, newInMillis, a_u_alarmIntent);
        } else {
		    alarmMgr.set(AlarmManager.RTC_WAKEUP, newInMillis, a_u_alarmIntent);
        }

        if (sp_default==null) sp_default = PreferenceManager.getDefaultSharedPreferences(context);
        if (sp_default.getBoolean("use_job_scheduler", false) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
            // With job scheduling on, a retry job is scheduled alongside the retry alarm.
            MetalApplication.ScheduleRepeatJob(context);
        }

        SimpleDateFormat formatter=new SimpleDateFormat ("dd.MM.yyyy HH:mm:ss",Locale.getDefault());

        if (sp==null) sp = context.getSharedPreferences("metal_pref", MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
		ed.putBoolean("is_autoupdate_repeats", true);
		ed.putInt("autoupdate_repeats", autoupdate_repeats_count_int-1);
        // The retry time overwrites the next regular run time, so the drawer shows when the retry
        // will happen.
        ed.putString("next_autoupdate_time", formatter.format(newInMillis));
		ed.commit();
	}

	/**
	 * Resets the remaining retry count in sp to the configured count. The setting is stored as a
	 * string, and a value that does not parse leaves the count at 0.
	 */
	public static void WriteAlarmRepeatCount(Context context) {
        if (sp_default==null) sp_default= PreferenceManager.getDefaultSharedPreferences(context);
        if (sp==null) sp = context.getSharedPreferences("metal_pref", MODE_PRIVATE);

        int autoupdate_repeats_count_int = 0;
		try {
            autoupdate_repeats_count_int = Integer.parseInt(sp_default.getString("autoupdate_repeats_count", "0")) ;
        }
		catch (Exception e) {
            e.printStackTrace();
        }

		sp.edit().putInt("autoupdate_repeats", autoupdate_repeats_count_int).commit();
	}

	/**
	 * Ends a retry series: the repeat flag is cleared, every alarm is cancelled and the regular
	 * alarm is set again from the stored time of day, or from the current time when none is
	 * stored; the retry job is cancelled when job scheduling is on.
	 */
	public static void CancelAlarmRepeatSetAlarm(Context context) {
        if (sp_default==null) sp_default = PreferenceManager.getDefaultSharedPreferences(context);
        if (sp==null) sp = context.getSharedPreferences("metal_pref", MODE_PRIVATE);

        sp.edit().putBoolean("is_autoupdate_repeats", false).commit();

		CancelAlarm(context);
        long auto_update_time_ts =  sp_default.getLong("auto_update_time", 0);

        if (auto_update_time_ts==0) {
            auto_update_time_ts=System.currentTimeMillis();
        }

        SetAlarm(auto_update_time_ts, context);

        if (sp_default.getBoolean("use_job_scheduler", false) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
            MetalApplication.CancelRepeatJob(context);
        }
	}

    /**
     * Refreshes the three widget types on an AsyncTask background thread and returns immediately,
     * so widgets may update after the caller has moved on; the task's result is not used.
     */
    public static void RefreshWidgets(final Context cont) {
        new AsyncTask<String, Void, Intent>() {
            @Override
            protected Intent doInBackground(String... params) {
                MetalWidget.RefreshWidgets(cont);
                MetalWidget1x1.RefreshWidgets(cont);
                MetalWidget4x2Diagram.RefreshWidgets(cont);
                return null;
            }

        }.execute();
    }

	/**
	 * Writes one metal's stored sell price, date and optional daily change into a widget's
	 * RemoteViews. It reads the first date_metals row for the code and leaves the views unchanged
	 * when there is none. The caller owns mDbHelper and has to open it before and close it after.
	 */
	public static void ShowAvailableRate(String code, RemoteViews rw,
			DatabaseAdapter mDbHelper, boolean showdata, boolean dynamic,
			Boolean dynamic_in_values,
            Context context) {
		String sel_date = null;
		String sel_sell = null;
        String sel_date_db = null;

		Cursor c = mDbHelper.query("date_metals", null, "code=?",
				new String[] { code }, null, null, null);

		if (c.moveToFirst()) {
			if (sp_default==null)
			    sp_default = PreferenceManager.getDefaultSharedPreferences(context);

			int arrow_up = R.drawable.arrow_green;
			int arrow_down = R.drawable.arrow_red;
			boolean invert = false;
			int color_down = Color.RED;
			int color_up = Color.GREEN;

			// With inverted colours, a rise uses the red up arrow and red text and a fall the
			// green down arrow and green text.
			if (sp_default.getBoolean("invert_dynamic_color", false)) {
						invert = true;
			}
			if (invert) {
				arrow_up = R.drawable.arrow_red_up;
				arrow_down = R.drawable.arrow_green_down;
				color_down = Color.GREEN;
				color_up = Color.RED;
			}

			int ifsell = c.getColumnIndex("sell");
			int ifcost = c.getColumnIndex("daily_dynamic_sell");
			int ifdate = c.getColumnIndex("real_date");
			sel_sell = c.getString(ifsell);
			
			rw.setTextViewText(R.id.textView2, sel_sell);
            // The change is parsed from its comma-decimal text. A negative value sets the down
            // background and colour, a positive one the up background and colour, and zero gives
            // white text and a settings icon in imageView3. Any exception, such as a null change,
            // falls back to showing only the date.
            if (dynamic) {
                try {
                    String cost = c.getString(ifcost);

                    float dd = Float.parseFloat(cost.replace(",", "."));

                    if (dd < 0) {
                        rw.setInt(R.id.FrameLayout2, "setBackgroundResource", arrow_down);
                        rw.setInt(R.id.textView2, "setTextColor", color_down);
                    } else if (dd > 0) {
                        rw.setInt(R.id.FrameLayout2, "setBackgroundResource", arrow_up);
                        rw.setInt(R.id.textView2, "setTextColor", color_up);
                    } else {
                        rw.setInt(R.id.textView2, "setTextColor", Color.WHITE);
                        rw.setImageViewResource(R.id.imageView3, R.drawable.ic_action_settings);
                    }

                    sel_date = c.getString(ifdate);
                    sel_date_db = sel_date;
                    // With showdata on, the date is followed by the change in brackets, for
                    // example a change of "+1,50" gives the date and " (+1,50)".
                    if (showdata) {
                        sel_date_db = sel_date_db + " (" + cost + ")";

                        // With dynamic_in_values, the change moves into textView1 in its own colour
                        // and the coloured background is removed.
                        if (dynamic_in_values) {
                            rw.setInt(R.id.FrameLayout2, "setBackgroundResource", 0);
                            rw.setTextViewText(R.id.textView1, cost);
                            if (dd < 0) {
                                rw.setInt(R.id.textView1, "setTextColor", color_down);
                            } else if (dd > 0) {
                                rw.setInt(R.id.textView1, "setTextColor", color_up);
                            }
                        } else {
                            rw.setTextViewText(R.id.textView1, "");
                        }
                    }
                    rw.setTextViewText(R.id.textView3, sel_date_db);
                } catch (Exception e) {
                    rw.setTextViewText(R.id.textView3, c.getString(ifdate));
                }
            } else {
                rw.setTextViewText(R.id.textView3, c.getString(ifdate));
            }
		}
		c.close();
	}

    /**
     * Returns the weekday name for today, or for tomorrow in tomorrow mode. The array is indexed
     * by DAY_OF_WEEK minus 1, and Calendar numbers Sunday as 1, so the string array must have
     * seven entries starting with Sunday.
     */
    public static String ReturnNameOfWeek(Context context) {
        String[] day_of_week;
        Calendar calendar=Calendar.getInstance();

        if (sp_default==null) sp_default= PreferenceManager.getDefaultSharedPreferences(context);
        if (sp_default.getBoolean("tomorrow_rate", false)) {
            calendar.setTimeInMillis(DateAdapter.GetDate(System.currentTimeMillis(), 1));
        } else {
            calendar.setTimeInMillis(System.currentTimeMillis());
        }

        day_of_week = context.getResources().getStringArray(R.array.day_of_week);
        String str_day_of_week = day_of_week[calendar.get(Calendar.DAY_OF_WEEK)-1];

        return str_day_of_week;
    }

    /**
     * Stores the result code, picks a description and snackbar style, and does the follow-up for
     * the code. Codes 4, 5 and 8 store the update time and refresh the list and widgets, and code
     * 6 retries an earlier day up to 15 times. At the end it stops the spinner, clears is_updating
     * and redraws the drawer. It runs on the main thread, from onPostExecute or onActivityResult.
     */
    private static void UpdateResultProcessing(int result_code) {
        long current_time;
        String update_date;
        String update_result_description = "";

        // The snackbar is created with an empty text; each case sets its own text and action
        // label.
        Snackbar snack_mes=Snackbar.make(rootView, update_result_description, Snackbar.LENGTH_LONG);
        DatabaseAdapter mDbHelper =  new DatabaseAdapter(main_context);

        current_time = System.currentTimeMillis();
        SimpleDateFormat formatter = new SimpleDateFormat ("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
        update_date = formatter.format(current_time);

        // The code is stored before any branch, so the drawer badge and ShowUpdateDescription read
        // it, even on a retry.
        SharedPreferences.Editor ed = sp.edit();
        ed.putInt("update_result",result_code);
        ed.commit();

        switch (result_code) {
            // Code 0 (the first-start screen returned 0) resets the attempt counter and keeps the
            // stored update time unchanged.
            case 0:
                number_attempts = 1;
                update_result_description = main_context.getResources().getString(R.string.toast_request_cancel);

                snack_mes.setText(update_result_description);
                snack_mes.setAction(main_context.getResources().getString(R.string.snack_cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                snack_mes.setActionTextColor(Color.YELLOW);

                ed = sp.edit();
                ed.putString("update_result_description", update_result_description);
                ed.commit();
                break;
            // Code 1 means the fetch returned no data; only the description and the red error
            // style change, and the list keeps its old rows.
            case 1:
                number_attempts = 1;
                update_result_description = main_context.getResources().getString(R.string.toast_no_reply_from_server);

                snack_mes.setText(update_result_description);
                snack_mes.setAction(main_context.getResources().getString(R.string.snack_error), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                snack_mes.setActionTextColor(Color.RED);

                ed = sp.edit();
                ed.putString("update_result_description", update_result_description);
                ed.commit();
                break;
            // Code 2 means an exception during the parsing and storing pass in doInBackground.
            case 2:
                number_attempts = 1;
                update_result_description = main_context.getResources().getString(R.string.toast_parsing_error_response);

                snack_mes.setText(update_result_description);
                snack_mes.setAction(main_context.getResources().getString(R.string.snack_error), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                snack_mes.setActionTextColor(Color.RED);

                ed = sp.edit();
                ed.putString("update_result_description", update_result_description);
                ed.commit();
                break;
            // Code 3 stores the update time and refreshes the list; it also clears isFirstStart,
            // so later theme and language changes restart the app again.
            case 3:
                update_result_description = main_context.getResources().getString(R.string.toast_reference_metals_initialized);

                snack_mes.setText(update_result_description);
                snack_mes.setAction(main_context.getResources().getString(R.string.snack_success), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                snack_mes.setActionTextColor(Color.GREEN);

                current_time = System.currentTimeMillis();
                formatter = new SimpleDateFormat ("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
                String update_date2 = formatter.format(current_time);

                ed = sp.edit();
                ed.putString("update_date", update_date2);
                ed.putString("update_result_description", update_result_description);
                ed.commit();

                RefreshActivityListView(main_context);

                if (isFirstStart==true)
                    isFirstStart=false;
                break;
            // Code 4 means the last record in the reply was dated with the expected day, today or
            // tomorrow in tomorrow mode.
            case 4:
                update_result_description = main_context.getResources().getString(R.string.toast_metal_prices_get_succesfull);

                snack_mes.setText(update_result_description);
                snack_mes.setAction(main_context.getResources().getString(R.string.snack_success), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                snack_mes.setActionTextColor(Color.GREEN);

                ed = sp.edit();
                ed.putString("update_date", update_date);
                ed.putString("update_result_description", update_result_description);
                ed.commit();

                // When earlier retries ran, UpdateMetalTaskAdapter.RecordPricesToCurrentDate is
                // called with a fresh helper and the attempt counter goes back to 1.
                if (number_attempts>1) {
                    UpdateMetalTaskAdapter.RecordPricesToCurrentDate(mDbHelper);
                    number_attempts = 1;
                }

                RefreshActivityListView(main_context);
                RefreshWidgets(main_context);

                // A successful update during a retry series ends the series, restoring the regular
                // alarm and the configured retry count.
                if (sp.getBoolean("is_autoupdate_repeats", false)) {
                    CancelAlarmRepeatSetAlarm(main_context);
                    WriteAlarmRepeatCount(main_context);
                }
                // Only this success case calls AutoUpdateReciver.ShowRateAlarmNotification.
                AutoUpdateReciver.ShowRateAlarmNotification(main_context);

                break;
            // Code 5 means prices were stored but the last record carries a different date than
            // today; the help action opens the bank services help page.
            case 5:
                update_result_description = main_context.getResources().getString(R.string.toast_metal_prices_get_another_date);

                snack_mes.setText(update_result_description);
                snack_mes.setAction(main_context.getResources().getString(R.string.snack_help), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        StartHelpActivity("banks_services.html");
                    }
                });
                snack_mes.setActionTextColor(Color.GREEN);

                ed = sp.edit();
                ed.putString("update_date", update_date);
                ed.putString("update_result_description", update_result_description);
                ed.commit();

                if (number_attempts>1) {
                    UpdateMetalTaskAdapter.RecordPricesToCurrentDate(mDbHelper);
                    number_attempts = 1;
                }

                RefreshActivityListView(main_context);
                RefreshWidgets(main_context);

                if (sp.getBoolean("is_autoupdate_repeats", false)) {
                    CancelAlarmRepeatSetAlarm(main_context);
                    WriteAlarmRepeatCount(main_context);
                }

                break;
            // Code 8 is the tomorrow-mode form of code 5: prices were stored but the reply's last
            // date is not tomorrow.
            case 8:
                update_result_description = main_context.getResources().getString(R.string.toast_tomorrow_prices_not_yet_available);

                snack_mes.setText(update_result_description);
                snack_mes.setAction(main_context.getResources().getString(R.string.snack_help), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        StartHelpActivity("banks_services.html");
                    }
                });
                snack_mes.setActionTextColor(Color.GREEN);

                ed = sp.edit();
                ed.putString("update_date", update_date);
                ed.putString("update_result_description", main_context.getResources().getString(R.string.toast_metal_prices_get_another_date));
                ed.commit();

                if (number_attempts>1) {
                    UpdateMetalTaskAdapter.RecordPricesToCurrentDate(mDbHelper);
                    number_attempts = 1;
                }

                RefreshActivityListView(main_context);
                RefreshWidgets(main_context);

                ed = sp.edit();
                ed.putString("update_result_description", update_result_description);
                ed.commit();

                break;
            // Code 6 means the reply held no records, so the previous day is requested. In normal
            // mode with number_attempts 1, the request is for yesterday with the day before as
            // comparison day, and the counter becomes 2. In tomorrow mode the same step asks for
            // today against yesterday.
            case 6:
                if (number_attempts<=15) {
                    String prev_date = "";
                    String pred_day = "";
                    if (sp_default.getBoolean("tomorrow_rate", false)) {
                        prev_date = DateAdapter.GetDateInFormat(DateAdapter.GetDate(System.currentTimeMillis(), -(number_attempts-1)));
                        pred_day = DateAdapter.GetDateInFormat(DateAdapter.GetDate(System.currentTimeMillis(), -(number_attempts)));
                    } else {
                        prev_date = DateAdapter.GetDateInFormat(DateAdapter.GetDate(System.currentTimeMillis(), -number_attempts));
                        pred_day = DateAdapter.GetDateInFormat(DateAdapter.GetDate(System.currentTimeMillis(), -(number_attempts + 1)));
                    }
                    // The calling task is still running during onPostExecute, so both the flag and
                    // the task field are cleared first; otherwise UpdateMetals would refuse the
                    // retry.
                    is_updating = false;
                    update_metals_task = null;
                    number_attempts++;
                    UpdateMetals(prev_date, pred_day);
                } else {
                    number_attempts = 1;
                    update_result_description = main_context.getResources().getString(R.string.toast_response_from_server_empty);

                    snack_mes.setText(update_result_description);
                    snack_mes.setAction(main_context.getResources().getString(R.string.snack_help), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            StartHelpActivity("banks_services.html");
                        }
                    });
                    snack_mes.setActionTextColor(Color.GREEN);

                    ed = sp.edit();
                    ed.putString("update_date", update_date);
                    ed.putString("update_result_description", update_result_description);
                    ed.commit();

                    RefreshActivityListView(main_context);
                }
                break;
            // Code 7 means the reply could not be fed into the XML pull parser; the attempt
            // counter is reset and the list is left as it is.
            case 7:
                number_attempts = 1;
                update_result_description = main_context.getResources().getString(R.string.toast_error_xml_poolparser);

                snack_mes.setText(update_result_description);
                snack_mes.setAction(main_context.getResources().getString(R.string.snack_error), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                snack_mes.setActionTextColor(Color.RED);

                ed = sp.edit();
                ed.putString("update_result_description", update_result_description);
                ed.commit();
                break;
            // Any other code resets the counter, refreshes list and widgets and ends a pending
            // retry series.
            default:
                number_attempts = 1;
                RefreshActivityListView(main_context);
                RefreshWidgets(main_context);

                if (sp.getBoolean("is_autoupdate_repeats", false)) {
                    CancelAlarmRepeatSetAlarm(main_context);
                    WriteAlarmRepeatCount(main_context);
                }
        }

        // The snackbar is skipped while a retry is in flight, because number_attempts has already
        // been raised above 1.
        if (number_attempts==1) {
            snack_mes.show();
        }

        // The spinner and is_updating are reset after every outcome, including right after a retry
        // has been started.
        if (main_pulltorefreshlistView!=null)
            main_pulltorefreshlistView.setRefreshing(false);

        is_updating = false;
        RefreshUpdateResultDrawerItems();
    }

    /**
     * Pull-to-refresh uses the same dates as the button and the drawer entry.
     */
    @Override
    public void onRefresh() {
        UpdateMetals(sel_date, yesterday_date);
    }

    /**
     * Re-reads the theme name in case the settings screen changed it while this activity was
     * paused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        app_theme = sp_default.getString("app_theme", "black");
    }

    /**
     * Unregistered here because the default preference store would otherwise keep calling a
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {
        sp_default.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /**
     * The first back press closes an open drawer; otherwise the listener is detached before the
     * activity is left.
     */
    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        } else {
            sp_default.unregisterOnSharedPreferenceChangeListener(this);
            super.onBackPressed();
        }
    }

    @Override
    public void itemClicked(View view, int position) {
    }

    /**
     * Fetches the price reply in the background, parses it and writes one row per metal into
     * date_metals, then returns a result code for UpdateResultProcessing. Its own DatabaseAdapter
     * is built from main_context when UpdateMetals creates the task.
     */
    static class UpdateMetalsTask extends AsyncTask<String, Integer, Integer> {
		DatabaseAdapter dbHelper= new DatabaseAdapter(main_context);

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params) {
			XmlPullParser parser = null;
			int result_code = 0;

			String code = "";
			String buy = "";
			String sell_string = "";
			boolean dynamic_price = false;
			String date_Record = "";
			String date_select = "";
			String prev_date = "";
			String prev_Record_date="";
			String tag="";

            // XMLlenght is a static field, so it is reset at the start of each run and again
            // before each fallback request.
            XMLlenght=0;
            // A null second URL means daily_dynamic is off, which turns off the change calculation
            // and the fallback loop.
            dynamic_price = !(params[1] == null);

            date_select = params[2];
            prev_date = params[3];
            prev_Record_date = prev_date;

            String pred_day="";
            // pred_day is the date the reply should end with: tomorrow in tomorrow mode, otherwise
            // today; the final result code compares it with the last record's date.
            boolean tomorrow_rate=sp_default.getBoolean("tomorrow_rate",false);

            if (tomorrow_rate) {
                pred_day = DateAdapter.GetTomorrowDateInFormat();
            } else {
                pred_day = DateAdapter.GetCurrentDateInFormat();
            }

			// A null reply gives code 1 and skips all parsing below, because the parser stays
			// null.
			String str_data1 = UpdateMetalTaskAdapter
					.GetDatafromURL(params[0]);

			if (str_data1 != null) {
				try {
					XmlPullParserFactory pullParserFactory = XmlPullParserFactory
							.newInstance();
					pullParserFactory.setNamespaceAware(true);
					parser = pullParserFactory.newPullParser();
					parser.setInput(new StringReader(str_data1));

                    // The reply is walked once only to count parser events and then reset with a
                    // new reader for the real pass, since the pull parser cannot move backwards.
                    while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                        XMLlenght++;
                        parser.next();
                    }
                    parser.setInput(new StringReader(str_data1));

                } catch (Exception e) {
					result_code = 7;
					parser = null;
				}
			} else {
				result_code = 1;
			}

            long dynamic_date = System.currentTimeMillis();
            boolean answer_isempty=false;

            if (parser!=null) {
                // A reply of at most four events holds no Record elements, so code 6 is returned
                // before the database is opened; outside tomorrow mode RecordPricesToCurrentDate
                // runs first.
                if (XMLlenght<=4) {
                    if (!tomorrow_rate) {
                        UpdateMetalTaskAdapter.RecordPricesToCurrentDate(dbHelper);
                    }
                    return 6;
                }
                // All writes of this pass share one transaction, ended and closed in the finally
                // block whether or not parsing succeeds.
                dbHelper.openWtite();
                dbHelper.BeginTransaction();
                try {
                    while (true) {
                        // Условие выхода из цикла
                        if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                            break;
                        }

                        // A Record start tag supplies the code and date, text at depth 3 under Buy
                        // or Sell supplies the prices, and the Record end tag writes the row.
                        switch (parser.getEventType()) {
                            case XmlPullParser.START_DOCUMENT:
                                break;
                            case XmlPullParser.START_TAG:
                                tag = parser.getName();
                                if (parser.getName().equals("Record")) {

                                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                                        if (parser.getAttributeName(i).equals("Code"))
                                            code = parser.getAttributeValue(i);
                                        if (parser.getAttributeName(i).equals("Date")) {
                                            // Dates in the reply use slashes and are stored with
                                            // dots; prev_Record_date becomes the day before the
                                            // record, or the passed prev_date when that date
                                            // cannot be parsed.
                                            date_Record = parser.getAttributeValue(i).replace("/", ".");
                                            try {
                                                prev_Record_date = DateAdapter.GetDateInFormat(DateAdapter.GetDate(DateAdapter.ParsDateFromFormat(date_Record), -1));
                                            } catch (Exception e) {
                                                prev_Record_date = prev_date;
                                            }
                                        }
                                    }
                                }
                                break;
                            case XmlPullParser.TEXT:
                                // Buy and Sell values sit at depth 3; pad them to two decimal places
                                if (parser.getDepth() == 3) {
                                    if (tag.equals("Buy")) {
                                        buy = parser.getText();
                                        // For example "5200" becomes "5200,00" and "5200,5"
                                        // becomes "5200,50"; values with two or more decimals are
                                        // kept as they are.
                                        int comma = buy.indexOf(",");
                                        if (comma == -1) {
                                            buy = buy + ",00";
                                        } else if (buy.substring(comma + 1).length() == 1) {
                                            buy = buy + "0";
                                        }
                                    }
                                    if (tag.equals("Sell")) {
                                        sell_string = parser.getText();
                                        int comma = sell_string.indexOf(",");
                                        if (comma == -1) {
                                            sell_string = sell_string + ",00";
                                        } else if (sell_string.substring(comma + 1).length() == 1) {
                                            sell_string = sell_string + "0";
                                        }
                                    }
                                }
                                break;
                            case XmlPullParser.END_TAG:
                                if (parser.getName().equals("Record")) {

                                    ContentValues values_Metals = new ContentValues();
                                    values_Metals.put("code", code);

                                    // In tomorrow mode a record not dated tomorrow is stored under
                                    // prev_date, which is today, so it does not count as
                                    // tomorrow's price.
                                    if (tomorrow_rate) {
                                        if (!date_Record.equals(date_select)) {
                                            values_Metals.put("date", prev_date);
                                        } else {
                                            values_Metals.put("date", date_select);
                                        }
                                    } else {
                                        values_Metals.put("date", date_select);
                                    }

                                    values_Metals.put("real_date", date_Record);
                                    values_Metals.put("buy", buy);
                                    values_Metals.put("sell", sell_string);

                                    // There is one row per metal code: an existing row is updated
                                    // in place, otherwise a new one is inserted, so date_metals
                                    // always holds only the latest prices.
                                    Cursor c = dbHelper.query("date_metals",
                                            null, "code=?", new String[]{code}, null,
                                            null, null);

                                    // Only existing rows get a daily change, because the change is
                                    // measured against the old row; newly inserted rows have no
                                    // change values.
                                    if (c.moveToFirst()) {
                                        if (dynamic_price) {
                                            int db_date_Col = c.getColumnIndex("date");
                                            int db_sell_Col = c.getColumnIndex("sell");
                                            int db_buy_Col = c.getColumnIndex("buy");
                                            int db_daily_dynamic_date = c.getColumnIndex("daily_dynamic_date");

                                            try {
                                                String b_date = c.getString(db_date_Col);
                                                String b_sell = c.getString(db_sell_Col);
                                                String b_buy = c.getString(db_buy_Col);
                                                String daily_dynamic_date = c.getString(db_daily_dynamic_date);

                                                // The change is computed only when it was not
                                                // already computed against this record's previous
                                                // day and the old row is dated prev_date, that is
                                                // when it holds the prior day's prices. Otherwise
                                                // answer_isempty asks for the fallback fetch.
                                                if (!daily_dynamic_date.equals(prev_Record_date)) {
                                                    if (b_date.equals(prev_date)) {
                                                        // The change is rounded to two decimals, half-even,
                                                        // with a comma decimal and a plus sign for rises;
                                                        // for example 1.5 is stored as "+1,50", -0.25 as
                                                        // "-0,25" and 0 as "0,00".
                                                        float cost = UpdateMetalTaskAdapter.CalcDailyDynamic(b_buy, buy);

                                                        if (cost > 0) {
                                                            values_Metals.put(
                                                                    "daily_dynamic_buy",
                                                                    "+"
                                                                            + String.valueOf(
                                                                            new BigDecimal(cost)
                                                                                    .setScale(
                                                                                            2,
                                                                                            BigDecimal.ROUND_HALF_EVEN)
                                                                    )
                                                                            .replace(".", ","));
                                                        } else {
                                                            values_Metals.put(
                                                                    "daily_dynamic_buy",
                                                                    String.valueOf(
                                                                            new BigDecimal(cost)
                                                                                    .setScale(
                                                                                            2,
                                                                                            BigDecimal.ROUND_HALF_EVEN)
                                                                    )
                                                                            .replace(".", ","));
                                                        }

                                                        cost = UpdateMetalTaskAdapter.CalcDailyDynamic(b_sell, sell_string);

                                                        if (cost > 0) {
                                                            values_Metals.put(
                                                                    "daily_dynamic_sell",
                                                                    "+"
                                                                            + String.valueOf(
                                                                            new BigDecimal(cost)
                                                                                    .setScale(
                                                                                            2,
                                                                                            BigDecimal.ROUND_HALF_EVEN)
                                                                    )
                                                                            .replace(".", ","));
                                                        } else {
                                                            values_Metals.put(
                                                                    "daily_dynamic_sell",
                                                                    String.valueOf(
                                                                            new BigDecimal(cost)
                                                                                    .setScale(
                                                                                            2,
                                                                                            BigDecimal.ROUND_HALF_EVEN)
                                                                    )
                                                                            .replace(".", ","));
                                                        }

                                                        // Records the comparison day so the same change is
                                                        // not computed again for this day.
                                                        values_Metals.put("daily_dynamic_date", prev_date);
                                                    } else {
                                                        answer_isempty=true;
                                                    }
                                                }
                                            } catch (Exception e) {
                                                // Any failure here, such as a null stored change
                                                // date, stores a zero change with a placeholder date
                                                // and asks for the fallback fetch.
                                                values_Metals.put("daily_dynamic_buy", "0,00");
                                                values_Metals.put("daily_dynamic_sell", "0,00");
                                                values_Metals.put("daily_dynamic_date",
                                                        "01.01.1900");
                                                answer_isempty=true;
                                            }
                                        } else {
                                            // With the daily change turned off, a zero change and
                                            // a placeholder date are stored.
                                            values_Metals.put("daily_dynamic_buy", "0,00");
                                            values_Metals.put("daily_dynamic_sell", "0,00");
                                            values_Metals.put("daily_dynamic_date", "01.01.1900");
                                            answer_isempty=false;
                                        }
                                        dbHelper.update("date_metals", values_Metals, "code=?",
                                                new String[]{code});
                                    } else {
                                        dbHelper.insert("date_metals", null, values_Metals);
                                    }

                                    c.close();

                                    // With metal_price_dynamic on, a history row is written when
                                    // the price differs from the latest history row at or before
                                    // the record's day, or when the metal has no history yet.
                                    if (sp_default.getBoolean("metal_price_dynamic", false)) {
                                        if (tomorrow_rate) {
                                            // The history timestamp is tomorrow only when tomorrow
                                            // mode is on and the record is dated tomorrow; every
                                            // other case uses the current time.
                                            if (date_Record.equals(date_select)) {
                                                dynamic_date=DateAdapter.GetDate(System.currentTimeMillis(), 1);
                                            } else {
                                                dynamic_date=System.currentTimeMillis();
                                            }
                                        } else {
                                            dynamic_date=System.currentTimeMillis();
                                        }

                                        String sql = "select DC.code as code,"
                                                + "DC.sell as sell, "
                                                + "DC.buy as buy "
                                                + "from dynamic_metals as DC "
                                                + "where DC.code = ? and DC.date <= ? "
                                                + "order by DC.date desc limit 1";

                                        Cursor d = dbHelper.RawQuery(sql,new String[] {code,String.valueOf(dynamic_date)});

                                        if (d.moveToFirst()) {
                                            try {
                                                int dynamic_sell_Col = d.getColumnIndex("sell");
                                                int dynamic_buy_Col = d.getColumnIndex("buy");

                                                String d_sell = d.getString(dynamic_sell_Col);
                                                String d_buy = d.getString(dynamic_buy_Col);

                                                // Unchanged prices add no history row, so the
                                                // history grows only with actual price changes.
                                                if (!d_sell.equals(sell_string)
                                                        || !d_buy.equals(buy)) {
                                                    UpdateMetalTaskAdapter.RecordRateDynamic(code, buy, sell_string, dynamic_date,dbHelper);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            try {
                                                UpdateMetalTaskAdapter.RecordRateDynamic(code, buy, sell_string, dynamic_date,dbHelper);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        d.close();
                                    }

                                    // The per-record values are cleared after each write so a
                                    // record missing Buy or Sell does not inherit the previous
                                    // metal's price. date_Record is kept, so after the loop it
                                    // holds the last record's date.
                                    tag = "";
                                    code = "";
                                    buy = "";
                                    sell_string = "";
                                }
                                break;
                        }
                        // Every event is followed by one next call, and the loop ends when the
                        // parser reaches END_DOCUMENT.
                        parser.next();
                    }

                    // The transaction is marked successful before the result code is chosen, so
                    // the stored rows count even when the reply's date is not the expected one.
                    dbHelper.SetTransactionSuccessful();
                    if (date_Record.equals(pred_day))
                    {
                        result_code = 4;
                    } else {
                        if (tomorrow_rate) {
                            result_code = 8;
                        } else {
                            result_code = 5;
                        }
                    }
                } catch (Exception e) {
                    // An exception anywhere in the pass gives code 2; the finally block still ends
                    // the transaction and closes the helper.
                    result_code = 2;
                } finally {
                    dbHelper.EndTransaction();
                    dbHelper.close();
                }
                // From here on prev_date is the day before the last record, which the fallback
                // fetch below starts from.
                prev_date = prev_Record_date;
            }

            // When some rows lacked a usable previous-day price, up to five more requests walk
            // back one day at a time. An empty reply moves one day back, and the first non-empty
            // reply goes to RecordPriceDailyDynamic before the loop stops.
            if ((parser != null) && answer_isempty && (params[1] != null)) {
                    int i=0;
                    do {
                        XMLlenght = 0;
                        str_data1 = UpdateMetalTaskAdapter.GetDatafromURL("http://www.cbr.ru/scripts/xml_metall.asp?date_req1="
                                + prev_date + "&date_req2=" + prev_date);

                        // No reply stops the fallback at once, leaving the stored change values as
                        // they are.
                        if (str_data1 == null) {
                            break;
                        }

                        try {
                            parser.setInput(new StringReader(str_data1));
                            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                                XMLlenght++;
                                parser.next();
                            }
                            parser.setInput(new StringReader(str_data1));
                        } catch (XmlPullParserException e) {
                            parser = null;
                        } catch (IOException e) {
                            parser = null;
                        }
                        if (parser==null) {
                            break;
                        } else {
                            // An empty reply, at most four events, moves prev_date one day back
                            // before the next request.
                            if (XMLlenght <= 4) {
                                try {
                                    prev_date = DateAdapter.GetDateInFormat(DateAdapter.GetDate(DateAdapter.ParsDateFromFormat(prev_date), -1));
                                } catch (Exception e) {
                                    break;
                                }
                            } else {
                                UpdateMetalTaskAdapter.RecordPriceDailyDynamic(dbHelper, parser, prev_date);
                                break;
                            }
                        }
                        i++;
                    }
                    while (i<5);
                }
			// The result code is chosen by the main pass alone, so the fallback loop never changes
			// it.
			return result_code;
		}

		/**
		 * onPostExecute runs on the main thread, so UpdateResultProcessing can touch views, the
		 * snackbar and the drawer directly.
		 */
		@Override
		protected void onPostExecute(Integer result_code) {
			super.onPostExecute(result_code);
			UpdateResultProcessing(result_code);
		}
	}
}
