// Stand-in for AChartEngine's SeriesSelection (not served): the series and point of a touched bar.
package org.achartengine.model;

public class SeriesSelection
{
	/**
	 * AChartEngine reads these through getters such as getPointIndex.
	 */
	public final int seriesIndex, pointIndex;
	public final double xValue, value;

	public SeriesSelection(int seriesIndex, int pointIndex, double xValue, double value) {
		this.seriesIndex = seriesIndex;
		this.pointIndex = pointIndex;
		this.xValue = xValue;
		this.value = value;
	}
}
