package ru.telroria.metals;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;

//Отображение справочной системы (страницы справки лежат в assets)
public class HelpActivity extends AppCompatActivity {

    WebView myHelpBrowser;
    static int icon_color = Color.LTGRAY;

    /**
     * The theme is read before super.onCreate because setTheme only takes effect if it is called
     * before the layout is inflated.
     */
    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
	   String theme;
	   SharedPreferences sp_default = PreferenceManager.getDefaultSharedPreferences(this);
	   theme = sp_default.getString("app_theme", "black");
	   if (theme.equals("white")){
		   setTheme(R.style.AppThemeLight);
		   icon_color = Color.GRAY;
	   }
	   else icon_color = Color.LTGRAY;
	   
	   super.onCreate(savedInstanceState);
	   setContentView(R.layout.activity_help);
	   
	   Toolbar help_toolbar = (Toolbar) findViewById(R.id.toolbar);
	   setSupportActionBar(help_toolbar);
	   
	   // Show the Up button in the action bar.
	   getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	   
	   myHelpBrowser = (WebView) findViewById(R.id.webView1);
	   myHelpBrowser.setWebViewClient(new HelpWebViewClient());
	   
	   //Кнопки масштабирования
	   WebSettings webSettings = myHelpBrowser.getSettings();
	   
	   webSettings.setSupportZoom(true);
	   webSettings.setBuiltInZoomControls(true);
	   // setDisplayZoomControls exists only from API 11. It hides the on-screen zoom buttons while
	   // pinch zoom stays on.
	   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	       webSettings.setDisplayZoomControls(false);
	   }
	   
	   String opening_page = "main.html";
	   
	   // Light-theme pages sit in a "lite/" subfolder of each language folder, e.g.
	   // help/ru/lite/main.html.
	   String theme_ext = "";
	   if (theme.equals("white")){
		   theme_ext = "lite/";
	   }
	   
	   // "default" falls back to the system language code. Only "RU" selects Russian pages, and
	   // every other value gets the English ones.
	   String custom_lang = MainActivity.lang;
	   if(custom_lang.equals("default")){
		   custom_lang = MetalApplication.default_lang;
	   }
	   
	   Intent start_intent = getIntent();
	   // help_url is a page path relative to the language and theme folder. If it is null or
	   // empty, main.html opens.
	   String page = start_intent.getStringExtra("help_url");
	   if(page != null && !page.equals("")){
		   opening_page = page;
	   }
	   if(custom_lang.equals("RU")){
		   myHelpBrowser.loadUrl("file:///android_asset/help/ru/" + theme_ext + opening_page);
	   }else{
		   myHelpBrowser.loadUrl("file:///android_asset/help/en/" + theme_ext + opening_page);
	   }   
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	   // Inflate the menu; this adds items to the action bar if it is present.
	   getMenuInflater().inflate(R.menu.help, menu);
	   
	   // The icon is set on the first item of R.menu.help, so the order of items in that menu
	   // matters.
	   MenuItem item = menu.getItem(0);
	   item.setIcon(new IconicsDrawable(this, FontAwesome.Icon.faw_magic).color(icon_color).actionBar());
	   return true;
    }
    
    @Override
    public void onBackPressed() {
	   // Go back in the web page history if there is any
	   if (myHelpBrowser.canGoBack()) {
		  myHelpBrowser.goBack();
	   }
	   else {
		  // No web page history, use the default system behavior
		  super.onBackPressed();
	   }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	   int id = item.getItemId();
	   switch (id) {
	   case R.id.action_show_tutorial:
		  startActivity(new Intent("ru.telroria.metals.tutorial"));
		  break;
	   // The Up button closes this screen rather than starting a parent activity.
	   case android.R.id.home:
		  finish();
		  break;
	   }
	   return super.onOptionsItemSelected(item);
    }
}
