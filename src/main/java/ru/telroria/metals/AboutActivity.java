/*
 * Builds the about screen: it applies the saved theme, shows the launcher icon, the app name and
 * the installed version, opens a change-log dialog when one text view is tapped, and fills a
 * vertical list with four library entries. The theme and the dialog language both come from the
 * default shared preferences, and the Up arrow closes the screen.
 */
package ru.telroria.metals;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnotix.ChangeLogDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AboutActivity extends AppCompatActivity
        implements LibraryListRecyclerViewAdapter.ClickListener{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final String app_theme = prefs.getString("app_theme", "black");
        // The theme must be set before super.onCreate and setContentView, because views inflated
        // earlier keep the old theme; any value other than "white", including the "black" default,
        // keeps the manifest theme.
        if( app_theme.equals("white") ) setTheme(R.style.AppThemeLight);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        int id;
        // The round launcher icon is used only from API 24 (N) upward; older devices get the plain
        // drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) id = R.mipmap.ic_launcher_round;
        else id = R.drawable.ic_launcher;
        ImageView iv = (ImageView) findViewById(R.id.icon);
        iv.setImageResource(id);

        String app_lang = prefs.getString("app_language", "default");
        // The stored value "default" means no explicit choice, so the application-wide default
        // language is used instead.
        if (app_lang.equals("default")) app_lang = MetalApplication.default_lang;
        // Final copies are needed so the anonymous click listener below can capture the language
        // and the context.
        final String finalLang = app_lang;
        final Context context = this;
        View textView = findViewById(R.id.textView4);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on every tap, with the theme and language read when the
                // screen was created, so a preference change shows only after the activity is
                // recreated.
                ChangeLogDialog dialog = new ChangeLogDialog(context, app_theme, finalLang);
                dialog.show();
            }
        });
        TextView tv = (TextView) findViewById(R.id.textView);
        tv.setText(getResources().getString(R.string.app_name));
        // If the package lookup fails, the stack trace is printed and the version view keeps its
        // layout text; the screen still opens.
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            tv = (TextView) findViewById(R.id.textView1);
            tv.setText(getResources().getString(R.string.version) + ": " + pi.versionName
                    + " (" + pi.versionCode + ")");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Each row is a map with the keys library_name, library_description and library_url, which
        // the adapter reads by those exact strings.
        ArrayList<Map<String, Object>> libraryList = new ArrayList<>();
        Map<String, Object> map = new HashMap<>();
        map.put("library_name", "MaterialDrawer");
        map.put("library_description", "The flexible, easy to use, all in one drawer library for your Android project.");
        map.put("library_url", "https://github.com/mikepenz/MaterialDrawer");
        libraryList.add(map);
        map = new HashMap<>();
        map.put("library_name", "Android-Iconics");
        map.put("library_description", "Android-Iconics - Use any icon font, or vector (.svg) as drawable in your application.");
        map.put("library_url", "https://github.com/mikepenz/Android-Iconics");
        libraryList.add(map);
        map = new HashMap<>();
        map.put("library_name", "MPAndroidChart");
        map.put("library_description", "A powerful Android chart view / graph view library, supporting line- bar- pie- radar- bubble- and candlestick charts as well as scaling, dragging and animations.");
        map.put("library_url", "https://github.com/PhilJay/MPAndroidChart");
        libraryList.add(map);
        map = new HashMap<>();
        map.put("library_name", "Inscription");
        map.put("library_description", "Inscription is an open source library to display information about your Android app.");
        map.put("library_url", "https://github.com/MartinvanZ/Inscription");
        libraryList.add(map);

        LibraryListRecyclerViewAdapter adapter = new LibraryListRecyclerViewAdapter(this, libraryList);
        adapter.SetClickListener(this);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.libraryList);
        recyclerView.setAdapter(adapter);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        // Fixed size is allowed because the list holds four items that never change after this
        // method.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(itemDecoration);
        adapter.SetClickListener(this);
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up arrow in the toolbar only finishes this activity; the event still goes on to the
        // superclass below.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void itemClicked(View view, int position) {

    }
}
