// Stand-in for AChartEngine's XYMultipleSeriesRenderer (not served): axes, titles, X text labels and
// the series renderers of a bar chart. Grid lines, numeric X labels, pan and zoom are not drawn here,
// so their settings are accepted and ignored.
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer extends DefaultRenderer
{
	private final List<XYSeriesRenderer> seriesRenderers = new ArrayList<>();
	private final Map<Double, String> xTextLabels = new TreeMap<>();
	private float barWidth = -1, axisTitleTextSize = 12; // a width <= 0 leaves it to the room per point
	private String xTitle = "", yTitle = "";
	/**
	 * Fixed defaults of 0 to 10 here; AChartEngine leaves unset bounds to be worked out from the
	 * data.
	 */
	private double xAxisMin = 0, xAxisMax = 10, yAxisMin = 0, yAxisMax = 10;
	private boolean showXLabels = true, showYLabels = true;

	public void addSeriesRenderer(XYSeriesRenderer renderer) { seriesRenderers.add(renderer); }
	public int getSeriesRendererCount() { return seriesRenderers.size(); }
	public XYSeriesRenderer getSeriesRendererAt(int index) { return seriesRenderers.get(index); }
	public void setBarWidth(float width) { barWidth = width; }
	public float getBarWidth() { return barWidth; }
	public void setAxisTitleTextSize(float size) { axisTitleTextSize = size; }
	public float getAxisTitleTextSize() { return axisTitleTextSize; }
	public void setPanEnabled(boolean x, boolean y) { }
	public void setZoomEnabled(boolean x, boolean y) { }
	public void setXTitle(String title) { xTitle = title; }
	public String getXTitle() { return xTitle; }
	public void setYTitle(String title) { yTitle = title; }
	public String getYTitle() { return yTitle; }
	public void setXAxisMin(double min) { xAxisMin = min; }
	public double getXAxisMin() { return xAxisMin; }
	public void setXAxisMax(double max) { xAxisMax = max; }
	public double getXAxisMax() { return xAxisMax; }
	public void setYAxisMin(double min) { yAxisMin = min; }
	public double getYAxisMin() { return yAxisMin; }
	public void setYAxisMax(double max) { yAxisMax = max; }
	public double getYAxisMax() { return yAxisMax; }
	public void setShowCustomTextGridX(boolean show) { }
	public void setShowGridX(boolean show) { }

	public void setShowLabels(boolean x, boolean y) {
		showXLabels = x;
		showYLabels = y;
	}

	public boolean isShowXLabels() { return showXLabels; }
	public boolean isShowYLabels() { return showYLabels; }
	public void setXLabels(int count) { }

	/** Labels the X value x; a label may hold several lines separated by "\n". */
	public void addXTextLabel(double x, String text) { xTextLabels.put(x, text); }
	public Map<Double, String> getXTextLabels() { return xTextLabels; }
}
