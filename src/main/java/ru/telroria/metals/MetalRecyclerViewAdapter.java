/*
 * Binds a list of metal rate rows into list items and lets the user act on a row through dialogs;
 * each row is a map from string keys to values. Binding reads fixed keys from the map at the bound
 * position, such as "image", "name", "sell", "real_date", "daily_dynamic_sell", "image_diagram"
 * and "image_alarm". Tapping a row opens a three-item menu that leads to a detail dialog with a
 * chart, a rate-dynamics activity started by intent action, or an alarm dialog. The alarm dialog
 * reads, updates, inserts or deletes the row's "alarm_metals" record by code, then flips the map's
 * "image_alarm" flag and calls notifyItemChanged so the bell icon is redrawn. Default shared
 * preferences drive the icon tint, daily-dynamic visibility, the chart period and which dates a
 * refresh uses.
 */
package ru.telroria.metals;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;
import java.util.Map;

/**
 * Every row uses one layout, and adapter positions index straight into data.
 */
public class MetalRecyclerViewAdapter extends
		RecyclerView.Adapter<MetalRecyclerViewAdapter.ViewHolder> {

	// Определяем необходимые константы
	final static int REQUEST_CODE_UPDATE = 1;
	final static int REQUEST_CODE_SET_ORDER = 2;
	final static int REQUEST_CODE_SETTINGS = 3;

	/**
	 * Backing rows; the constructor replaces this list with the caller's list when one is given,
	 * and the assignment shares that list by reference, so map changes made here are seen by the
	 * caller. With a null argument the list stays empty and getItemCount returns 0.
	 */
	ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

	/**
	 * Read both at bind time and at view-holder creation; the keys used are "app_theme",
	 * "daily_dynamic", "diagram_default_period" and "tomorrow_rate".
	 */
	SharedPreferences sp_default;
	/**
	 * One helper per adapter; it is opened before and closed after each alarm read, write or
	 * delete rather than kept open.
	 */
	DatabaseAdapter dbHelper;

	Context context;
	int list_type;

	/**
	 * Anchor view for the Snackbar messages shown after an alarm is saved or deleted.
	 */
	View rootLayout;

	/**
	 * Optional; when set, it is told about each row tap before the menu logic runs, and it may
	 * stay null.
	 */
	private ClickListener clickListener;
	/**
	 * Tint for the inactive chart and bell icons: light gray by default, switched to gray for the
	 * white theme.
	 */
	int icon_color = Color.LTGRAY;

	/**
	 * The context must be an Activity, because ShowInDetail and AddRateAlarm cast it to Activity
	 * to inflate their dialog layouts.
	 */
	public MetalRecyclerViewAdapter(Context context, View rootLayout,
			ArrayList<Map<String, Object>> data) {

		if (data != null)
			this.data = data;

		this.context = context;
		this.sp_default = PreferenceManager.getDefaultSharedPreferences(context);
		dbHelper = new DatabaseAdapter(context);
		this.rootLayout = rootLayout;

		// Any theme value other than "white", including the "black" default, keeps the light gray
		// tint.
		if (sp_default.getString("app_theme", "black").equals("white"))
			icon_color = Color.GRAY;

	}

	public void SetClickListener(ClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override
	public int getItemCount() {
		return data.size();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
		// attachToRoot is false because RecyclerView attaches the row view itself.
		View v = inflater.inflate(R.layout.list_item_general_activity_dd,
				viewGroup, false);

		return new ViewHolder(v);
	}

	@Override
	public void onBindViewHolder(final ViewHolder viewHolder, int position) {

		Map<String, Object> map = data.get(position);

		// The map must hold an Integer drawable id under "image" and Booleans under the two flag
		// keys; a missing key fails when the null value is unboxed.
		viewHolder.flag.setImageResource((Integer) map.get("image")); // Иконка
		boolean imageDiagram = (Boolean) map.get("image_diagram");
		boolean imageAlarm = (Boolean) map.get("image_alarm");

		// Проверяем на наличие строки не удалось обновить данные
		boolean not_update = map.get("name_shown_metal").toString()
				.equals(context.getResources().getString(R.string.title_metal_rates_not_update)) == true;

		// All four drawables are rebuilt on each bind. The green chart marks a row flagged
		// "image_diagram", and the red bell marks a row that has a stored alarm.
		IconicsDrawable icon_diagram = new IconicsDrawable(context,
				FontAwesome.Icon.faw_chart_area).actionBar().color(icon_color);

		IconicsDrawable icon_diagram_green = new IconicsDrawable(context,
				FontAwesome.Icon.faw_chart_area).actionBar().color(Color.GREEN);

		IconicsDrawable icon_alarm = new IconicsDrawable(context,
				FontAwesome.Icon.faw_bell).actionBar().color(icon_color);

		IconicsDrawable icon_alarm_red = new IconicsDrawable(context,
				FontAwesome.Icon.faw_bell2).actionBar().color(Color.RED);

		// The same "name_shown_metal" value is compared above with the not-updated title string to
		// detect the placeholder row.
		viewHolder.name_shown
				.setText(map.get("name_shown_metal").toString());
		viewHolder.metal_name.setText(map.get("name").toString());
		viewHolder.metal_price.setText(map.get("sell").toString());
		viewHolder.real_date.setText(map.get("real_date").toString());

		// Если список не обновлялся, скрываем значки диаграммы и оповещения
		if (not_update)
		{
			// The placeholder row has no rate to chart or alarm on, so both icons are hidden.
			viewHolder.diagram_icon.setVisibility(View.GONE);
			viewHolder.price_alarm_icon.setVisibility(View.GONE);
		} else
		{
			// Holders are recycled, so visibility must be set back explicitly here; otherwise a
			// holder last used for the placeholder would keep its icons hidden.
			viewHolder.diagram_icon.setVisibility(View.VISIBLE);
			viewHolder.price_alarm_icon.setVisibility(View.VISIBLE);
			if (imageDiagram)
				viewHolder.diagram_icon.setImageDrawable(icon_diagram_green);
			else
				viewHolder.diagram_icon.setImageDrawable(icon_diagram);

			if (imageAlarm)
				viewHolder.price_alarm_icon.setImageDrawable(icon_alarm_red);
			else
				viewHolder.price_alarm_icon.setImageDrawable(icon_alarm);
		}

		// This is bound even when the holder hid the daily-dynamic views because the preference
		// was off.
		viewHolder.daily_dynamic_icon.setImageResource((Integer) map.get("image_dd")); // Значок изменения курса
		viewHolder.daily_dynamic.setText(map.get("daily_dynamic_sell").toString()); // Динамика курса

		// Repeats the bell choice for every row; on a placeholder row the icon stays GONE, so
		// visibility alone decides whether it shows.
		if (imageAlarm)
			viewHolder.price_alarm_icon.setImageDrawable(icon_alarm_red);
		else
			viewHolder.price_alarm_icon.setImageDrawable(icon_alarm);

		// Each listener reads getAdapterPosition at click time rather than the bind-time position,
		// so it follows the row if items shift after binding.
		viewHolder.flag.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ShowInDetail(viewHolder.getAdapterPosition());
			}
		});

		viewHolder.diagram_icon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ShowDynamicDiagram(viewHolder.getAdapterPosition());
			}
		});

		viewHolder.price_alarm_icon
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						AddRateAlarm(viewHolder.getAdapterPosition());
					}
				});

	}

	/**
	 * Builds a text summary of the row and shows it in a dialog. When the chart helper reports
	 * data, the dialog shows the chart layout; otherwise it shows the plain message with an OK
	 * button.
	 */
	@SuppressLint("InflateParams")
	private void ShowInDetail(final int position) {

		Map<String, Object> map = data.get(position);

		String message = "";

		String cur_code = "";
		String cur_name = "";
		String cur_char_code = "";
		String real_date = "";
		String sell = "";
		Object image;

		if (data.size() != 0) {

			cur_code = map.get("code").toString();
			cur_name = map.get("name").toString();
			cur_char_code = map.get("char_code").toString();
			real_date = map.get("real_date").toString();
			sell = map.get("sell").toString();
			image = map.get("image");

			String number_code_title = context.getResources().getString(
					R.string.title_num_code);
			String char_code_title = context.getResources().getString(
					R.string.title_char_code);
			String name_title = context.getResources().getString(
					R.string.title_name);
			String currency_title = context.getResources().getString(
					R.string.title_currency);

			// The message has two lines: number code and char code, then the name; each value
			// follows its localized title.
			message = number_code_title + " " + cur_code + ", "
					+ char_code_title + " " + cur_char_code + "\n" + name_title
					+ " " + cur_name;

			// Если указаны дата получения и цена
			if ((real_date.equals("") == false)
					&& (sell.equals("") == false)) {

				// The price line is added only when both date and price are non-empty. The daily
				// change is appended in brackets only when "daily_dynamic" is on (default true)
				// and the value is non-empty; for example, sell "5000" with change "+12" ends the
				// line with ": 5000 (+12)".
				message += "\n" + currency_title + " " + real_date + ": "
						+ sell;

				// Если настройки разрешают показывать дневную динамику
				if (sp_default.getBoolean("daily_dynamic", true)) {

					// Reads the same row as map, through the list again.
					String daily_dynamic_value = data.get(position)
							.get("daily_dynamic_sell").toString();

					if (daily_dynamic_value.equals("") == false)
						message += " (" + daily_dynamic_value + ")"; // Показываем
																		// дневную
																		// динамику
				} // endif daily_dynamic == true

			} // endif real_date != "" && sell != ""

			// Инфлейтим лэйаут
			View layout = ((Activity) context).getLayoutInflater().inflate(
					R.layout.dialog_in_detail, null);
			// textView1 receives the summary, while textView is passed to the chart helper, which
			// gets it together with the chart.
			TextView textView1 = (TextView) layout.findViewById(R.id.textView1);
			TextView textView = (TextView) layout.findViewById(R.id.textView);
			// On pre-Honeycomb devices with the white theme, the layout gets a new drawable built
			// from the window background's constant state, so the dialog takes the window's
			// background.
			if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
					&& (sp_default.getString("app_theme", "black").equals("white")))
				layout.setBackgroundDrawable(((Activity) context).getWindow()
						.getDecorView().getBackground().getConstantState()
						.newDrawable());
			textView1.setText(message);

			// Получаем объект LineChart с помощью ID
			LineChart chart = (LineChart) layout
					.findViewById(R.id.diagramInDetail);

			// Создаем построитель диалога
			AlertDialog.Builder dialog_builder = new AlertDialog.Builder(context);

			// Получаем период, за который будем строить диаграмму
			long period_date = Long.parseLong(sp_default.getString(
					"diagram_default_period", "-30"));

			// Строим график, передав управление адаптеру
			RatesDiagramAdapter.InitializeDiagram(chart, context);
			// InitializeDiagram must run before this call. period_date comes from
			// "diagram_default_period", default "-30", parsed as a long, so a non-numeric stored
			// value throws NumberFormatException before this point.
			boolean diagram_with_data = RatesDiagramAdapter.GetDynamicRateDiagramNew(
					chart, textView, cur_code, cur_name, cur_char_code,
					period_date, context);

			// The summary text sits in the layout's textView1, so the chart branch shows it as
			// well.
			if (diagram_with_data)
				dialog_builder.setView(layout); // Показываем график
			else {
				// Отображаем информацию о металле
				dialog_builder.setMessage(message);
				// The OK listener does nothing; pressing a dialog button already dismisses an
				// AlertDialog.
				dialog_builder.setPositiveButton(
						context.getResources().getString(R.string.action_OK),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
							}
						});
			}
			// The icon is the row's own "image" resource id, cast to Integer.
			dialog_builder.setIcon((Integer) image);
			dialog_builder.setTitle(context.getResources().getString(
					R.string.title_in_detail));
			dialog_builder.show();

		} // endif data.size() != 0

	}

	/**
	 * Starts the dynamics screen through an implicit intent on the action string, passing the
	 * row's code, name and char code as extras.
	 */
	private void ShowDynamicDiagram(int position) {

		Map<String, Object> map = data.get(position);

		String code = map.get("code").toString();
		String name_metal = map.get("name").toString();
		String char_code_metal = map.get("char_code").toString();

		// Переходим к активности Диаграмма динамики
		Intent intent = new Intent("ru.telroria.metals.rate.dynamics.diagram");

		// Устанавливаем необходимые параметры
		intent.putExtra("code", code);
		intent.putExtra("name", name_metal);
		intent.putExtra("char_code", char_code_metal);
		// Marks the launch as coming from the list rather than from a widget.
		intent.putExtra("open_from_widget", false); // Открываем активность
													// отображения диаграммы не
													// из виджета

		context.startActivity(intent);

	}

	/**
	 * Opens a dialog for the row's minimum and maximum alarm values, prefilled from any existing
	 * "alarm_metals" row with the same code. That lookup also decides whether OK updates or
	 * inserts, and the neutral button deletes the alarm.
	 */
	private void AddRateAlarm(final int position) {

		final Map<String, Object> map = data.get(position);

		final String code = map.get("code").toString();
		final String name = map.get("name").toString();
		String char_code = map.get("char_code").toString();

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getResources().getString(
				R.string.context_menu_alarm_rate));
		// The icon comes from MainActivity by char code, not from the row's "image" entry.
		builder.setIcon(MainActivity.GetPictogrammOfMetal(
				char_code, context));

		// Получаем разметку диалогового окна
		View layout = ((Activity) context).getLayoutInflater().inflate(
				R.layout.dialog_rate_alarm_settings, null);
		final EditText editText1 = (EditText) layout
				.findViewById(R.id.editText1);
		// Makes each field's keyboard action key read Done.
		editText1.setImeOptions(EditorInfo.IME_ACTION_DONE);
		final EditText editText2 = (EditText) layout
				.findViewById(R.id.editText2);
		editText2.setImeOptions(EditorInfo.IME_ACTION_DONE);
		TextInputLayout tilLayout1 = (TextInputLayout) layout
				.findViewById(R.id.textInputLayout1);
		tilLayout1.setHint(context.getResources().getString(
				R.string.min_value));
		TextInputLayout tilLayout2 = (TextInputLayout) layout
				.findViewById(R.id.textInputLayout2);
		tilLayout2.setHint(context.getResources().getString(
				R.string.max_value));
		editText1.selectAll();
		editText2.selectAll();

		// Подключаемся к БД
		dbHelper.openRead();
		// The read runs inside a transaction that is never marked successful; since only a query
		// runs, ending it changes nothing in the database.
		dbHelper.BeginTransaction();

		boolean update_alarm = false; // Режим обновления/добавления
		// Only the first matching row is used to prefill the fields.
		Cursor c = dbHelper.query("alarm_metals", null, "code=?",
				new String[] { code }, null, null, null);

		// Ставим позицию курсора на первую строку выборки
		// Если в выборке нет строк, вернется false
		if (c.moveToFirst()) {

			// Определяем номера столбцов по имени в выборке
			int min_value = c.getColumnIndex("min_value");
			int max_value = c.getColumnIndex("max_value");

			editText1.setText(c.getString(min_value));
			editText2.setText(c.getString(max_value));

			// Update mode is chosen only when a stored row was found; otherwise OK inserts a new
			// one.
			update_alarm = true;

		}

		// Закрываем курсор
		c.close();

		// Закрываем подключение к БД
		dbHelper.EndTransaction();
		dbHelper.close();

		final Boolean update_alarm_flag = update_alarm; // Т.к.
																	// update_alarm
																	// не
																	// final
		final InputMethodManager imm = ((InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE));

		builder.setView(layout);
		// Empty fields are set to "0" before they are read into ContentValues, so stored bounds
		// are never empty. For example, a blank minimum and a maximum of "5200" store "0" and
		// "5200", as text exactly as typed.
		builder.setPositiveButton(R.string.action_OK,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Возвращает строку, содержащую число из EditText...
						String text1 = editText1.getText().toString();
						String text2 = editText2.getText().toString();

						// Если текст не задан, то заменяем его нолем
						if (TextUtils.isEmpty(text1))
							editText1.setText("0");

						if (TextUtils.isEmpty(text2))
							editText2.setText("0");

						// Принудительно скрываем клавиатуру
						imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS,
								0);

						// Подключаемся к БД на запись
						dbHelper.openWtite();
						dbHelper.BeginTransaction();

						// SetTransactionSuccessful is reached only if update or insert returns
						// normally. An exception skips it, so the EndTransaction in finally rolls
						// the write back and the icon flag below is left unchanged.
						try {

							// Подготавливаем данные для вставки
							ContentValues cv = new ContentValues();

							cv.put("code", code);
							cv.put("min_value", editText1.getText().toString());
							cv.put("max_value", editText2.getText().toString());

							// Если уже есть информация об оповещении о
							// достижении ставкой заданного значения
							if (update_alarm_flag) {

								// The update-or-insert choice was fixed when the dialog opened,
								// from the earlier query.
								dbHelper.update("alarm_metals", cv,
										"code=?", new String[] { code });

							} else { // Добавляем оповещение в БД

								dbHelper.insert("alarm_metals", null, cv);

							}

							// Говорим менеджеру транзакций, что
							// транзакцию можно считать успешной
							dbHelper.SetTransactionSuccessful();

							// Sets the flag on the shared row map; notifyItemChanged then rebinds
							// the row, so the bell turns red.
							map.put("image_alarm", true);

							// Модифицируем список таким образом, чтобы это
							// отразилось в UI
							notifyItemChanged(position);

							// The action has an empty listener, so it only shows a green success
							// label.
							Snackbar
									.make(rootLayout,
											name
													+ " - "
													+ context
															.getResources()
															.getString(
																	R.string.toast_rate_alarm_added),
											Snackbar.LENGTH_SHORT)
									.setAction(
											context.getResources().getString(
													R.string.snack_success),
											new View.OnClickListener() {
												@Override
												public void onClick(View v) {
												}
											}).setActionTextColor(Color.GREEN)
									.show();

						} catch (Exception ex) {

							// Выводим ошибку в виде Snackbar
							Snackbar
									.make(rootLayout,
											name
													+ " - "
													+ context
															.getResources()
															.getString(
																	R.string.toast_error_executing_query),
											Snackbar.LENGTH_SHORT)
									.setAction(
											context.getResources().getString(
													R.string.snack_error),
											new View.OnClickListener() {
												@Override
												public void onClick(View v) {
												}
											}).setActionTextColor(Color.RED)
									.show();

							// After the error Snackbar, the stack trace goes to the log; the
							// connection is still closed below.
							ex.printStackTrace();
						} finally {

							// Говорим менеджеру транзакций, что транзакция
							// закончена. Если до вызова этого метода в
							// транзакции не был вызван метод
							// setTransactionSuccessful(), транзакция будет
							// отменена
							dbHelper.EndTransaction();
						}

						// Закрываем подключение к БД
						dbHelper.close();

					}
				});
		// Cancel only hides the keyboard; the dialog dismisses itself.
		builder.setNegativeButton(R.string.action_cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Принудительно скрываем клавиатуру
						imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS,
								0);

					}
				});
		// Deletes every row with this code inside its own transaction. If no alarm existed, zero
		// rows are removed, and the success message and cleared flag still follow.
		builder.setNeutralButton(R.string.action_delete,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Принудительно скрываем клавиатуру
						imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS,
								0);

						// Подключаемся к БД на запись
						dbHelper.openWtite();
						dbHelper.BeginTransaction();

						try {

							// Удаляем строки с заданным кодом
							dbHelper.delete("alarm_metals", "code=?",
									new String[] { code });

							// Говорим менеджеру транзакций, что
							// транзакцию можно считать успешной
							dbHelper.SetTransactionSuccessful();

							// Clearing the flag makes the rebind show the default-tinted bell.
							map.put("image_alarm", false);

							// Модифицируем список таким образом, чтобы это
							// отразилось в UI
							notifyItemChanged(position);

							Snackbar
									.make(rootLayout,
											name
													+ " - "
													+ context
															.getResources()
															.getString(
																	R.string.toast_rate_alarm_deleted),
											Snackbar.LENGTH_SHORT)
									.setAction(
											context.getResources().getString(
													R.string.snack_success),
											new View.OnClickListener() {
												@Override
												public void onClick(View v) {
												}
											}).setActionTextColor(Color.GREEN)
									.show();

						} catch (Exception ex) {

							// Выводим ошибку в виде Snackbar
							Snackbar
									.make(rootLayout,
											name
													+ " - "
													+ context
															.getResources()
															.getString(
																	R.string.toast_error_executing_query),
											Snackbar.LENGTH_SHORT)
									.setAction(
											context.getResources().getString(
													R.string.snack_error),
											new View.OnClickListener() {
												@Override
												public void onClick(View v) {
												}
											}).setActionTextColor(Color.RED)
									.show();

							ex.printStackTrace();
						} finally {

							// Говорим менеджеру транзакций, что транзакция
							// закончена. Если до вызова этого метода в
							// транзакции не был вызван метод
							// setTransactionSuccessful(), транзакция будет
							// отменена
							dbHelper.EndTransaction();
						}

						// Закрываем подключение к БД
						dbHelper.close();
					}
				});

		// The keyboard toggle runs right after the dialog is shown.
		builder.show();

		// Принудительно скрываем клавиатуру
		imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);

	}

	/**
	 * Looks up the row's views once per holder and makes the whole row the click target for the
	 * action menu.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder implements
			View.OnClickListener {

		private TextView metal_name;
		private TextView name_shown;
		private ImageView flag;
		private ImageView diagram_icon;
		private TextView daily_dynamic;
		private ImageView daily_dynamic_icon;
		private TextView metal_price;
		private TextView real_date;
		private ImageView price_alarm_icon;

		public ViewHolder(View itemLayoutView) {
			super(itemLayoutView);

			metal_name = (TextView) itemLayoutView.findViewById(R.id.metalName);
			name_shown = (TextView) itemLayoutView.findViewById(R.id.nameShown);
			flag = (ImageView) itemLayoutView.findViewById(R.id.flag);
			diagram_icon = (ImageView) itemLayoutView.findViewById(R.id.diagramIcon);
			daily_dynamic = (TextView) itemLayoutView.findViewById(R.id.dailyDynamic);
			daily_dynamic_icon = (ImageView) itemLayoutView.findViewById(R.id.dailyDynamicIcon);
			metal_price = (TextView) itemLayoutView.findViewById(R.id.metalPrice);
			real_date = (TextView) itemLayoutView.findViewById(R.id.realDate);
			price_alarm_icon = (ImageView) itemLayoutView.findViewById(R.id.alarmIcon);

			// The preference is read only when a holder is created, so changing it affects holders
			// created later, not existing ones.
			if (sp_default.getBoolean("daily_dynamic", true) == false) {
				daily_dynamic.setVisibility(View.GONE);
				daily_dynamic_icon.setVisibility(View.GONE);
			}

			itemLayoutView.setOnClickListener(this);

		}

		/**
		 * Notifies the external listener first, then either starts a refresh for the placeholder
		 * row or shows the action menu.
		 */
		@Override
		public void onClick(View v) {

			if (clickListener != null)
				clickListener.itemClicked(v, getAdapterPosition());

			final int position = getAdapterPosition();

			// The menu is skipped only when the list holds exactly one row and that row's title
			// equals the not-updated string; MainActivity.UpdateMetals is called instead.
			boolean show_item_menu = true;

			// Если список не обновлялся
			if ((data.size() == 1)
					&& (data.get(position).get("name_shown_metal").toString().equals(context.getResources().getString(R.string.title_metal_rates_not_update)))) {

				show_item_menu = false;

				String current_date, previous_date;

				// Если разрешено загружать завтрашние цены
				if (sp_default.getBoolean("tomorrow_rate", false)) {

					// With "tomorrow_rate" on (default off) the date pair is tomorrow and today;
					// otherwise it is today and yesterday.
					current_date = DateAdapter.GetTomorrowDateInFormat();
					previous_date = DateAdapter.GetCurrentDateInFormat();

				} else { // Если завтрашние цены загружать не требуется

					current_date = DateAdapter.GetCurrentDateInFormat();
					previous_date = DateAdapter.GetYesterdayDateInFormat();

				}

				MainActivity.UpdateMetals(current_date, previous_date);
			}

			if (show_item_menu) {
				// The menu order must match the switch below: index 0 is detail, 1 is dynamics, 2
				// is the alarm dialog.
				String[] menu = {
						context.getResources().getString(
								R.string.title_in_detail),
						context.getResources().getString(
								R.string.context_menu_rates_dynamic),
						context.getResources().getString(
								R.string.context_menu_alarm_rate)

				};
				final AlertDialog.Builder builder_context_menu = new AlertDialog.Builder(
						context);
				ArrayAdapter<String> adapter_context_menu = new ArrayAdapter<String>(
						context, android.R.layout.simple_list_item_1, menu);
				builder_context_menu.setAdapter(adapter_context_menu,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// which is the index of the tapped entry in the menu array; the
								// position was captured when the row was tapped.
								switch (which) {
								case 0: // В подробном режиме
									ShowInDetail(position);
									break;
								case 1: // Показать динамику
									ShowDynamicDiagram(position);
									break;
								case 2: // Добавление оповещения о достижении
										// ставкой заданного значения
									AddRateAlarm(position);
									break;
								}
							}
						});
				AlertDialog alert_context_menu = builder_context_menu.create();
				alert_context_menu.show();
			}

		} // endOnClick
	}

	/**
	 * Lets the host react to row taps; it receives the tapped view and its adapter position.
	 */
	public interface ClickListener {
		public void itemClicked(View view, int position);
	}

}
