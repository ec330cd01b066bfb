/*
 * Reads the rate history of one metal code from the dynamic_metals table and turns it into charts,
 * and deletes rows from that table. Three builders run the same query: rows for the code, limited
 * to a date window when time is non-zero, ordered by date. One builder fills an androidplot plot
 * on screen, one renders an androidplot plot offscreen into a Bitmap, and one fills an
 * MPAndroidChart LineChart that InitializeDiagram styles. They share the inherited statics
 * sp_default and lang, which are filled on first use, and the static baseDate, which
 * GetDynamicRateDiagramNew sets and the marker and axis formatter read.
 */
package ru.telroria.metals;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.androidplot.Plot;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Holds only static helpers; the unqualified sp_default and lang used throughout resolve to
 * statics inherited from MainActivity.
 */
public class RatesDiagramAdapter extends MainActivity {

	/**
	 * Date value of the first row read by the last GetDynamicRateDiagramNew call, or 0 before any
	 * call. Chart x values are stored as offsets from it, and MetalDateFormatter and MyMarkerView
	 * receive it so they can add it back.
	 */
	static long baseDate;

	/**
	 * Fills the multitouch plot with the sell history of one code. Returns true when a series was
	 * added; returns false when a row fails to parse or no rows match. Rows go into one
	 * interleaved array, the plot is styled from the theme and preferences, then the series is
	 * added and the domain is fixed to start at the first date. time picks both the query window
	 * and the period name shown in the title.
	 */
	public static boolean GetDynamicRateDiagram(final MultitouchPlot mySimpleXYPlot,
												final TextView myTextView, String code, String name_, String charCode, long time, Context context) throws SQLException {

		SimpleXYSeries rateDynamicsSeries;
		// Loaded on demand so the method still works when sp_default has not been set yet.
		if (sp_default == null)
			sp_default = PreferenceManager.getDefaultSharedPreferences(context);
		// The two fraction digits only shape range labels, through setRangeValueFormat below. The
		// same instance also parses the date and sell strings, and DecimalFormat.parse is not
		// limited by these settings.
		DecimalFormat dec = new DecimalFormat();
		dec.setMinimumFractionDigits(2);
		dec.setMaximumFractionDigits(2);
		dec.setGroupingUsed(false);
		// Removes series left by an earlier call, so a rerun does not stack a second line on the
		// plot.
		mySimpleXYPlot.clear();

		DatabaseAdapter sqlRate = new DatabaseAdapter(context);

		if (sp_default == null)
			sp_default = PreferenceManager.getDefaultSharedPreferences(context);
		// Resolved once: the stored preference value "default" is replaced by
		// MetalApplication.default_lang. The result decides below how sell strings are parsed.
		if (lang == null) {
			lang = sp_default.getString("app_language", "default");
			if (lang.equals("default"))
				lang = MetalApplication.default_lang;
		}


		// With tomorrow_rate on, the window's end is taken from GetDate(now, 1) instead of now, so
		// rows dated on that day still fall inside the range.
		long tomorrow;
		if (sp_default.getBoolean("tomorrow_rate", false))
			tomorrow = DateAdapter.GetDate(System.currentTimeMillis(), 1);
		else
			tomorrow = System.currentTimeMillis();

		long diagrammStartDate = DateAdapter.GetBeginningOfTheDate(DateAdapter.GetDate(System.currentTimeMillis(), time));
		String whereClause = "code=?";
		String[] whereValues;
		// For example, code "X" with a non-zero time binds three arguments: the code, the window
		// start, and the end of the day of tomorrow. A time of 0 binds only the code and reads the
		// whole history.
		if (time != 0) {
			whereClause += " and date between ? and ?";
			whereValues = new String[]{code, String.valueOf(diagrammStartDate), String.valueOf(DateAdapter.GetEndingOfTheDate(tomorrow))};
		} else
			whereValues = new String[]{code};

		// Every exit below closes the cursor, ends this transaction and closes the adapter. The
		// transaction is marked successful only after all rows have parsed.
		sqlRate.openRead();
		sqlRate.BeginTransaction();
		Cursor rateCursor = sqlRate.query("dynamic_metals", null, whereClause,
				whereValues, null, null, "date");

		// Two slots per row, date then sell, in the order XY_VALS_INTERLEAVED expects; 3 rows give
		// 6 slots.
		Number[] rateDynamics = new Number[rateCursor.getCount() * 2];

		int rateIndex;
		if (rateCursor.moveToFirst()) {
			int dateIndex = rateCursor.getColumnIndex("date");
			int rateSellIndex = rateCursor.getColumnIndex("sell");
			int i = 0;
			// rateIndex takes the even slot and i then advances past the odd one. Row 0 fills
			// slots 0 and 1, row 1 fills slots 2 and 3.
			do {
				rateIndex = i++;
				try {
					rateDynamics[rateIndex] = dec.parse(rateCursor.getString(dateIndex));
					// For RU the stored string is parsed as it is; otherwise every comma is
					// swapped for a dot first, so "1234,56" is parsed as "1234.56".
					if (lang.equals("RU"))
						rateDynamics[i++] = dec.parse(rateCursor.getString(rateSellIndex));
					else
						rateDynamics[i++] = dec.parse(rateCursor.getString(rateSellIndex).replace(",","."));
				} catch (Exception e) {
					// On any exception the plot is left cleared and unstyled, and the transaction
					// ends without being marked successful.
					rateCursor.close();
					sqlRate.EndTransaction();
					sqlRate.close();

					return false;
				}
			} while (rateCursor.moveToNext());
		}
		rateCursor.close();
		sqlRate.SetTransactionSuccessful();
		sqlRate.EndTransaction();
		sqlRate.close();

		// The "white" theme gives a white grid on gray. Any other value gives a black grid on dark
		// gray.
		String theme_ = sp_default.getString("app_theme", "black");
		int backgroundColor = Color.DKGRAY;
		int gridColor = Color.BLACK;
		if (theme_.equals("white")) {
			gridColor = Color.WHITE;
			backgroundColor = Color.GRAY;
		}

		Paint newPaint = new Paint();
		newPaint.setColor(gridColor);
		mySimpleXYPlot.getGraphWidget().setGridBackgroundPaint(newPaint);
		Paint backgroundPaint = new Paint();
		backgroundPaint.setColor(backgroundColor);
		mySimpleXYPlot.getGraphWidget().setBackgroundPaint(backgroundPaint);
		mySimpleXYPlot.setBackgroundPaint(backgroundPaint);

		float fontSize = context.getResources().getDimension(
				R.dimen.font_size_diagram);

		// SimpleDateFormat formats a Number as epoch milliseconds, so the raw date values on the x
		// axis print as day.month.year.
		mySimpleXYPlot.setDomainValueFormat(new SimpleDateFormat("dd.MM.yy", Locale.getDefault()));
		mySimpleXYPlot.setRangeValueFormat(dec);

		mySimpleXYPlot.getDomainLabelWidget().getLabelPaint()
				.setTextSize(fontSize);
		mySimpleXYPlot.getDomainLabelWidget().getLabelPaint()
				.setColor(Color.WHITE);
		mySimpleXYPlot.getGraphWidget().getDomainOriginLabelPaint()
				.setTextSize(fontSize);
		mySimpleXYPlot.getGraphWidget().getDomainOriginLabelPaint()
				.setColor(Color.WHITE);
		mySimpleXYPlot.getGraphWidget().getRangeOriginLabelPaint()
				.setTextSize(fontSize);
		// The range origin label is painted in the background colour, so it matches the background
		// rather than the white used for the other labels.
		mySimpleXYPlot.getGraphWidget().getRangeOriginLabelPaint()
				.setColor(backgroundColor);
		mySimpleXYPlot.getLegendWidget().getTextPaint().setTextSize(fontSize);
		mySimpleXYPlot.getLegendWidget().getTextPaint().setColor(Color.WHITE);
		mySimpleXYPlot.getRangeLabelWidget().getLabelPaint()
				.setTextSize(fontSize);
		mySimpleXYPlot.getRangeLabelWidget().getLabelPaint()
				.setColor(Color.WHITE);
		mySimpleXYPlot.getTitleWidget().getLabelPaint().setTextSize(fontSize);
		mySimpleXYPlot.getTitleWidget().getLabelPaint().setColor(Color.WHITE);
		mySimpleXYPlot.getGraphWidget().getDomainLabelPaint()
				.setTextSize(fontSize);
		mySimpleXYPlot.getGraphWidget().getDomainLabelPaint()
				.setColor(Color.WHITE);
		mySimpleXYPlot.getGraphWidget().getRangeLabelPaint()
				.setTextSize(fontSize);
		mySimpleXYPlot.getGraphWidget().getRangeLabelPaint()
				.setColor(Color.WHITE);

		mySimpleXYPlot.getLegendWidget().setPaddingBottom(
				context.getResources().getDimension(
						R.dimen.padding_bottom_legend_diagram));
		mySimpleXYPlot.getGraphWidget().setPaddingBottom(
				context.getResources().getDimension(
						R.dimen.padding_bottom_diagram));


		mySimpleXYPlot.setRangeLabel(context.getResources().getString(
				R.string.title_rate));
		// One label for every second tick, on both axes.
		mySimpleXYPlot.setTicksPerRangeLabel(2);
		mySimpleXYPlot.setDomainLabel(context.getResources().getString(
				R.string.title_date));
		mySimpleXYPlot.setTicksPerDomainLabel(2);
		mySimpleXYPlot.getGraphWidget().setRangeLabelOrientation(-90);

		// No rows: the styling is kept and the empty plot is redrawn, but no series is built
		// because the array is empty.
		if (rateDynamics.length == 0) {
			mySimpleXYPlot.redraw();
			return false;
		}
		// The legend reads as charCode followed by name_ in parentheses.
		rateDynamicsSeries = new SimpleXYSeries(Arrays.asList(rateDynamics),
				SimpleXYSeries.ArrayFormat.XY_VALS_INTERLEAVED, charCode + " ("
				+ name_ + ")");

		// Line and points are yellow; the two null arguments leave out the fill and point-label
		// colours of this constructor.
		LineAndPointFormatter series1Format = new LineAndPointFormatter(
				Color.rgb(255, 255, 0), Color.rgb(255, 255, 0), null,
				null);

		PointLabelFormatter plf = null;
		// Point value labels appear only when show_point_value is on; in the white theme their
		// text is black.
		if (sp_default.getBoolean("show_point_value", false)) {
			plf = new PointLabelFormatter();
			plf.getTextPaint().setTextSize(fontSize);
			if (theme_.equals("white")) {
				plf.getTextPaint().setColor(Color.BLACK);
			}

			series1Format.setPointLabelFormatter(plf);
		}

		mySimpleXYPlot.addSeries(rateDynamicsSeries, series1Format);

		// Finds the period name whose value equals time. For example, if the values array holds
		// "30" at index 2 and time is 30, the title uses the name at index 2. With no match the
		// title ends in "()". A non-integer entry makes Integer.parseInt throw.
		String title = "";
		String[] periodNames = context.getResources().getStringArray(R.array.pref_diagram_default_period);
		String[] periodValues = context.getResources().getStringArray(R.array.pref_diagram_default_period_values);
		for (int i = 0; i < periodValues.length; i++) {
			if (Integer.parseInt(periodValues[i]) == time) {
				title = periodNames[i];
				break;
			}
		}
		mySimpleXYPlot.setTitle(context.getResources().getString(
				R.string.title_rates_dynamic) + " (" + title + ")");

		// Tapping the plot toggles the text view between VISIBLE and GONE; no listener is set when
		// none is given.
		if (myTextView != null)
			mySimpleXYPlot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (myTextView.getVisibility() == View.VISIBLE)
						myTextView.setVisibility(View.GONE);
					else
						myTextView.setVisibility(View.VISIBLE);
				}
			});

		// Rounded 10 px corners only on API levels up to HONEYCOMB.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB)
			mySimpleXYPlot.setBorderStyle(Plot.BorderStyle.ROUNDED,
					Float.valueOf(10), Float.valueOf(10));


		// A vertical gradient from y 0 to y 250 px, white to yellow, at alpha 150 of 255. MIRROR
		// reflects it beyond 250 px instead of stretching it.
		if (sp_default.getBoolean("gradient_fill_diagram", true)){
			Paint fillPaint = new Paint();
			fillPaint.setAlpha(150);
			fillPaint.setShader(new LinearGradient(0, 0, 0, 250,
					Color.WHITE, Color.YELLOW, Shader.TileMode.MIRROR));

			series1Format.setFillPaint(fillPaint);
		}

		if (sp_default.getBoolean("enable_line_shadow", true)) {
			series1Format.enableShadows();
		}

		// Rows are ordered by date, so slot 0 holds the earliest date. The domain runs from it to
		// the maxXSeriesValue the plot already holds.
		mySimpleXYPlot.minXSeriesValue = rateDynamics[0];

		mySimpleXYPlot.newMinX = mySimpleXYPlot.minXSeriesValue;
		mySimpleXYPlot.newMaxX = mySimpleXYPlot.maxXSeriesValue;
		// FIXED stops the plot from auto-fitting the domain; newMinX and newMaxX hold the current
		// window.
		mySimpleXYPlot.setDomainBoundaries(mySimpleXYPlot.newMinX, mySimpleXYPlot.newMaxX, BoundaryMode.FIXED);
		mySimpleXYPlot.redraw();
		return true;
	}

	/**
	 * Fills an MPAndroidChart line with the sell history of one code and writes the period title
	 * into myTextView. Returns false on a parse failure or when no rows match. It expects a chart
	 * already styled by InitializeDiagram, and it resets baseDate from the first row before
	 * building entries.
	 */
	public static boolean GetDynamicRateDiagramNew(final LineChart MPChart,
												   final TextView myTextView, String code, String name_, String charCode, long time, Context context) throws SQLException {
		if (sp_default == null)
			sp_default = PreferenceManager.getDefaultSharedPreferences(context);
		DatabaseAdapter sqlRate = new DatabaseAdapter(context);

		// Resolved as in the other builders; here sell strings always get commas swapped, whatever
		// the language.
		if (lang == null) {
			lang = sp_default.getString("app_language", "default");
			if (lang.equals("default"))
				lang = MetalApplication.default_lang;
		}

		long tomorrow;
		if (sp_default.getBoolean("tomorrow_rate", false))
			tomorrow = DateAdapter.GetDate(System.currentTimeMillis(), 1);
		else
			tomorrow = System.currentTimeMillis();

		long diagrammStartDate = DateAdapter.GetBeginningOfTheDate(DateAdapter.GetDate(System.currentTimeMillis(), time));
		String whereClause = "code=?";
		String[] whereValues;
		if (time != 0) {
			whereClause += " and date between ? and ?";
			whereValues = new String[]{code, String.valueOf(diagrammStartDate), String.valueOf(DateAdapter.GetEndingOfTheDate(tomorrow))};
		} else
			whereValues = new String[]{code};

		ArrayList<Entry> values = new ArrayList<>();
		sqlRate.openRead();
		sqlRate.BeginTransaction();

		Cursor rateCursor = sqlRate.query("dynamic_metals", null,
				whereClause, whereValues, null, null,
				"date");

		int rateIndex;
		if (rateCursor.moveToFirst()) {
			int dateIndex = rateCursor.getColumnIndex("date");
			int rateSellIndex = rateCursor.getColumnIndex("sell");
			try {
				// Loops by row count with an explicit moveToNext, since the cursor already sits on
				// row 0. That first row sets baseDate.
				for (rateIndex = 0; rateIndex < rateCursor.getCount(); rateIndex++) {
					if (rateIndex == 0) {
						baseDate = Long.valueOf(rateCursor.getString(dateIndex));
					}

					// Dates are stored as offsets because a float holds too few digits for raw
					// values on the scale of the currentTimeMillis bounds above. A row one day
					// after the first, on that scale, gets x = 86400000.
					float x_ = Long.valueOf(rateCursor.getString(dateIndex)) - baseDate;
					// "1234,56" becomes 1234.56f.
					float y_ = Float.valueOf(rateCursor.getString(rateSellIndex).replace(",", "."));
					values.add(new Entry(x_, y_));
					rateCursor.moveToNext();
				}
			} catch (Exception e) {
				rateCursor.close();
				sqlRate.EndTransaction();
				sqlRate.close();

				return false;
			}
		}
		rateCursor.close();
		sqlRate.SetTransactionSuccessful();
		sqlRate.EndTransaction();
		sqlRate.close();

		// Defaults: yellow line and fill with white text in the dark theme; the yellow colour
		// resource with black text in the white theme.
		String theme_ = sp_default.getString("app_theme", "black");
		int backgroundColor = Color.YELLOW;
		int fontColor = Color.WHITE;
		if (theme_.equals("white")) {
			fontColor = Color.BLACK;
			backgroundColor = context.getResources().getColor(R.color.yellow);
		}
		// The line_color and fill_color preferences override these defaults when set.
		final int lineColor = sp_default.getInt("line_color", backgroundColor);
		final int gradientColor = sp_default.getInt("fill_color", backgroundColor);


		String title = "";
		String[] periodNames = context.getResources().getStringArray(R.array.pref_diagram_default_period);
		String[] periodValues = context.getResources().getStringArray(R.array.pref_diagram_default_period_values);
		for (int i = 0; i < periodValues.length; i++) {
			if (Integer.parseInt(periodValues[i]) == time) {
				title = periodNames[i];
				break;
			}
		}

		// myTextView is used without a null check, so it must be non-null here. The title is
		// written even when no rows follow.
		myTextView.setText(context.getResources().getString(R.string.title_rates_dynamic) + " (" + title + ")");
		// No data: the chart is only invalidated, so it keeps whatever state it held, and the
		// method returns false.
		if(values.isEmpty()) {
			MPChart.invalidate();
			return false;
		}

		// Both are built with the fresh baseDate, so labels and markers turn offsets back into
		// dates.
		MPChart.getXAxis().setValueFormatter(new MetalDateFormatter(baseDate));
		MyMarkerView mv = new MyMarkerView(context, R.layout.custom_marker_view, baseDate);
		mv.setChartView(MPChart);
		MPChart.setMarker(mv);

		LineDataSet set1;
		set1 = new LineDataSet(values, name_ + " (" + charCode + ")");
		set1.setLineWidth(1.75f);
		set1.setCircleSize(3f);
		set1.setColor(lineColor);
		set1.setCircleColor(lineColor);
		set1.setHighLightColor(fontColor);
		set1.setValueTextColor(fontColor);
		// Value labels and the area fill follow the same preferences as the androidplot builders.
		set1.setDrawValues(sp_default.getBoolean("show_point_value", false));
		set1.setFillColor(gradientColor);
		set1.setDrawFilled(sp_default.getBoolean("gradient_fill_diagram", true));
		set1.setValueTextSize(10f);

		ArrayList<ILineDataSet> dataSets = new ArrayList<>();
		dataSets.add(set1);

		LineData data = new LineData(dataSets);

		MPChart.setData(data);
		// Setting data does not animate by itself; animateX draws the line in over 200 ms and
		// triggers the redraw.
		MPChart.animateX(200);

		return true;
	}

	/**
	 * Converts density-independent pixels to pixels for this screen, truncating. For example, 3 dp
	 * at density 1.5 is 4.5, which becomes 4.
	 */
	static int dip2px(int dip, Context context) {
		Resources resource = context.getResources();
		DisplayMetrics metrics = resource.getDisplayMetrics();
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
				metrics);
	}

	/**
	 * Clears the chart's data and applies the theme colours, touch, drag and zoom settings, the
	 * legend, the axes and a marker. Because MPChart.clear() drops data, calling this after
	 * GetDynamicRateDiagramNew empties the chart.
	 */
	static void InitializeDiagram(LineChart MPChart, Context context){
		if (sp_default == null)
			sp_default = PreferenceManager.getDefaultSharedPreferences(context);

		String theme_ = sp_default.getString("app_theme", "black");
		int backgroundColor = Color.DKGRAY;
		int gridColor = Color.BLACK;
		if (theme_.equals("white")) {
			backgroundColor = Color.GRAY;
			gridColor = Color.WHITE;
		}
		MPChart.clear();
		Description d = new Description();
		d.setText("");
		MPChart.setDescription(d);
		MPChart.setTouchEnabled(true);
		MPChart.setDragEnabled(true);
		MPChart.setScaleEnabled(true);
		MPChart.setPinchZoom(true);
		MPChart.setBackgroundColor(backgroundColor);
		MPChart.setGridBackgroundColor(gridColor);
		MPChart.setDrawGridBackground(true);

		MPChart.setHighlightPerDragEnabled(true);


		// Built with whatever baseDate holds now (0 or the previous run's value);
		// GetDynamicRateDiagramNew sets a new marker with the current value.
		MyMarkerView mv = new MyMarkerView(context, R.layout.custom_marker_view, baseDate);
		MPChart.setMarkerView(mv);

		Legend l = MPChart.getLegend();
		l.setForm(Legend.LegendForm.LINE);

		l.setTextSize(12f);
		l.setTextColor(Color.WHITE);
		l.setPosition(Legend.LegendPosition.BELOW_CHART_CENTER);

		XAxis xAxis = MPChart.getXAxis();
		xAxis.setTextSize(12f);
		xAxis.setTextColor(Color.WHITE);
		xAxis.setDrawGridLines(true);
		xAxis.setDrawAxisLine(true);
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

		YAxis leftAxis = MPChart.getAxisLeft();
		// The left axis formats its labels with MyYAxisValueFormatter and is the only axis shown.
		leftAxis.setValueFormatter(new MyYAxisValueFormatter());
		leftAxis.setTextColor(Color.WHITE);
		leftAxis.setTextSize(12f);
		leftAxis.setDrawGridLines(true);
		// Lets the left axis fit around the rates instead of always including zero.
		leftAxis.setStartAtZero(false);

		YAxis rightAxis = MPChart.getAxisRight();
		// Disabled, so the settings that follow have no visible effect while it stays off.
		rightAxis.setEnabled(false);

		rightAxis.setTextColor(Color.WHITE);
		rightAxis.setTextSize(12f);
		rightAxis.setStartAtZero(false);
		rightAxis.setDrawGridLines(true);
	}

	/**
	 * Renders the history of one code offscreen and returns the plot's drawing cache as a Bitmap.
	 * Colours, text size and point labels come from the arguments instead of the theme. The same
	 * cache is returned after a parse failure or when no rows match, drawn in whatever state the
	 * plot had reached at that moment.
	 */
	public static Bitmap GetDynamicRateDiagramXY(final XYPlot mySimpleXYPlot,
												 final TextView myTextView, String code, String name_, String charCode, long time,
												 int transparency, int backgroundColor, int size, int textSize,
												 int fontColor, int lineColor, int fillColor, boolean showPoints, Context context) throws SQLException {

		SimpleXYSeries rateDynamicsSeries;
		// Zero fraction digits give whole-number range labels; parsing still keeps any fraction.
		DecimalFormat dec = new DecimalFormat();
		dec.setMinimumFractionDigits(0);
		dec.setMaximumFractionDigits(0);
		dec.setGroupingUsed(false);
		mySimpleXYPlot.clear();

		DatabaseAdapter sqlRate = new DatabaseAdapter(context);

		// Gives the unattached view a size so it can draw. For example, size 100 lays it out at
		// 440 by 340.
		mySimpleXYPlot.measure(size + 340, size + 240);
		mySimpleXYPlot.layout(0,0,size + 340,size + 240);
		// Needed so getDrawingCache returns a bitmap of the plot.
		mySimpleXYPlot.setDrawingCacheEnabled(true);

		if (sp_default == null)
			sp_default = PreferenceManager.getDefaultSharedPreferences(context);
		if (lang == null) {
			lang = sp_default.getString("app_language", "default");
			if (lang.equals("default"))
				lang = MetalApplication.default_lang;
		}

		long tomorrow;
		if (sp_default.getBoolean("tomorrow_rate", false))
			tomorrow = DateAdapter.GetDate(System.currentTimeMillis(), 1);
		else
			tomorrow = System.currentTimeMillis();

		long diagrammStartDate = DateAdapter.GetBeginningOfTheDate(DateAdapter.GetDate(System.currentTimeMillis(), time));
		String whereClause = "code=?";
		String[] whereValues;
		if (time != 0) {
			whereClause += " and date between ? and ?";
			whereValues = new String[]{code, String.valueOf(diagrammStartDate), String.valueOf(DateAdapter.GetEndingOfTheDate(tomorrow))};
		} else
			whereValues = new String[]{code};

		sqlRate.openRead();
		sqlRate.BeginTransaction();
		Cursor rateCursor = sqlRate.query("dynamic_metals", null, whereClause,
				whereValues, null, null, "date");

		Number[] rateDynamics = new Number[rateCursor.getCount() * 2];

		int rateIndex;
		if (rateCursor.moveToFirst()) {
			int dateIndex = rateCursor.getColumnIndex("date");
			int rateSellIndex = rateCursor.getColumnIndex("sell");
			int i = 0;
			do {
				rateIndex = i++;
				try {
					rateDynamics[rateIndex] = dec.parse(rateCursor.getString(dateIndex));
					if (lang.equals("RU"))
						rateDynamics[i++] = dec.parse(rateCursor.getString(rateSellIndex));
					else
						rateDynamics[i++] = dec.parse(rateCursor.getString(rateSellIndex).replace(",", "."));
				} catch (Exception e) {
					rateCursor.close();
					sqlRate.EndTransaction();
					sqlRate.close();

					return mySimpleXYPlot.getDrawingCache();
				}
			} while (rateCursor.moveToNext());
		}
		rateCursor.close();
		sqlRate.SetTransactionSuccessful();
		sqlRate.EndTransaction();
		sqlRate.close();

		String theme_ = sp_default.getString("app_theme", "black");
		int _backgroundColor = Color.DKGRAY;
		int gridColor = Color.BLACK;
		if (theme_.equals("white")) {
			gridColor = Color.WHITE;
			_backgroundColor = Color.GRAY;
		}

		Paint newPaint = new Paint();

		// For example, transparency 128 paints the grid in the theme's grid colour at alpha 128,
		// and the background copies that alpha. At 255 the grid takes the backgroundColor
		// argument, and the background copies that colour's own alpha.
		if (transparency != 255) {
			newPaint.setColor(gridColor);
			newPaint.setAlpha(transparency);
		} else
			newPaint.setColor(backgroundColor);

		mySimpleXYPlot.getGraphWidget().setGridBackgroundPaint(newPaint);
		Paint backroundPaint = new Paint();
		backroundPaint.setColor(_backgroundColor);
		backroundPaint.setAlpha(newPaint.getAlpha());
		mySimpleXYPlot.getGraphWidget().setBackgroundPaint(backroundPaint);
		mySimpleXYPlot.setBackgroundPaint(backroundPaint);

		// Rounded 10 px corners unless the widget_corners preference is something other than
		// "round".
		String corners = sp_default.getString("widget_corners", "round");
		if (corners.equals("round")) {
			mySimpleXYPlot.setBorderStyle(Plot.BorderStyle.ROUNDED,
					Float.valueOf(10), Float.valueOf(10));
		}

		mySimpleXYPlot.setDomainValueFormat(new SimpleDateFormat("dd.MM.yy", Locale.getDefault()));
		mySimpleXYPlot.setRangeValueFormat(dec);

		// textSize is applied directly as the pixel size of every label.
		float fontSize = textSize;
		mySimpleXYPlot.getDomainLabelWidget().getLabelPaint()
				.setTextSize(fontSize);
		mySimpleXYPlot.getDomainLabelWidget().getLabelPaint()
				.setColor(fontColor);
		mySimpleXYPlot.getGraphWidget().getDomainOriginLabelPaint()
				.setTextSize(fontSize);
		mySimpleXYPlot.getGraphWidget().getDomainOriginLabelPaint()
				.setColor(fontColor);
		mySimpleXYPlot.getGraphWidget().getRangeOriginLabelPaint()
				.setTextSize(fontSize);
		mySimpleXYPlot.getGraphWidget().getRangeOriginLabelPaint()
				.setColor(fontColor);
		mySimpleXYPlot.getLegendWidget().getTextPaint().setTextSize(fontSize);
		mySimpleXYPlot.getLegendWidget().getTextPaint().setColor(fontColor);
		mySimpleXYPlot.getRangeLabelWidget().getLabelPaint()
				.setTextSize(fontSize);
		mySimpleXYPlot.getRangeLabelWidget().getLabelPaint()
				.setColor(fontColor);
		mySimpleXYPlot.getTitleWidget().getLabelPaint().setTextSize(fontSize);
		mySimpleXYPlot.getTitleWidget().getLabelPaint().setColor(fontColor);
		mySimpleXYPlot.getGraphWidget().getDomainLabelPaint()
				.setTextSize(fontSize);
		mySimpleXYPlot.getGraphWidget().getDomainLabelPaint()
				.setColor(fontColor);
		mySimpleXYPlot.getGraphWidget().getRangeLabelPaint()
				.setTextSize(fontSize);
		mySimpleXYPlot.getGraphWidget().getRangeLabelPaint()
				.setColor(fontColor);

		mySimpleXYPlot.getLegendWidget().setPaddingBottom(
				context.getResources().getDimension(
						R.dimen.padding_bottom_legend_diagram));
		mySimpleXYPlot.getGraphWidget().setPaddingBottom(
				context.getResources().getDimension(
						R.dimen.padding_bottom_diagram));


		mySimpleXYPlot.setRangeLabel(context.getResources().getString(
				R.string.title_rate));
		mySimpleXYPlot.setTicksPerRangeLabel(2);
		mySimpleXYPlot.setDomainLabel(context.getResources().getString(
				R.string.title_date));
		mySimpleXYPlot.setTicksPerDomainLabel(2);

		if (rateDynamics.length == 0) {
			mySimpleXYPlot.redraw();
			return mySimpleXYPlot.getDrawingCache();
		}
		// The legend name comes from GetName, which opens a second read on the database.
		rateDynamicsSeries = new SimpleXYSeries(Arrays.asList(rateDynamics),
				SimpleXYSeries.ArrayFormat.XY_VALS_INTERLEAVED, charCode + " ("
				+ GetName(code, name_, context) + ")");

		LineAndPointFormatter series1Format = new LineAndPointFormatter(
				lineColor, fillColor, null,
				null);

		// The showPoints argument takes the place of the show_point_value preference used by the
		// other builders.
		if (showPoints){
			PointLabelFormatter plf = new PointLabelFormatter();
			plf.getTextPaint().setTextSize(fontSize);
			if (theme_.equals("white")) {
				plf.getTextPaint().setColor(Color.BLACK);
			}
			series1Format.setPointLabelFormatter(plf);
		}
		mySimpleXYPlot.addSeries(rateDynamicsSeries, series1Format);


		String title = "";
		String[] periodNames = context.getResources().getStringArray(R.array.pref_diagram_default_period);
		String[] periodValues = context.getResources().getStringArray(R.array.pref_diagram_default_period_values);
		for (int i = 0; i < periodValues.length; i++) {
			if (Integer.parseInt(periodValues[i]) == time) {
				title = periodNames[i];
				break;
			}
		}
		mySimpleXYPlot.setTitle(context.getResources().getString(
				R.string.title_rates_dynamic) + " (" + title + ")");

		if (myTextView != null)
			mySimpleXYPlot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (myTextView.getVisibility() == View.VISIBLE)
						myTextView.setVisibility(View.GONE);
					else
						myTextView.setVisibility(View.VISIBLE);
				}
			});

		// The gradient runs from white to the caller's fillColor, with the same geometry as the
		// on-screen plot.
		if (sp_default.getBoolean("gradient_fill_diagram", true)) {
			Paint fillPaint = new Paint();
			fillPaint.setAlpha(150);
			fillPaint.setShader(new LinearGradient(0, 0, 0, 250,
					Color.WHITE, fillColor, Shader.TileMode.MIRROR));

			series1Format.setFillPaint(fillPaint);
		}

		if (sp_default.getBoolean("enable_line_shadow", true)) {
			series1Format.enableShadows();
		}

		mySimpleXYPlot.redraw();
		return mySimpleXYPlot.getDrawingCache();
	}

	/**
	 * Deletes rows of one code from dynamic_metals and reports the outcome in a long Snackbar on
	 * the given view. A time of 0 removes the code's whole history. Any other time removes only
	 * rows before a cut-off, and the message changes to match.
	 */
	public static void DeleteRateDynamics(String code, long time,
										  Context context, String name_, View CoordinatorLayout) {

		DatabaseAdapter sqlRate = new DatabaseAdapter(context);
		sqlRate.openWtite();
		sqlRate.BeginTransaction();

		String whereClause = "code=?";
		String[] whereValues = new String[]{code};
		String msg = name_ + ": "
				+ context.getResources().getString(R.string.toast_all_dynamic_deleted);
		// Here time is a date passed to GetEndingOfTheDate, not a period. Rows of this code whose
		// date is strictly below that returned value are deleted.
		if (time != 0) {
			whereValues = new String[]{code, String.valueOf(DateAdapter.GetEndingOfTheDate(time))};
			whereClause += " and date <?";
			msg = name_ + ": "
					+ context.getResources().getString(
					R.string.toast_selected_dynamic_deleted);
		}

		// Created up front with the success text; the error path replaces the text and the action.
		Snackbar s = Snackbar.make(CoordinatorLayout, msg, Snackbar.LENGTH_LONG);
		try {
			sqlRate.delete("dynamic_metals", whereClause,
					whereValues);
			sqlRate.SetTransactionSuccessful();

			// The empty listener only labels the outcome; tapping the action just dismisses the
			// Snackbar.
			s.setAction(context.getResources().getString(R.string.snack_success), new View.OnClickListener() {
				@Override
				public void onClick(View view) {

				}
			});
			s.setActionTextColor(Color.GREEN);
		} catch (Exception e) {
			sqlRate.EndTransaction();
			sqlRate.close();

			String error = context.getResources().getString(
					R.string.toast_error_deleting_dynamic);
			s.setText(error);
			s.setAction(context.getResources().getString(R.string.snack_error), new View.OnClickListener() {
				@Override
				public void onClick(View view) {

				}
			});
			s.setActionTextColor(Color.RED);
		} finally {
			// The deletion is committed only if SetTransactionSuccessful was reached before
			// EndTransaction.
			sqlRate.EndTransaction();
		}

		sqlRate.close();
		s.show();
	}

	/**
	 * Deletes every row of dynamic_metals from all codes and shows the result in a long Snackbar.
	 * It starts with empty text so that exactly one of the two branches fills it.
	 */
	public static void DeleteAllRateDynamics(Context context, View CoordinatorLayout) {
		DatabaseAdapter sqlRate = new DatabaseAdapter(context);

		Snackbar s = Snackbar.make(CoordinatorLayout, "", Snackbar.LENGTH_LONG);

		sqlRate.openWtite();
		sqlRate.BeginTransaction();

		try {
			// A null where clause and null arguments, which SQLite treats as every row.
			sqlRate.delete("dynamic_metals", null, null);
			sqlRate.SetTransactionSuccessful();

			s.setText(context.getResources().getString(R.string.toast_all_dynamic_deleted));
			s.setAction(context.getResources().getString(R.string.snack_success), new View.OnClickListener() {
				@Override
				public void onClick(View view) {

				}
			});
			s.setActionTextColor(Color.GREEN);
		} catch (Exception e) {
			String error = context.getResources().getString(
					R.string.toast_error_deleting_dynamic);

			s.setText(error);
			s.setAction(context.getResources().getString(R.string.snack_error), new View.OnClickListener() {
				@Override
				public void onClick(View view) {

				}
			});
			s.setActionTextColor(Color.RED);
		} finally {
			sqlRate.EndTransaction();
		}

		sqlRate.close();

		s.show();
	}

	/**
	 * Looks up the display name of a code in ref_metals. It reads the name column for a Russian
	 * locale and eng_name otherwise, and falls back to the name argument when no row matches.
	 */
	public static String GetName(String code, String name, Context context) {
		String result = name;

		DatabaseAdapter sqlRef = new DatabaseAdapter(context);

		String field = "name";
		// A locale string such as "ru_RU" keeps name; "en_US" switches to eng_name.
		if (!context.getResources().getConfiguration().locale.toString().contains("ru"))
			field = "eng_name";

		sqlRef.openRead();
		sqlRef.BeginTransaction();
		Cursor refCursor = sqlRef.query("ref_metals",
				null, "code=?",
				new String[]{code}, null, null, null);

		// Only the first matching row is read.
		if (refCursor.moveToFirst()) {
			int nameIndex = refCursor.getColumnIndex(field);
			result = refCursor.getString(nameIndex);
		}
		refCursor.close();
		sqlRef.SetTransactionSuccessful();
		sqlRef.EndTransaction();
		sqlRef.close();

		return result;
	}
}
