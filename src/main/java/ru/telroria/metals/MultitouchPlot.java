/*
 * Extends an XY plot so a one-finger drag pans the horizontal axis, a two-finger pinch zooms it,
 * and a tap with no drag becomes a click. addSeries records the smallest and largest X and Y of
 * every series added. The drag and pinch handlers use the X extremes to keep the visible range
 * inside the data. Each move event computes new bounds with scroll or zoom, clamps them, applies
 * them as fixed domain boundaries, then redraws.
 */
package ru.telroria.metals;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.XYSeriesFormatter;

public class MultitouchPlot extends XYPlot implements View.OnTouchListener, View.OnClickListener {
    /**
     * Gesture state: ACTION_DOWN sets one-finger drag, a second finger more than 5 px away
     * horizontally switches to pinch, and lifting one of two fingers drops back to drag.
     */
    private static final int NONE = 0;
    private static final int ONE_FINGER_DRAG = 1;
    private static final int TWO_FINGERS_DRAG = 2;
    private int mode = NONE;
    private PointF firstFinger;
    /**
     * Signed horizontal gap from the first to the second pointer, so its sign tells which finger
     * is on the left.
     */
    private float distBetweenFingers;
    /**
     * Pixel shift of the last drag step; a nonzero value at ACTION_UP marks the touch as a drag
     * rather than a tap.
     */
    private float lastScrolling;
    /**
     * Candidate domain bounds written by scroll or zoom and clamped before they are applied.
     */
    Number newMaxX, newMinX;
    Context cont;
    /**
     * Extremes across every series passed to addSeries; they start null and are never reset, so a
     * later series can only widen them.
     */
    Number minXSeriesValue;
    Number maxXSeriesValue;
    Number minYSeriesValue;
    Number maxYSeriesValue;

