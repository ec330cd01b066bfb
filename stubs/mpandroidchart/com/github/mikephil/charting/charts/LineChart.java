// Stand-in for MPAndroidChart, which no registry reached here serves: only the members this app
// calls, drawing a plain line chart of the data it is given.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * Draws the data sets as straight polylines with optional fill, dots and value labels, plus a
 * grid, axis labels, a legend and a highlight line, scaling each entry between the data's smallest
 * and largest x and y into the padded view; a touch highlights the entry nearest in x and
 * refreshes the marker.
 */
public class LineChart extends View {
    private static final int LABELS = 4;

    private LineData data;
    private Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(), axisRight = new YAxis();
    private int gridBackgroundColor = Color.rgb(240, 240, 240);
    private boolean drawGridBackground, touchEnabled = true, highlightPerDrag = true;
    private MarkerView marker;
    private Entry highlighted;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float minX, maxX, minY, maxY, left, top, right, bottom;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clear() {
        data = null;
        highlighted = null;
        invalidate();
    }

    public void setDescription(Description description) { this.description = description; }
    public void setTouchEnabled(boolean enabled) { touchEnabled = enabled; }
    /**
     * These three setters ignore their argument in this stub, so the chart never pans or zooms,
     * unlike MPAndroidChart, where they switch dragging, scaling and pinch zoom on or off.
     */
    public void setDragEnabled(boolean enabled) { }
    public void setScaleEnabled(boolean enabled) { }
    public void setPinchZoom(boolean enabled) { }
    public void setGridBackgroundColor(int color) { gridBackgroundColor = color; }
    public void setDrawGridBackground(boolean enabled) { drawGridBackground = enabled; }
    public void setHighlightPerDragEnabled(boolean enabled) { highlightPerDrag = enabled; }
    public void setMarkerView(MarkerView marker) { this.marker = marker; }
    public void setMarker(MarkerView marker) { this.marker = marker; }
    public Legend getLegend() { return legend; }
    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    public LineData getData() { return data; }

    public void setData(LineData data) {
        this.data = data;
        highlighted = null;
        invalidate();
    }

    /** Draws at once: this stand-in does not animate. */
    public void animateX(int durationMillis) {
        invalidate();
    }

