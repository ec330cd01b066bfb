/*
 * Turns a chart axis value into a date label by adding it, truncated to long, to the base date and
 * formatting the sum with DateAdapter.
 */
package ru.telroria.metals;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class MetalDateFormatter implements IAxisValueFormatter
{
    private long baseDate;
    
    public MetalDateFormatter(long base_date){
	   baseDate = base_date;
    }
    
    @Override
    public String getFormattedValue(float value, AxisBase axis) {	   
	   return DateAdapter.GetDateInFormat( baseDate + (long)value );
    }
}
