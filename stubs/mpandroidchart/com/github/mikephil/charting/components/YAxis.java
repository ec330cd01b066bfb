// Stand-in for MPAndroidChart, which no registry reached here serves: only the members this app
// calls, drawing a plain line chart of the data it is given.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    private boolean startAtZero = true;

    public void setStartAtZero(boolean startAtZero) { this.startAtZero = startAtZero; }

    public boolean isStartAtZero() { return startAtZero; }
}
