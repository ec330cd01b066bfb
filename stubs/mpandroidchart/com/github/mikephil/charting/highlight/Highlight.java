// Stand-in for MPAndroidChart, which no registry reached here serves: only the members this app
// calls, drawing a plain line chart of the data it is given.
package com.github.mikephil.charting.highlight;

/** The touched point, in chart pixels. */
public class Highlight {
    private final float x, y;

    public Highlight(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() { return x; }

    public float getY() { return y; }
}
