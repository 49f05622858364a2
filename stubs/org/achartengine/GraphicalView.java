// Stand-in for AChartEngine's GraphicalView (not served): the view that paints a chart's background
// and its chart, and finds the bar under the last touch.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.chart.BarChart;
import org.achartengine.model.SeriesSelection;
import org.achartengine.renderer.DefaultRenderer;

public class GraphicalView extends View
{
	private final BarChart chart; // null for a pie chart, which draws only its background
	private final DefaultRenderer renderer;
	private float touchX = -1, touchY = -1;

	public GraphicalView(Context context, BarChart chart, DefaultRenderer renderer) {
		super(context);
		this.chart = chart;
		this.renderer = renderer;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (renderer.isApplyBackgroundColor())
			canvas.drawColor(renderer.getBackgroundColor());
		if (chart != null)
			chart.draw(canvas, getWidth(), getHeight());
	}

	/**
	 * Only records the touch; AChartEngine also pans and zooms here when the renderer enables it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		touchX = event.getX();
		touchY = event.getY();
		return super.onTouchEvent(event);
	}

	public void repaint() {
		postInvalidate();
	}

	/** The bar under the last touch, or null. */
	public SeriesSelection getCurrentSeriesAndPoint() {
		return chart == null ? null : chart.getSeriesAndPointAt(touchX, touchY, renderer.getSelectableBuffer());
	}
}