    public MultitouchPlot(final Context context, final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);
        initTouchHandling();
    }

    public MultitouchPlot(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initTouchHandling();
    }
    
    public MultitouchPlot(final Context context, final String s) {
        super(context, s);
        cont = context;
        initTouchHandling();
    }
    
    private void initTouchHandling() {
        setOnTouchListener(this);
    }
    
    /**
     * Scans each point before handing the series to the plot; each null check seeds an extreme
     * with the first point seen.
     */
    public boolean addSeries(final XYSeries series, final XYSeriesFormatter<?> formatter) {
		for ( int i=0; i<series.size(); i++){
			if (minXSeriesValue== null) minXSeriesValue = series.getX(i);
			else if (minXSeriesValue.doubleValue() > series.getX(i).doubleValue())
				minXSeriesValue = series.getX(i);
			if (maxXSeriesValue== null) maxXSeriesValue = series.getX(i);
			else if (maxXSeriesValue.doubleValue() < series.getX(i).doubleValue())
				maxXSeriesValue = series.getX(i);
			if (minYSeriesValue== null) minYSeriesValue = series.getY(i);
			else if (minYSeriesValue.doubleValue() > series.getY(i).doubleValue())
				minYSeriesValue = series.getY(i);
			if (maxYSeriesValue== null) maxYSeriesValue = series.getY(i);
			else if (maxYSeriesValue.doubleValue() < series.getY(i).doubleValue())
				maxYSeriesValue = series.getY(i);
		}
		return super.addSeries(series, formatter);
        
    }
    
    public boolean onTouch(View arg0, MotionEvent event) {        
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                firstFinger = new PointF(event.getX(), event.getY());
                mode = ONE_FINGER_DRAG;
                lastScrolling = 0;
                break;
            case MotionEvent.ACTION_UP: // a touch that ended without a drag is a tap
                if (mode == ONE_FINGER_DRAG && lastScrolling == 0) performClick();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                mode = ONE_FINGER_DRAG; // второй палец отпущен, остается один
                int remaining = event.getActionIndex() == 0 ? 1 : 0; // палец, который остался
                // Re-anchors the drag on the finger still down, so the next move does not jump by
                // the distance between the two fingers.
                firstFinger = new PointF(event.getX(remaining), event.getY(remaining));
                break;
            case MotionEvent.ACTION_POINTER_DOWN: // пользователь дотронулся до «тачскрина» двумя пальцами
                distBetweenFingers = distance(event);
                // A gap of 5 px or less either way leaves the mode unchanged, so the next move
                // still pans.
                if (distBetweenFingers > 5f || distBetweenFingers < -5f ) {
                    mode = TWO_FINGERS_DRAG;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == ONE_FINGER_DRAG) { // если водим одним пальцем (сдвигаем)
                    calculateMinMaxVals(); //текущие границы
                    PointF oldFirstFinger = firstFinger;
                    firstFinger = new PointF(event.getX(), event.getY());
                    // Positive when the finger moves left: going from x=300 to x=250 gives 50,
                    // which scroll turns into a shift toward larger X.
                    lastScrolling = oldFirstFinger.x - firstFinger.x;
                    scroll(lastScrolling);

                    fixBoundariesForScroll();
                    setDomainBoundaries(newMinX, newMaxX,
                            BoundaryMode.FIXED);

                    redraw();
                } else if (mode == TWO_FINGERS_DRAG) { //если водим двумя пальцами (зумируем)
                    calculateMinMaxVals(); //текущие границы
                    float oldDist = distBetweenFingers;
                    float newDist = distance(event);
                    // если пальцы поменялись местами, жест пропускаем
                    if (!(oldDist > 0f && newDist < 0f) && !(oldDist < 0f && newDist > 0f)) {
                        distBetweenFingers = newDist;
                        // A ratio under 1 narrows the range: fingers spreading from 200 px to 250
                        // px apart give 0.8, which zooms in.
                        zoom(oldDist / distBetweenFingers);  
                        fixBoundariesForZoom();
                        setDomainBoundaries(newMinX, newMaxX,
                                BoundaryMode.FIXED);
                        redraw();
                    }
                }
                break;
            default:
                break;
        }       
        // Every event is consumed, so the plot's own touch handling never sees it.
        return true;
    }

    private float distance(MotionEvent event) { // вычисляет расстояние по горизонтали от пальца до пальца
        return event.getX(0) - event.getX(1);
    }

    private void zoom(float scale) {
        // Skips ratios that would collapse or blow up the range, such as an infinite ratio when
        // the new gap is zero.
        if (Float.isInfinite(scale) || Float.isNaN(scale) || (scale > -0.001 && scale < 0.001)) {
            return;
        }
        float min = getCalculatedMinX().floatValue();
        float max = getCalculatedMaxX().floatValue();
       
        // Keeps the midpoint fixed: with bounds 0..100 and scale 0.8 the span becomes 80 and the
        // new bounds 10..90.
        float targetSpan = (max - min) * scale;
        float currentMidPoint = max - ((max - min) / 2.0f);          

        newMinX = (currentMidPoint - (targetSpan / 2.0f));
        newMaxX = (currentMidPoint + (targetSpan / 2.0f));
    }

    private void scroll(float pan) {
        float min = getCalculatedMinX().floatValue();
        float max = getCalculatedMaxX().floatValue();
        // Converts pixels to domain units: a 100-unit range on a 500 px wide view gives 0.2 per
        // pixel, so a 50 px drag shifts both bounds by 10.
        float fullWidth = (max - min) / getWidth();
        float offset = pan * fullWidth;
        newMinX = (min + offset);
        newMaxX = (max + offset);
    }
    
	void fixBoundariesForScroll() { // запрещаем прокручивать дальше максимального и минимального значения
		float offset;
		
	    offset = newMaxX.floatValue() - newMinX.floatValue(); //ширина видимого диапазона
	 
		// Clamping one edge moves the other by the saved width, so panning stops at the data ends
		// without changing the zoom level.
		if (minXSeriesValue != null)
			if (newMinX.floatValue() < minXSeriesValue.floatValue()){ // проверяем, не вышли ли мы за границу домейна 
				newMinX = minXSeriesValue;
				newMaxX = newMinX.floatValue() + offset;
			}
		if ( maxXSeriesValue != null)
			if (newMaxX.floatValue() > maxXSeriesValue.floatValue()){
				newMaxX = maxXSeriesValue;
				newMinX = newMaxX.floatValue() - offset;
			}		
	}
	
	private void fixBoundariesForZoom() { //исправляем границы для зуммирования
		
		// Each edge is clamped on its own, so zooming out at a data end trims the range on that
		// side instead of shifting it.
		if (minXSeriesValue != null)
			if (newMinX.floatValue() < minXSeriesValue.floatValue())  // проверяем, не вышли ли мы за границу домейна 
				newMinX = minXSeriesValue;
		if ( maxXSeriesValue != null)
			if (newMaxX.floatValue() > maxXSeriesValue.floatValue())		
				newMaxX = maxXSeriesValue;	
	}
	
	@Override
	public void onClick(View arg0) {
		
	}
}
