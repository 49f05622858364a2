// Stand-in for AChartEngine's ChartFactory (not served): builds the chart views that ChartActivity
// shows. The bar chart draws its dataset; the pie chart draws only its background.
package org.achartengine;

import android.content.Context;

import org.achartengine.chart.BarChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory
{
	/** Type DEFAULT, the only one here, puts the bars of several series side by side. */
	public static GraphicalView getBarChartView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer, BarChart.Type type) {
		return new GraphicalView(context, new BarChart(dataset, renderer), renderer);
	}

	public static GraphicalView getPieChartView(Context context, CategorySeries series, DefaultRenderer renderer) {
		// Draws no pie, only the background; AChartEngine's view draws a PieChart of the series.
		return new GraphicalView(context, null, renderer);
	}
}
