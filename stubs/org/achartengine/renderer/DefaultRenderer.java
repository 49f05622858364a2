// Stand-in for AChartEngine's DefaultRenderer (not served): the look shared by all charts. There is
// no legend, zoom or pan here, so their settings are accepted and ignored.
package org.achartengine.renderer;

import android.graphics.Color;

public class DefaultRenderer
{
	private boolean applyBackgroundColor;
	private int backgroundColor = Color.BLACK;
	private String chartTitle = "";
	private float chartTitleTextSize = 15, labelsTextSize = 10;
	private int[] margins = { 20, 30, 10, 20 }; // top, left, bottom, right
	private int axesColor = Color.LTGRAY, labelsColor = Color.LTGRAY;
	private int selectableBuffer = 15;

	public void setClickEnabled(boolean enabled) {
		// Touches always reach the view's own click listeners here.
	}

	public void setSelectableBuffer(int buffer) { selectableBuffer = buffer; }
	public int getSelectableBuffer() { return selectableBuffer; }
	public void setApplyBackgroundColor(boolean apply) { applyBackgroundColor = apply; }
	public boolean isApplyBackgroundColor() { return applyBackgroundColor; }
	public void setBackgroundColor(int color) { backgroundColor = color; }
	public int getBackgroundColor() { return backgroundColor; }
	public void setChartTitle(String title) { chartTitle = title; }
	public String getChartTitle() { return chartTitle; }
	public void setChartTitleTextSize(float size) { chartTitleTextSize = size; }
	public float getChartTitleTextSize() { return chartTitleTextSize; }
	public void setLabelsTextSize(float size) { labelsTextSize = size; }
	public float getLabelsTextSize() { return labelsTextSize; }
	public void setLegendTextSize(float size) { }
	public void setMargins(int[] margins) { this.margins = margins; }
	public int[] getMargins() { return margins; }
	public void setZoomButtonsVisible(boolean visible) { }
	public void setAxesColor(int color) { axesColor = color; }
	public int getAxesColor() { return axesColor; }
	public void setLabelsColor(int color) { labelsColor = color; }
	public int getLabelsColor() { return labelsColor; }
}
