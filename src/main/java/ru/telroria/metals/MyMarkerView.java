package ru.telroria.metals;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

import java.math.BigDecimal;

/**
 * Shows the date and price of the touched chart point. Chart x values are offsets from baseDate,
 * as GetDynamicRateDiagramNew stores them.
 */
public class MyMarkerView extends MarkerView {
    private final TextView textView;
    private final long baseDate;

    public MyMarkerView(Context context, int layoutResource, long baseDate) {
        super(context, layoutResource);
        textView = (TextView) findViewById(R.id.textView1);
        this.baseDate = baseDate;
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        textView.setText(DateAdapter.GetDateInFormat(baseDate + (long) e.getX()) + ": "
                + new BigDecimal(e.getY()).setScale(2, BigDecimal.ROUND_HALF_EVEN).toString().replace(".", ","));
        super.refreshContent(e, highlight);
    }
}
