/*
 * Lets the user configure one 1x1 metal-rate home-screen widget before it is placed, showing a
 * live preview of the chosen metal, colours, transparency, font sizes and rate-change indicator.
 * onCreate picks the theme, reads the widget ID from the launching intent and wires the preview
 * controls, then either starts a first-run task activity or fills the form at once through
 * RefreshActivity. onActivityResult calls RefreshActivity only when the task returns result code 3
 * and closes the screen otherwise. Every setting is kept in fields shared by the listeners and the
 * colour picker, and SetWidget writes them to the "widget_pref" store under keys suffixed with the
 * widget ID before redrawing the widget.
 */
package ru.telroria.metals;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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
import android.widget.Spinner;
import android.widget.TextView;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.Map;

public class Widget1x1SettingsActivity extends AppCompatActivity {

	/**
	 * Gray with the light theme, light gray with the dark one.
	 */
	static int icon_color = Color.LTGRAY;

	/**
	 * Per-widget store; every key is a setting name followed by widgetID, so several widgets keep
	 * separate settings in one file.
	 */
	SharedPreferences sp;
	/**
	 * App-wide preferences (theme, corner style, daily dynamic and tomorrow-rate switches) shared
	 * by all widgets.
	 */
	SharedPreferences sp_default;

	/**
	 * alpha is background opacity from 0 (fully transparent) to 255 (opaque); the font sizes are
	 * in the units TextView.setTextSize uses by default.
	 */
	int alpha, background_color, rate_font_size, rate_font_color;
	int text_font_size, text_font_color;
	/**
	 * Drawable for the preview border; onCreate switches it to the round one and RefreshActivity
	 * back to square according to the widget_corners preference.
	 */
	int widget_border = R.drawable.widget_square_border;
	int accent_color;
	String app_theme;

	TextView my_textView;
	Button my_button1, my_button2, my_button3;
	Spinner my_spinner;
	/**
	 * Stays INVALID_APPWIDGET_ID unless the launching intent carries EXTRA_APPWIDGET_ID.
	 */
	int widgetID = AppWidgetManager.INVALID_APPWIDGET_ID;
	/**
	 * Built in RefreshActivity and returned by SetWidget, so it carries the widget ID back to the
	 * host.
	 */
	Intent resultValue;

	SeekBar my_SeekBar, my_SeekBar2, my_SeekBar3;
	LinearLayout border;
	FrameLayout background;
	TextView TextView01, TextView02, TextView03;
	CheckBox check_box, check_box2, check_box3, check_box4, check_box5;
	ImageView image_view, image_view2;
	Context context;

	CoordinatorLayout rootView;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		sp_default = PreferenceManager.getDefaultSharedPreferences(this);
		sp = getSharedPreferences("widget_pref", MODE_PRIVATE);

 		// The theme has to be chosen before super.onCreate and setContentView, so the layout is
 		// inflated with the light or dark style.
 		app_theme = sp_default.getString("app_theme", "black");
        accent_color = getResources().getColor(R.color.accent_color);
		if (app_theme.equals("white")) {
			setTheme(R.style.AppThemeLight);
			icon_color = Color.GRAY;
			accent_color = getResources().getColor(R.color.accent_color_light);
		}
		else icon_color = Color.LTGRAY;

		super.onCreate(savedInstanceState);

		// извлекаем ID конфигурируемого виджета
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			widgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		// и проверяем его корректность
		if (widgetID == AppWidgetManager.INVALID_APPWIDGET_ID)
			finish();