    private float px(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    private boolean hasEntries() {
        if (data == null) return false;
        for (ILineDataSet set : data.getDataSets()) if (!set.getEntries().isEmpty()) return true;
        return false;
    }

    private float xPixel(float x) {
        return maxX == minX ? (left + right) / 2 : left + (x - minX) / (maxX - minX) * (right - left);
    }

    private float yPixel(float y) {
        return maxY == minY ? (top + bottom) / 2 : bottom - (y - minY) / (maxY - minY) * (bottom - top);
    }

    /** Sets the value range and the plot area inside the view for the current data. */
    private void computeBounds() {
        minX = minY = Float.MAX_VALUE;
        maxX = maxY = -Float.MAX_VALUE;
        for (ILineDataSet set : data.getDataSets()) {
            for (Entry e : set.getEntries()) {
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
                minY = Math.min(minY, e.getY());
                maxY = Math.max(maxY, e.getY());
            }
        }
        if (axisLeft.isStartAtZero()) minY = Math.min(0, minY);
        paint.setTextSize(px(axisLeft.getTextSize()));
        float labelWidth = axisLeft.isEnabled()
                ? Math.max(paint.measureText(axisLeft.getFormattedLabel(minY)), paint.measureText(axisLeft.getFormattedLabel(maxY))) : 0;
        left = getPaddingLeft() + labelWidth + px(6);
        top = getPaddingTop() + px(12);
        right = getWidth() - getPaddingRight() - px(12);
        bottom = getHeight() - getPaddingBottom() - px(xAxis.getTextSize() + legend.getTextSize() + 16);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || !hasEntries()) return false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || (action == MotionEvent.ACTION_MOVE && highlightPerDrag)) {
            computeBounds();
            Entry nearest = null;
            float best = Float.MAX_VALUE;
            for (ILineDataSet set : data.getDataSets()) {
                for (Entry e : set.getEntries()) {
                    float distance = Math.abs(xPixel(e.getX()) - event.getX());
                    if (distance < best) {
                        best = distance;
                        nearest = e;
                    }
                }
            }
            highlighted = nearest;
            if (marker != null && nearest != null) {
                marker.refreshContent(nearest, new Highlight(xPixel(nearest.getX()), yPixel(nearest.getY())));
            }
            invalidate();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStyle(Paint.Style.FILL);
        if (!hasEntries()) {
            paint.setColor(Color.rgb(247, 189, 51));
            paint.setTextSize(px(12));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        computeBounds();
        if (drawGridBackground) {
            paint.setColor(gridBackgroundColor);
            canvas.drawRect(left, top, right, bottom, paint);
        }
        drawAxes(canvas);
        for (ILineDataSet set : data.getDataSets()) drawSet(canvas, set);
        drawLegend(canvas);
        if (description != null && description.getText().length() > 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.GRAY);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description.getText(), right, getHeight() - px(4), paint);
        }
        if (highlighted != null) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(data.getDataSets().get(0).getHighLightColor());
            canvas.drawLine(xPixel(highlighted.getX()), top, xPixel(highlighted.getX()), bottom, paint);
        }
        if (highlighted != null && marker != null) {
            marker.draw(canvas, xPixel(highlighted.getX()), yPixel(highlighted.getY()));
        }
    }

    private void drawAxes(Canvas canvas) {
        paint.setStrokeWidth(px(0.5f));
        for (int i = 0; i <= LABELS; i++) {
            float y = minY + (maxY - minY) * i / LABELS;
            float x = minX + (maxX - minX) * i / LABELS;
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.GRAY);
            if (axisLeft.isDrawGridLinesEnabled()) canvas.drawLine(left, yPixel(y), right, yPixel(y), paint);
            if (xAxis.isDrawGridLinesEnabled()) canvas.drawLine(xPixel(x), top, xPixel(x), bottom, paint);
            paint.setStyle(Paint.Style.FILL);
            if (axisLeft.isEnabled()) {
                paint.setColor(axisLeft.getTextColor());
                paint.setTextSize(px(axisLeft.getTextSize()));
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(axisLeft.getFormattedLabel(y), left - px(3), yPixel(y) + px(3), paint);
            }
            if (xAxis.isEnabled()) {
                paint.setColor(xAxis.getTextColor());
                paint.setTextSize(px(xAxis.getTextSize()));
                paint.setTextAlign(i == 0 ? Paint.Align.LEFT : i == LABELS ? Paint.Align.RIGHT : Paint.Align.CENTER);
                float labelY = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? bottom + px(xAxis.getTextSize() + 2) : top - px(2);
                canvas.drawText(xAxis.getFormattedLabel(x), xPixel(x), labelY, paint);
            }
        }
        if (xAxis.isDrawAxisLineEnabled()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(xAxis.getTextColor());
            canvas.drawLine(left, bottom, right, bottom, paint);
        }
    }

    private void drawSet(Canvas canvas, ILineDataSet set) {
        if (set.getEntries().isEmpty()) return;
        Path line = new Path();
        for (Entry e : set.getEntries()) {
            if (line.isEmpty()) line.moveTo(xPixel(e.getX()), yPixel(e.getY()));
            else line.lineTo(xPixel(e.getX()), yPixel(e.getY()));
        }
        if (set.isDrawFilledEnabled()) {
            Path fill = new Path(line);
            fill.lineTo(xPixel(set.getEntries().get(set.getEntries().size() - 1).getX()), bottom);
            fill.lineTo(xPixel(set.getEntries().get(0).getX()), bottom);
            fill.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(set.getFillColor());
            paint.setAlpha(85);
            canvas.drawPath(fill, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(set.getColor());
        paint.setStrokeWidth(px(set.getLineWidth()));
        canvas.drawPath(line, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        for (Entry e : set.getEntries()) {
            paint.setColor(set.getCircleColor());
            canvas.drawCircle(xPixel(e.getX()), yPixel(e.getY()), px(set.getCircleRadius()), paint);
            if (set.isDrawValuesEnabled()) {
                paint.setColor(set.getValueTextColor());
                paint.setTextSize(px(set.getValueTextSize()));
                canvas.drawText(axisLeft.getFormattedLabel(e.getY()), xPixel(e.getX()), yPixel(e.getY()) - px(6), paint);
            }
        }
    }

    private void drawLegend(Canvas canvas) {
        paint.setTextSize(px(legend.getTextSize()));
        float formSize = px(legend.getTextSize());
        float width = 0;
        for (ILineDataSet set : data.getDataSets()) width += formSize + px(4) + paint.measureText(set.getLabel()) + px(8);
        float x = legend.getPosition() == Legend.LegendPosition.BELOW_CHART_CENTER ? (getWidth() - width) / 2 : left;
        float y = getHeight() - getPaddingBottom() - px(4);
        for (ILineDataSet set : data.getDataSets()) {
            paint.setColor(set.getColor());
            if (legend.getForm() == Legend.LegendForm.LINE) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(px(2));
                canvas.drawLine(x, y - formSize / 2, x + formSize, y - formSize / 2, paint);
            } else {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(x, y - formSize, x + formSize, y, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(legend.getTextColor());
            paint.setTextAlign(Paint.Align.LEFT);
            x += formSize + px(4);
            canvas.drawText(set.getLabel(), x, y, paint);
            x += paint.measureText(set.getLabel()) + px(8);
        }
    }
}
