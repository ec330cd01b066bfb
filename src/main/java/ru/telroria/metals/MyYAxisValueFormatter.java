package ru.telroria.metals;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.math.BigDecimal;

/**
 * Prices on the y axis with two decimals and a comma, as the list shows them.
 */
public class MyYAxisValueFormatter implements IAxisValueFormatter {
    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        return new BigDecimal(value).setScale(2, BigDecimal.ROUND_HALF_EVEN).toString().replace(".", ",");
    }
}