		setContentView(R.layout.activity_widget1x1_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The cog icon is white on the dark theme and black on the light one, so it contrasts with
        // the toolbar.
        IconicsDrawable icon_drawer = new IconicsDrawable(this, FontAwesome.Icon.faw_cog).actionBar().color(Color.WHITE);
        if (app_theme.equals("white"))
            icon_drawer = icon_drawer.color(Color.BLACK);
        toolbar.setNavigationIcon(icon_drawer);

		String widget_corners = sp_default.getString("widget_corners", "round");
		if (widget_corners.equals("round"))
				widget_border = R.drawable.widget_round_border;

        context = this;
		TextView01 = (TextView) findViewById(R.id.TextView01);
		TextView02 = (TextView) findViewById(R.id.TextView02);
		TextView03 = (TextView) findViewById(R.id.TextView03);
		my_textView = (TextView)findViewById(R.id.textView3);
		my_spinner = (Spinner) findViewById(R.id.spinner1);

		// Button 1 edits the background colour (picker code 2), button 2 the rate font colour
		// (code 0), button 3 the text font colour (code 1).
		my_button1 = (Button)findViewById(R.id.button1);
		my_button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onClickColorPickerDialog(2);
			}
		} );
		my_button2 = (Button)findViewById(R.id.button2);
		my_button2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onClickColorPickerDialog(0);
			}
		} );
		my_button3 = (Button)findViewById(R.id.button3);
		my_button3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onClickColorPickerDialog(1);
			}
		} );

		image_view = (ImageView)findViewById(R.id.imageView1);
		image_view2 = (ImageView)findViewById(R.id.imageView2);


		// Each spinner item is a map; on selection the preview takes its icon from char_code, the
		// rate from sell and the date from date, then redraws the change indicator.
		my_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				image_view.setImageResource(MainActivity.GetPictogrammOfMetal(((Map<String, Object>)my_spinner.getSelectedItem()).get("char_code").toString(), context));
				TextView01.setText(((Map<String, Object>)my_spinner.getSelectedItem()).get("sell").toString());
				TextView02.setText(((Map<String, Object>)my_spinner.getSelectedItem()).get("date").toString());
				ShowDailyDynamic();
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapter) {
			}
		});


		rootView = (CoordinatorLayout)findViewById(R.id.rootLayout);
		border = (LinearLayout)findViewById(R.id.LinearLayout2);
		background = (FrameLayout)findViewById(R.id.FrameLayout3);

		my_SeekBar = (SeekBar)findViewById(R.id.seekBar1);
		my_SeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress is the transparency percent, inverted into opacity; for example
				// progress 40 gives 255 - round(0.4 * 255) = 255 - 102 = 153, while 0 gives 255
				// and 100 gives 0.
				alpha = 255 - Math.round(progress / 100f * 255f);
				my_textView.setText(getResources().getString(R.string.widget_settings_transparency)
						+ ": " + progress);
				// Any colour chosen earlier is replaced by black at the new opacity, and button
				// 1's text mirrors the current background.
				background_color = Color.argb(alpha, 0, 0, 0);
				background.setBackgroundColor(background_color);
				my_button1.setTextColor(background_color);
			}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});

		my_SeekBar2 = (SeekBar)findViewById(R.id.seekBar2);
		my_SeekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				TextView mTextView6 = findViewById(R.id.textView6);
				mTextView6.setText(getResources().getString(R.string.widget_settings_rate_font_size) + ": " + progress );
				// The progress value is used directly as the rate text size.
				rate_font_size = progress;
				TextView01.setTextSize(rate_font_size);
			}
		});

		my_SeekBar3 = (SeekBar)findViewById(R.id.seekBar3);
		my_SeekBar3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The text size applies to both the date line and the change text.
				text_font_size = progress;
				TextView mTextView9 = findViewById(R.id.textView9);
				mTextView9.setText(getResources().getString(R.string.widget_settings_text_font_size) + ": " + progress );
				TextView02.setTextSize(text_font_size);
				TextView03.setTextSize(text_font_size);
			}
		});

        // On first start the task activity is launched with request code 1 and the form is filled
        // only when it answers; otherwise the form is filled at once.
        if (MetalApplication.isFirstStart(this)) {
			Intent intent_task = new Intent("ru.telroria.metals.task");
			intent_task.putExtra("sel_date", "26.06.2013");
			intent_task.putExtra("first_start", true);
			startActivityForResult(intent_task, 1);
			getSharedPreferences("showcase_internal", MODE_PRIVATE).edit().putBoolean("hasShot1", true).commit();
		} else
			RefreshActivity();
	}

	/**
	 * Fills the spinner, loads this widget's stored settings (or defaults), pushes them into the
	 * preview, the seek bars and the check boxes, and only then attaches the check box and confirm
	 * listeners, so restoring the saved states does not run those listeners.
	 */
	protected void RefreshActivity() {

		MainActivity.RefreshSpinner(this, my_spinner);
        // настройка цветов
        alpha = sp.getInt("alpha" + widgetID, 255);
        // Default font sizes depend on orientation: 14 and 6 in landscape, 16 and 8 in portrait.
        int defaultRateFontSize, defaultTextFontSize;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            defaultRateFontSize = 14;
            defaultTextFontSize = 6;
        } else {
            defaultRateFontSize = 16;
            defaultTextFontSize = 8;
        }

		background_color = sp.getInt("background_color" + widgetID, Color.BLACK);
		// A stored custom colour survives only at full opacity; with any other alpha the
		// background becomes black at that alpha, e.g. alpha 153 gives Color.argb(153, 0, 0, 0).
		if (alpha != 255)
			background_color = Color.argb(alpha, 0, 0, 0);
        rate_font_size = sp.getInt("rate_font_size" + widgetID, defaultRateFontSize);
        rate_font_color = sp.getInt("rate_font_color" + widgetID, Color.WHITE);
        text_font_size = sp.getInt("text_font_size" + widgetID, defaultTextFontSize);
        text_font_color = sp.getInt("text_font_color" + widgetID, Color.WHITE);

        // установка параметров в текстовые виджеты
        TextView01.setTextSize(rate_font_size);
        TextView01.setTextColor(rate_font_color);
        TextView02.setTextSize(text_font_size);
        TextView02.setTextColor(text_font_color);
        TextView03.setTextSize(text_font_size);

 		// установка выбранного ранее метала
		String char_code = sp.getString("char_code" + widgetID, "");
		// Selects the first item whose char_code matches the stored one; with no match (such as
		// the empty default for a new widget) the selection made by RefreshSpinner is kept.
		for (int i=0; i<my_spinner.getAdapter().getCount(); i++)
			if (((Map<String, Object>)my_spinner.getAdapter().getItem(i)).get("char_code").toString().equals(char_code)) {
				my_spinner.setSelection(i);
				break;
			}

		// установка соответствующей пиктограммы
		image_view.setImageResource(MainActivity.GetPictogrammOfMetal(((Map<String, Object>)my_spinner.getSelectedItem()).get("char_code").toString(), this));

		// установка параметров в SeekBar
        my_SeekBar.setProgress(100-Math.round(alpha*100/255f));
 		my_textView.setText(getResources().getString(R.string.widget_settings_transparency) + ": " + my_SeekBar.getProgress());

		background.setBackgroundColor(background_color);

        my_SeekBar2.setProgress(rate_font_size);
        TextView mTextView6 = findViewById(R.id.textView6);
		mTextView6.setText(getResources().getString(R.string.widget_settings_rate_font_size) + ": " + my_SeekBar2.getProgress());

        my_SeekBar3.setProgress(text_font_size);
        TextView mTextView9 = findViewById(R.id.textView9);
        mTextView9.setText(getResources().getString(R.string.widget_settings_text_font_size) + ": " + my_SeekBar3.getProgress());

		// A border is shown by default; unchecking the box clears the border background with
		// resource 0.
		boolean show_border = sp.getBoolean("show_border" + widgetID, true);
		check_box = (CheckBox) findViewById(R.id.checkBox1);
		check_box.setChecked(show_border);
		String widget_corners = sp_default.getString("widget_corners", "round");
		if (widget_corners.equals("square"))
				widget_border = R.drawable.widget_square_border;
		if (show_border)
			border.setBackgroundResource(widget_border);
		else
			border.setBackgroundResource(0);

		check_box2 = (CheckBox) findViewById(R.id.checkBox2);
		// This check box is always hidden, but its state is still saved as show_dynamic.
		check_box2.setVisibility(View.GONE);
		check_box5 = (CheckBox) findViewById(R.id.checkBox5);

		// With the app-wide daily dynamic option off, the indicator image shows a settings icon
		// and ShowDailyDynamic returns without changing it.
		if (sp_default.getBoolean("daily_dynamic", true)){
				ShowDailyDynamic();
		}
		else
			image_view2.setImageResource(R.drawable.ic_action_settings);

		check_box3 = (CheckBox) findViewById(R.id.checkBox3);
		// The tomorrow-rate box appears only when the app-wide option is on, and the today-rate
		// box only while the tomorrow-rate box is checked.
		if (sp_default.getBoolean("tomorrow_rate", false)){
			check_box3.setVisibility(View.VISIBLE);
			boolean tomorrow_rate = sp.getBoolean("tomorrow_rate" + widgetID, false);
			check_box3.setChecked(tomorrow_rate);
		}
		else
			check_box3.setVisibility(View.GONE);
		check_box4 = (CheckBox) findViewById(R.id.checkBox4);
		if (check_box3.isChecked())
			check_box4.setVisibility(View.VISIBLE);
		else
			check_box4.setVisibility(View.GONE);
		if (sp_default.getBoolean("tomorrow_rate", false))
			check_box4.setChecked(sp.getBoolean("today_rate" + widgetID, false));

		check_box5.setChecked(sp.getBoolean("dynamic_in_values" + widgetID, false));

		// Runs again after check_box5 has been restored, so the preview uses the stored
		// text-or-arrow mode.
		ShowDailyDynamic();

		// формируем intent ответа
		resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
		// отрицательный ответ
		setResult(RESULT_CANCELED, resultValue);
		
		FloatingActionButton fabBtn = (FloatingActionButton)findViewById(R.id.fabBtn);
		Drawable drawable_in_fab = new IconicsDrawable(this, FontAwesome.Icon.faw_check).color(Color.WHITE);
		fabBtn.setImageDrawable(drawable_in_fab);
		fabBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SetWidget();
			}
		});

		check_box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)
					border.setBackgroundResource(widget_border);
				else
					border.setBackgroundResource(0);
			}
		});

		check_box2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			}
		});

		check_box3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)
					check_box4.setVisibility(View.VISIBLE);
				else
					check_box4.setVisibility(View.GONE);
			}
		});

		check_box5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ShowDailyDynamic();
			}
		});


		// Re-binds button 1 to the background colour picker, the same handler onCreate attached.
		my_button1 = (Button)findViewById(R.id.button1);
		my_button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onClickColorPickerDialog(2);
			}
		} );

        // Each button's text shows the colour it edits, drawn on the accent colour of the current
        // theme.
        my_button1.setTextColor(background_color);
        my_button2.setTextColor(rate_font_color);
        my_button3.setTextColor(text_font_color);

        my_button1.setBackgroundColor(accent_color);
        my_button2.setBackgroundColor(accent_color);
        my_button3.setBackgroundColor(accent_color);
	}

	/**
	 * Shows the selected item's daily change either as coloured text (check_box5 checked) or as an
	 * arrow image; a value containing "-" counts as a fall and any other value, zero included, as
	 * a rise, with up and down colours swapped when invert_dynamic_color is set.
	 */
	void ShowDailyDynamic(){
		if (!sp_default.getBoolean("daily_dynamic", true)) return;
		if (check_box5.isChecked()) {
			image_view2.setVisibility(View.GONE);
			TextView03.setVisibility(View.VISIBLE);

			String daily_dynamic_sell = ((Map<String, Object>) my_spinner.getSelectedItem()).get("daily_dynamic_sell").toString();
			TextView03.setText(daily_dynamic_sell);
			boolean invert_dynamic_color = sp_default.getBoolean("invert_dynamic_color", false);
			int color_up = Color.GREEN;
			int color_down = Color.RED;
			if (invert_dynamic_color) {
				color_up = Color.RED;
				color_down = Color.GREEN;
			}
			if (daily_dynamic_sell.contains("-"))
				TextView03.setTextColor(color_down);
			else
				TextView03.setTextColor(color_up);
		}
		else {
			image_view2.setVisibility(View.VISIBLE);
			TextView03.setVisibility(View.GONE);
			int arrow_up = R.drawable.arrow_green;
			int arrow_down = R.drawable.arrow_red;
			if (sp_default.getBoolean("invert_dynamic_color", false)) {
				arrow_up = R.drawable.arrow_red_up;
				arrow_down = R.drawable.arrow_green_down;
			}
			if (((Map<String, Object>) my_spinner.getSelectedItem()).get("daily_dynamic_sell").toString().contains("-"))
				image_view2.setImageResource(arrow_down);
			else
				image_view2.setImageResource(arrow_up);
		}
	}

	/**
	 * Saves the current form for this widget, commits before the redraw so MetalWidget1x1 reads
	 * the new values, reports RESULT_OK and closes.
	 */
	protected void SetWidget() {

		// The map's code value is unboxed by the int cast, so it has to be stored as an Integer.
		int code = (int)((Map<String, Object>)my_spinner.getSelectedItem()).get("code");
		String char_code = ((Map<String, Object>)my_spinner.getSelectedItem()).get("char_code").toString();
		String name = ((Map<String, Object>)my_spinner.getSelectedItem()).get("name").toString();
		
		SharedPreferences sp = getSharedPreferences("widget_pref", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();

		editor.putInt("code" + widgetID, code);
		editor.putString("char_code" + widgetID, char_code);
		editor.putString("name" + widgetID, name);
		editor.putInt("alpha" + widgetID, alpha);
		editor.putInt("background_color" + widgetID, background_color);
		// Also keeps the spinner position next to the metal's code, char_code and name.
		editor.putInt("position" + widgetID, my_spinner.getSelectedItemPosition());

		editor.putInt("rate_font_size" + widgetID, rate_font_size);
        editor.putInt("rate_font_color" + widgetID, rate_font_color);
        editor.putInt("text_font_size" + widgetID, text_font_size);
        editor.putInt("text_font_color" + widgetID, text_font_color);

		editor.putBoolean("show_border" + widgetID, check_box.isChecked());
		editor.putBoolean("show_dynamic" + widgetID, check_box2.isChecked());
		editor.putBoolean("tomorrow_rate" + widgetID, check_box3.isChecked());
		editor.putBoolean("today_rate" + widgetID, check_box4.isChecked());
		editor.putBoolean("dynamic_in_values" + widgetID, check_box5.isChecked());
		// commit writes synchronously, so UpdateWidget below sees every key.
		editor.commit();

		setResult(RESULT_OK, resultValue);
		
		UpdateWidget(sp);
		

		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		MetalApplication.UpdateResultProcessing(requestCode, resultCode, this, rootView);
		if (resultCode==3)
			RefreshActivity();
		else
			finish();
	}

	/**
	 * Redraws only this widget ID through MetalWidget1x1, using the preferences just written.
	 */
	public void UpdateWidget(SharedPreferences sp) {
		MetalWidget1x1.updateWidget(this,
				AppWidgetManager.getInstance(this), sp, widgetID);
	}

	// Выбор цвета шрифта или фона
    public void onClickColorPickerDialog(int rate_or_text) {
		// what - 0 - rate font, 1 - text font, 2 - background color
		final int what = rate_or_text;
		// Starts from the text font colour, which is also what an unknown code opens with.
		int selected_color = text_font_color;
		switch (rate_or_text){
			case 0: {selected_color = rate_font_color; break;}
			case 1: {selected_color = text_font_color; break;}
			case 2: {selected_color = background_color; break;}

		}

		// The picker dialog follows the activity theme.
		int dialog_style = R.style.Dialog;
		if (app_theme.equals("white"))
			dialog_style = R.style.DialogLight;
		MetalsColorSelector mcs = new MetalsColorSelector(context, selected_color, app_theme, dialog_style, new MetalsColorSelector.OnColorSelectedListener() {

			@Override
			public void onColorSelected(int selectedColor) {
				// The listener captures what (final) and writes the picked colour into the
				// matching field and preview views.
				if (what == 0) {
					rate_font_color = selectedColor;
					my_button2.setTextColor(rate_font_color);
					TextView01.setTextColor(rate_font_color);
				}
				else if (what == 1) {
					text_font_color = selectedColor;
					my_button3.setTextColor(text_font_color);
					TextView02.setTextColor(text_font_color);
					TextView03.setTextColor(text_font_color);
				}
				else if (what == 2) {
					// The seek bar is reset before background_color is assigned, because a change
					// in progress fires its listener, which would overwrite the colour with opaque
					// black; alpha 255 then keeps the chosen colour when it is saved and reloaded.
					my_SeekBar.setProgress(0);
					background_color = selectedColor;
					my_button1.setTextColor(background_color);
					background.setBackgroundColor(background_color);
					my_textView.setText(getResources().getString(R.string.widget_settings_transparency) + ": " + 0);
					alpha = 255;
				}
			}
		});

		mcs.show();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}

}
