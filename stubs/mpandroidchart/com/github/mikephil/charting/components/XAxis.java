// Stand-in for MPAndroidChart, which no registry reached here serves: only the members this app
// calls, drawing a plain line chart of the data it is given.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    public enum XAxisPosition { TOP, BOTTOM }

    private XAxisPosition position = XAxisPosition.TOP;

    public void setPosition(XAxisPosition position) { this.position = position; }

    public XAxisPosition getPosition() { return position; }
}
