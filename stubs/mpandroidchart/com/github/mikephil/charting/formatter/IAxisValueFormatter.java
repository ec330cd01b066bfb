// Stand-in for MPAndroidChart, which no registry reached here serves: only the members this app
// calls, drawing a plain line chart of the data it is given.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public interface IAxisValueFormatter {
    String getFormattedValue(float value, AxisBase axis);
}
