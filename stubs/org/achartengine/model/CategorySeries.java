// Stand-in for AChartEngine's CategorySeries (not served): values in order, which become the points
// x = 1..n of an XYSeries. The title would name a legend entry; this stand-in draws no legend.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class CategorySeries
{
	private final List<Double> values = new ArrayList<>();

	public CategorySeries(String title) { }
	public void add(double value) { values.add(value); }

	public XYSeries toXYSeries() {
		// The series gets no title here; AChartEngine's carries the category series' title over.
		XYSeries series = new XYSeries();
		for (int i = 0; i < values.size(); i++)
			series.add(i + 1, values.get(i));
		return series;
	}
}
