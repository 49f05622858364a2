// Stand-in for AChartEngine's XYSeriesRenderer (not served): how one series' bars and values look.
// Bounding points belong to line charts and the legend is not drawn, so those settings are ignored.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

public class XYSeriesRenderer
{
	private int color = Color.BLUE;
	private boolean gradientEnabled, displayChartValues;
	private double gradientStartValue, gradientStopValue;
	private int gradientStartColor, gradientStopColor;
	private float chartValuesTextSize = 10;
	private Paint.Align chartValuesTextAlign = Paint.Align.CENTER;

	public void setColor(int color) { this.color = color; }
	public int getColor() { return color; }
	public void setGradientEnabled(boolean enabled) { gradientEnabled = enabled; }
	public boolean isGradientEnabled() { return gradientEnabled; }

	public void setGradientStart(double value, int color) {
		gradientStartValue = value;
		gradientStartColor = color;
	}

	public double getGradientStartValue() { return gradientStartValue; }
	public int getGradientStartColor() { return gradientStartColor; }

	public void setGradientStop(double value, int color) {
		gradientStopValue = value;
		gradientStopColor = color;
	}

	public double getGradientStopValue() { return gradientStopValue; }
	public int getGradientStopColor() { return gradientStopColor; }
	public void setShowLegendItem(boolean show) { }
	public void setDisplayBoundingPoints(boolean display) { }
	public void setChartValuesTextSize(float size) { chartValuesTextSize = size; }
	public float getChartValuesTextSize() { return chartValuesTextSize; }
	public void setDisplayChartValues(boolean display) { displayChartValues = display; }
	public boolean isDisplayChartValues() { return displayChartValues; }
	public void setChartValuesTextAlign(Paint.Align align) { chartValuesTextAlign = align; }
	public Paint.Align getChartValuesTextAlign() { return chartValuesTextAlign; }
}
