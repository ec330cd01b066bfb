// Stand-in for MPAndroidChart, which no registry reached here serves: only the members this app
// calls, drawing a plain line chart of the data it is given.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet implements ILineDataSet {
    private final List<Entry> entries;
    private final String label;
    private int color = Color.rgb(140, 234, 255), circleColor = color, fillColor = color;
    private int highLightColor = Color.rgb(255, 187, 115), valueTextColor = Color.BLACK;
    private float lineWidth = 1f, circleRadius = 4f, valueTextSize = 9f;
    private boolean drawValues = true, drawFilled;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    /**
     * Kept as given, unlike MPAndroidChart, which clamps the width to 0 to 10 and converts it from
     * dp to pixels.
     */
    public void setLineWidth(float width) { lineWidth = width; }
    public void setCircleSize(float size) { circleRadius = size; }
    public void setColor(int color) { this.color = color; }
    public void setCircleColor(int color) { circleColor = color; }
    public void setHighLightColor(int color) { highLightColor = color; }
    public void setValueTextColor(int color) { valueTextColor = color; }
    public void setDrawValues(boolean enabled) { drawValues = enabled; }
    public void setFillColor(int color) { fillColor = color; }
    public void setDrawFilled(boolean filled) { drawFilled = filled; }
    /**
     * Kept as given, unlike MPAndroidChart, which converts the size from dp to pixels.
     */
    public void setValueTextSize(float size) { valueTextSize = size; }

    @Override public int getHighLightColor() { return highLightColor; }
    @Override public List<Entry> getEntries() { return entries; }
    @Override public String getLabel() { return label; }
    @Override public int getColor() { return color; }
    @Override public int getCircleColor() { return circleColor; }
    @Override public int getFillColor() { return fillColor; }
    @Override public int getValueTextColor() { return valueTextColor; }
    @Override public float getLineWidth() { return lineWidth; }
    @Override public float getCircleRadius() { return circleRadius; }
    @Override public float getValueTextSize() { return valueTextSize; }
    @Override public boolean isDrawValuesEnabled() { return drawValues; }
    @Override public boolean isDrawFilledEnabled() { return drawFilled; }
}
