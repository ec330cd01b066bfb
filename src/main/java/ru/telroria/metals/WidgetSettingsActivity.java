/*
 * Android configuration screen for one home-screen widget: it takes the widget id from the
 * launching intent, loads that widget's saved look from the "widget_pref" store and shows it as a
 * live preview. The spinner, three seek bars, check boxes and a colour dialog edit fields that the
 * preview and SetWidgwt share. Pressing the floating button writes every field back under keys
 * suffixed with the widget id, returns RESULT_OK, redraws the widget through MetalWidget and
 * closes. On first start the preview is filled only after another activity returns result code 3
 * to onActivityResult.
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
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.Map;

@SuppressLint("NewApi")
public class WidgetSettingsActivity extends AppCompatActivity {

	/**
	 * Stays INVALID_APPWIDGET_ID unless the launching extras supply an id; it is appended to every
	 * preference key, so id 7 reads and writes "alpha7", "char_code7" and so on.
	 */
	int widgetID = AppWidgetManager.INVALID_APPWIDGET_ID;
	Intent resultValue;
	Spinner my_spinner;
	SeekBar my_SeekBar, my_SeekBar2, my_SeekBar3;
	FrameLayout background;
	Context context;
	ImageView image_view, image_view2;
	TextView TextView01, TextView02, TextView03, TextView04, my_textView;
	Button my_button1, my_button2, my_button3;
	/**
	 * Static, so it is shared by all instances; onCreate sets it from the app theme on each
	 * launch, GRAY for "white" and LTGRAY otherwise.
	 */
	static int icon_color = Color.LTGRAY;
	CoordinatorLayout rootView;
	CheckBox check_box, check_box2, check_box3, check_box4;
	LinearLayout border;
	/**
	 * Square border drawable by default; onCreate switches it to the round one when the app-wide
	 * "widget_corners" option is "round".
	 */
	int widget_border = R.drawable.widget_square_border;
	SharedPreferences sp;
	SharedPreferences sp_default;
	/**
	 * alpha runs from 0 (clear) to 255 (opaque); background_color is a full ARGB int, either black
	 * at that alpha or a colour picked in the dialog.
	 */
	int alpha, background_color;
	int rate_font_size, rate_font_color, text_font_size, text_font_color;
	String app_theme;
	int accent_color;
	
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		// Two stores are used: the default preferences hold app-wide options, while "widget_pref"
		// holds per-widget values keyed by name plus widgetID.
		sp_default = PreferenceManager.getDefaultSharedPreferences(this);
		sp = this.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
		app_theme = sp_default.getString("app_theme", "black");
		
		accent_color = getResources().getColor(R.color.accent_color);
		
		// setTheme has to run before super.onCreate and setContentView so the light theme applies
		// to the views inflated below.
		if (app_theme.equals("white")) {
			setTheme(R.style.AppThemeLight);
			icon_color = Color.GRAY;

			accent_color = getResources().getColor(R.color.accent_color_light);
		} 
		else icon_color = Color.LTGRAY;

		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			widgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		if (widgetID == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish(); // Выходим, если не получен ID виджета
		}

		setContentView(R.layout.activity_widget_settings);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// The toolbar cog is white on the dark theme and black on the "white" theme, so it stays
		// visible against either toolbar.
		IconicsDrawable icon = new IconicsDrawable(this, FontAwesome.Icon.faw_cog).actionBar().color(Color.WHITE);
		if (app_theme.equals("white")) icon.color(Color.BLACK);
		toolbar.setNavigationIcon(icon);
		String corners = sp_default.getString("widget_corners", "round");
		if (corners.equals("round")) {
			widget_border = R.drawable.widget_round_border;
		}

		context = this;
		image_view = (ImageView) findViewById(R.id.imageView1);
		image_view2 = (ImageView) findViewById(R.id.imageView2);
		TextView01 = (TextView) findViewById(R.id.TextView01);
		TextView02 = (TextView) findViewById(R.id.TextView02);
		TextView03 = (TextView) findViewById(R.id.TextView03);
		TextView04 = (TextView) findViewById(R.id.TextView04);
		my_textView = (TextView) findViewById(R.id.textView3);

		my_button1 = (Button) findViewById(R.id.button1);
		// The three buttons open the colour dialog with different codes: button1 passes 2 for the
		// background, button2 passes 0 for the rate font and button3 passes 1 for the other text.
		my_button1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickColorPickerDialog(2);
			}
		});
		my_button2 = (Button) findViewById(R.id.button2);
		my_button2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickColorPickerDialog(0);
			}
		});
		my_button3 = (Button) findViewById(R.id.button3);
		my_button3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickColorPickerDialog(1);
			}
		});

		my_spinner = (Spinner) findViewById(R.id.spinner1);
		my_spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			// Spinner items are maps with "char_code", "sell", "name", "date" and
			// "daily_dynamic_sell" entries; each selection, including one made by setSelection in
			// RefreshActivity, redraws the preview icon, texts and dynamic arrow from them.
			public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
				image_view.setImageResource(MainActivity.GetPictogrammOfMetal(((Map<String, Object>) my_spinner.getSelectedItem()).get("char_code").toString(), context));
				TextView01.setText(((Map<String, Object>) my_spinner.getSelectedItem()).get("sell").toString());
				TextView02.setText(((Map<String, Object>) my_spinner.getSelectedItem()).get("char_code").toString());
				TextView03.setText(getResources().getString(R.string.widget_caption) + " " + ((Map<String, Object>) my_spinner.getSelectedItem()).get("name").toString() + ":");
				TextView04.setText(((Map<String, Object>) my_spinner.getSelectedItem()).get("date").toString());
				// The daily change is added to the date in brackets only while the app-wide
				// "daily_dynamic" option is on, which is its default.
				if (sp_default.getBoolean("daily_dynamic", true)) {
					TextView04.setText(TextView04.getText() + " (" + ((Map<String, Object>) my_spinner.getSelectedItem()).get("daily_dynamic_sell").toString() + ")");
				}
				ShowDailyDynamic();
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		rootView = (CoordinatorLayout) findViewById(R.id.rootLayout);
		border = (LinearLayout) findViewById(R.id.LinearLayout2);
		background = (FrameLayout) findViewById(R.id.FrameLayout3);

		my_SeekBar = (SeekBar) findViewById(R.id.seekBar1);
		my_SeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress is a transparency percentage from 0 to 100; for example 40 gives
				// round(255 × 0.4) = 102, so alpha = 153. The background becomes black at that
				// alpha, which replaces any colour picked in the dialog.
				alpha = 255 - (Math.round(255f * ((float) progress / 100)));
				my_textView.setText(getResources().getString(R.string.widget_settings_transparency) + ": " + progress);
				background_color = Color.argb(alpha, 0x00, 0x00, 0x00);
				background.setBackgroundColor(background_color);
				my_button1.setTextColor(background_color);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		my_SeekBar2 = (SeekBar) findViewById(R.id.seekBar2);
		my_SeekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			// Progress is used directly as the rate text size, which TextView.setTextSize(float)
			// reads as scaled pixels.
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				TextView view = (TextView) findViewById(R.id.textView6);
				view.setText(getResources().getString(R.string.widget_settings_rate_font_size) + ": " + progress);
				rate_font_size = progress;
				TextView01.setTextSize(rate_font_size);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		my_SeekBar3 = (SeekBar) findViewById(R.id.seekBar3);
		my_SeekBar3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				text_font_size = progress;
				TextView view = (TextView) findViewById(R.id.textView9);
				view.setText(getResources().getString(R.string.widget_settings_text_font_size) + ": " + progress);
				TextView03.setTextSize(text_font_size);
				TextView04.setTextSize(text_font_size);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		// On first start a separate activity is started for a result through the
		// "ru.telroria.metals.task" action, and the preview stays unfilled; onActivityResult fills
		// it on code 3 and finishes on any other code.
		if (MetalApplication.isFirstStart(this)) {
			Intent intent = new Intent("ru.telroria.metals.task");
			intent.putExtra("sel_date", "26.06.2013");
			intent.putExtra("first_start", true);
			startActivityForResult(intent, 1);

			SharedPreferences prefs = this.getSharedPreferences("showcase_internal", Context.MODE_PRIVATE);
			// commit writes the "hasShot1" flag synchronously into the "showcase_internal" store.
			prefs.edit().putBoolean("hasShot1", true).commit();
		} else {
			RefreshActivity();
		}
	}

	/**
	 * Fills the spinner, reads each saved value with a default, pushes the values into the preview
	 * and controls, then sets a cancelled result and attaches the save and check-box listeners. It
	 * runs after the first-start activity returns code 3 or, on later starts, straight from
	 * onCreate.
	 */
	protected void RefreshActivity() {
		MainActivity.RefreshSpinner(this, my_spinner);
		
		alpha = sp.getInt("alpha" + widgetID, 255);
		// Default font sizes depend on orientation: 20 for the rate and 10 for the text in
		// portrait, 18 and 8 in landscape. They apply only when the widget has no saved size.
		int ver_rate_size = 20;
		int ver_text_size = 10;
		int hor_rate_size = 18;
		int hor_text_size = 8;
		int my_rate_size = ver_rate_size;
		int my_text_size = ver_text_size;
		Configuration config = getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			my_rate_size = hor_rate_size;
			my_text_size = hor_text_size;
		}
		background_color = sp.getInt("background_color" + widgetID, Color.BLACK);
		// Any alpha below 255 rebuilds the background as black at that alpha, so a picked colour
		// only survives while alpha is 255, and the colour dialog stores exactly 255.
		if (alpha != 255) background_color = Color.argb(alpha, 0x00, 0x00, 0x00);
		rate_font_size = sp.getInt("rate_font_size" + widgetID, my_rate_size);
		rate_font_color = sp.getInt("rate_font_color" + widgetID, Color.WHITE);
		text_font_size = sp.getInt("text_font_size" + widgetID, my_text_size);
		text_font_color = sp.getInt("text_font_color" + widgetID, Color.WHITE);

		TextView01.setTextSize(rate_font_size);
		TextView01.setTextColor(rate_font_color);
		TextView02.setTextColor(text_font_color);

		TextView03.setTextSize(text_font_size);
		TextView03.setTextColor(text_font_color);
		TextView04.setTextSize(text_font_size);
		TextView04.setTextColor(text_font_color);
		
		// The spinner moves to the saved metal by matching char_code. If nothing matches, for
		// example with a new widget whose saved code defaults to "", the spinner keeps its current
		// selection.
		for (int i = 0; i < my_spinner.getAdapter().getCount(); i++) {
			if (((Map<String, Object>) my_spinner.getAdapter().getItem(i)).get("char_code").toString().equals(sp.getString("char_code" + widgetID, ""))) {
				my_spinner.setSelection(i);
				break;
			}
		}
		image_view.setImageResource(MainActivity.GetPictogrammOfMetal(((Map<String, Object>) my_spinner.getSelectedItem()).get("char_code").toString(), this));
		// Inverse of the seek bar mapping: a saved alpha of 153 gives 100 − round(60) = 40. If
		// this changes the progress, the seek bar listener runs and recomputes alpha and
		// background_color from it.
		my_SeekBar.setProgress(100 - Math.round((float) alpha * 100f / 255f));
		my_textView.setText(getResources().getString(R.string.widget_settings_transparency) + ": " + my_SeekBar.getProgress());
		background.setBackgroundColor(background_color);

		my_SeekBar2.setProgress(rate_font_size);
		TextView view = (TextView) findViewById(R.id.textView6);
		view.setText(getResources().getString(R.string.widget_settings_rate_font_size) + ": " + my_SeekBar2.getProgress());

		my_SeekBar3.setProgress(text_font_size);
		view = (TextView) findViewById(R.id.textView9);
		view.setText(getResources().getString(R.string.widget_settings_text_font_size) + ": " + my_SeekBar3.getProgress());

		// The border is shown by default; turning it off clears the background resource by passing
		// 0.
		boolean show_border = sp.getBoolean("show_border" + widgetID, true);
		check_box = (CheckBox) findViewById(R.id.checkBox1);
		check_box.setChecked(show_border);
		if (show_border) {
			border.setBackgroundResource(widget_border);
		} else {
			border.setBackgroundResource(0);
		}

		check_box2 = (CheckBox) findViewById(R.id.checkBox2);
		// checkBox2 is hidden, and its listener does nothing, yet SetWidgwt still saves its
		// checked state as "show_dynamic".
		check_box2.setVisibility(View.GONE);
		ShowDailyDynamic();
		
		check_box3 = (CheckBox) findViewById(R.id.checkBox3);
		// The tomorrow-rate box appears only when the app-wide "tomorrow_rate" option is on. The
		// today-rate box is shown only while the tomorrow box is checked, here and in its listener
		// below.
		if (sp_default.getBoolean("tomorrow_rate", false)) {
			check_box3.setVisibility(View.VISIBLE);
			check_box3.setChecked(sp.getBoolean("tomorrow_rate" + widgetID, false));
		} else {
			check_box3.setVisibility(View.GONE);
		}

		check_box4 = (CheckBox) findViewById(R.id.checkBox4);
		if (check_box3.isChecked()) {
			check_box4.setVisibility(View.VISIBLE);
		} else {
			check_box4.setVisibility(View.GONE);
		}
		if (sp_default.getBoolean("tomorrow_rate", false)) {
			check_box4.setChecked(sp.getBoolean("today_rate" + widgetID, false));
		}

		// A cancelled result carrying the widget id is set up front, so leaving without pressing
		// the save button reports the configuration as cancelled to the widget host.
		resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
		setResult(RESULT_CANCELED, resultValue);
		
		FloatingActionButton button = (FloatingActionButton) findViewById(R.id.fabBtn);
		Drawable mIcon1 = new IconicsDrawable(this, FontAwesome.Icon.faw_check).color(Color.WHITE);
		button.setImageDrawable(mIcon1);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				SetWidgwt();
			}
		});
		
		check_box.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton arg0, boolean checked) {
				if (checked) border.setBackgroundResource(widget_border);
				else border.setBackgroundResource(0);
			}
		});
		check_box2.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton arg0, boolean checked) {
			}
		});
		check_box3.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton arg0, boolean checked) {
				if (checked) {
					check_box4.setVisibility(View.VISIBLE);
				} else {
					check_box4.setVisibility(View.GONE);
				}
			}
		});
		
		// The button texts take the current background, rate and text colours, so each button acts
		// as a swatch on the theme's accent colour.
		my_button1.setTextColor(background_color);
		my_button2.setTextColor(rate_font_color);
		my_button3.setTextColor(text_font_color);
		my_button1.setBackgroundColor(accent_color);
		my_button2.setBackgroundColor(accent_color);
		my_button3.setBackgroundColor(accent_color);
	}

	/**
	 * The preview's icon for the selected metal: the settings icon without the daily dynamic,
	 * else the arrow of its change.
	 */
	void ShowDailyDynamic() {
		// With the daily dynamic off, the preview shows the settings icon instead of an arrow.
		// Otherwise a change value containing "-", such as "-12.5", picks the down arrow, and any
		// other value picks the up arrow. The invert option swaps which arrow is red and which is
		// green.
		if (!sp_default.getBoolean("daily_dynamic", true)) {
			image_view2.setImageResource(R.drawable.ic_action_settings);
			return;
		}
		int arrow_up = R.drawable.arrow_green;
		int arrow_down = R.drawable.arrow_red;
		if (sp_default.getBoolean("invert_dynamic_color", false)) {
			arrow_up = R.drawable.arrow_red_up;
			arrow_down = R.drawable.arrow_green_down;
		}
		if (((Map<String, Object>) my_spinner.getSelectedItem()).get("daily_dynamic_sell").toString().contains("-")) {
			image_view2.setImageResource(arrow_down);
		} else {
			image_view2.setImageResource(arrow_up);
		}
	}

	protected void SetWidgwt() {
		// "code" must hold an Integer in the selected map, because the unboxing cast throws for
		// any other type.
		int code = (int) ((Map<String, Object>) my_spinner.getSelectedItem()).get("code");
		String cCode = ((Map<String, Object>) my_spinner.getSelectedItem()).get("char_code").toString();
		String name = ((Map<String, Object>) my_spinner.getSelectedItem()).get("name").toString();

		// The local sp shadows the field but opens the same "widget_pref" store.
		SharedPreferences sp = this.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();

		editor.putInt("code" + widgetID, code);
		editor.putString("char_code" + widgetID, cCode);
		editor.putString("name" + widgetID, name);
		editor.putInt("alpha" + widgetID, alpha);

		editor.putInt("rate_font_size" + widgetID, rate_font_size);
		editor.putInt("rate_font_color" + widgetID, rate_font_color);

		editor.putInt("text_font_size" + widgetID, text_font_size);
		editor.putInt("text_font_color" + widgetID, text_font_color);

		editor.putInt("position" + widgetID, my_spinner.getSelectedItemPosition());
		editor.putInt("background_color" + widgetID, background_color);

		editor.putBoolean("show_border" + widgetID, check_box.isChecked());
		editor.putBoolean("show_dynamic" + widgetID, check_box2.isChecked());
		editor.putBoolean("tomorrow_rate" + widgetID, check_box3.isChecked());
		editor.putBoolean("today_rate" + widgetID, check_box4.isChecked());
		// commit writes synchronously, so the values are stored before UpdateWidget reads them
		// from the same store.
		editor.commit();

		// This reuses the intent built in RefreshActivity, so the widget id goes back with
		// RESULT_OK.
		setResult(RESULT_OK, resultValue);
		UpdateWidget(sp);

		finish();
	}

	/**
	 * No menu is inflated; returning true still lets the options menu be shown, though it is
	 * empty.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Every item, including the toolbar navigation icon that AppCompat reports as the home item,
	 * is reported as handled without any action.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}

	/**
	 * MetalApplication.UpdateResultProcessing receives every result, along with the root layout.
	 * Only result code 3 goes on to fill the screen; any other code closes the configuration
	 * screen.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		MetalApplication.UpdateResultProcessing(requestCode, resultCode, this, rootView);
		if (resultCode == 3) {
			RefreshActivity();
		} else {
			finish();
		}
	}

	public void UpdateWidget(SharedPreferences sp) {
		MetalWidget.updateWidget(this, AppWidgetManager.getInstance(this), sp, widgetID);
	}
	
	/**
	 * The code selects what to edit: 0 is the rate font colour, 1 is the other text colour and 2
	 * is the background. Any other code opens the dialog on the text colour and applies nothing.
	 */
	public void onClickColorPickerDialog(final int what) {
		int my_color = text_font_color;
		switch (what) {
		case 0:
			my_color = rate_font_color;
			break;
		case 1:
			my_color = text_font_color;
			break;
		case 2:
			my_color = background_color;
			break;
		}
		// The dialog style follows the app theme, so the picker matches the light or dark screen.
		int my_theme = R.style.Dialog;
		if (app_theme.equals("white")) my_theme = R.style.DialogLight;
				
		MetalsColorSelector colorPickerView = new MetalsColorSelector(this, my_color, app_theme, my_theme,
				new MetalsColorSelector.OnColorSelectedListener() {

					@Override
					public void onColorSelected(int color) {
						if (what == 0) {
							rate_font_color = color;
							my_button2.setTextColor(rate_font_color);
							TextView01.setTextColor(rate_font_color);
						} else if (what == 1) {
							text_font_color = color;
							my_button3.setTextColor(text_font_color);
							TextView02.setTextColor(text_font_color);
							TextView03.setTextColor(text_font_color);
							TextView04.setTextColor(text_font_color);
						} else if (what == 2) {
							// Reset the transparency first, its listener overwrites the background colour
							my_SeekBar.setProgress(0);
							background_color = color;
							my_button1.setTextColor(background_color);
							background.setBackgroundColor(background_color);
							my_textView.setText(getResources().getString(R.string.widget_settings_transparency) + ": " + my_SeekBar.getProgress());
							// Setting alpha to 255 makes SetWidgwt save a fully opaque alpha, so
							// on the next RefreshActivity the picked background colour is kept
							// instead of being rebuilt as black.
							alpha = 255;
						}
					}
				});
		colorPickerView.show();
	}
	
}
