// Stand-in for MPAndroidChart, which no registry reached here serves: only the members this app
// calls, drawing a plain line chart of the data it is given.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

import java.util.List;

/** What the chart reads of a data set to draw it. */
public interface ILineDataSet {
    List<Entry> getEntries();
    String getLabel();
    int getColor();
    int getCircleColor();
    int getFillColor();
    int getHighLightColor();
    int getValueTextColor();
    float getLineWidth();
    float getCircleRadius();
    float getValueTextSize();
    boolean isDrawValuesEnabled();
    boolean isDrawFilledEnabled();
}
