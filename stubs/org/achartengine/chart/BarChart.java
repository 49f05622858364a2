// Stand-in for AChartEngine's BarChart (not served): draws a dataset as bars on a Canvas, with the
// chart title, axes, Y value labels, X text labels, axis titles and each bar's value.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class BarChart
{
	/**
	 * Only DEFAULT exists here; AChartEngine also has STACKED, which piles the series' bars on one
	 * another.
	 */
	public enum Type { DEFAULT }

	private final XYMultipleSeriesDataset dataset;
	private final XYMultipleSeriesRenderer renderer;
	// The geometry of the last drawing, which touches are matched against
	private final RectF plot = new RectF();
	private double xMin, xMax, yMin, yMax;
	private float barWidth;

	/**
	 * Takes no Type, unlike AChartEngine's constructor, which also takes a BarChart.Type.
	 */
	public BarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		this.dataset = dataset;
		this.renderer = renderer;
	}

	/**
	 * Draws no legend and no grid lines, which AChartEngine's XY charts draw when the renderer
	 * asks for them.
	 */
	public void draw(Canvas canvas, int width, int height) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		int[] margins = renderer.getMargins(); // top, left, bottom, right
		float labelSize = renderer.getLabelsTextSize(), titleSize = renderer.getAxisTitleTextSize();
		xMin = renderer.getXAxisMin();
		xMax = Math.max(renderer.getXAxisMax(), xMin + 1e-9);
		yMin = renderer.getYAxisMin();
		yMax = renderer.getYAxisMax() > yMin ? renderer.getYAxisMax() : yMin + 1;
		List<Double> ticks = ticks(yMin, yMax);
		paint.setTextSize(labelSize);
		float yLabelsWidth = 0;
		if (renderer.isShowYLabels())
			for (double t : ticks)
				yLabelsWidth = Math.max(yLabelsWidth, paint.measureText(format(t)));
		int lines = 0;
		if (renderer.isShowXLabels())
			for (String label : renderer.getXTextLabels().values())
				lines = Math.max(lines, label.split("\n").length);
		plot.set(margins[1] + titleSize * 1.5f + yLabelsWidth + 10, margins[0], width - margins[3],
				height - margins[2] - titleSize * 1.5f - lines * labelSize * 1.2f - 10);

		int count = dataset.getSeriesCount();
		// The bars of one point take at most 80% of its room, so that neighbours never overlap.
		barWidth = (float) (plot.width() / (xMax - xMin) * 0.8 / Math.max(1, count));
		if (renderer.getBarWidth() > 0)
			barWidth = Math.min(barWidth, renderer.getBarWidth());
		canvas.save();
		canvas.clipRect(plot);
		for (int s = 0; s < count; s++) {
			XYSeriesRenderer r = renderer.getSeriesRendererAt(s);
			paint.setColor(r.getColor());
			paint.setShader(r.isGradientEnabled() ? new LinearGradient(0, py(r.getGradientStartValue()), 0,
					py(r.getGradientStopValue()), r.getGradientStartColor(), r.getGradientStopColor(),
					Shader.TileMode.CLAMP) : null);
			for (int i = 0; i < dataset.getSeriesAt(s).getItemCount(); i++)
				canvas.drawRect(bar(s, i), paint);
		}
		canvas.restore();
		paint.setShader(null);

		for (int s = 0; s < count; s++) {
			XYSeriesRenderer r = renderer.getSeriesRendererAt(s);
			XYSeries series = dataset.getSeriesAt(s);
			if (!r.isDisplayChartValues())
				continue;
			paint.setColor(r.getColor());
			paint.setTextSize(r.getChartValuesTextSize());
			paint.setTextAlign(r.getChartValuesTextAlign());
			for (int i = 0; i < series.getItemCount(); i++) {
				double x = series.getX(i), y = series.getY(i);
				if (x < xMin || x > xMax || y < yMin || y > yMax)
					continue;
				RectF b = bar(s, i);
				canvas.drawText(format(y), b.centerX(), y >= 0 ? b.top - 6 : b.bottom + paint.getTextSize(), paint);
			}
		}

		paint.setColor(renderer.getAxesColor());
		paint.setStrokeWidth(2);
		canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, paint);
		canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, paint);

		paint.setColor(renderer.getLabelsColor());
		paint.setTextSize(labelSize);
		if (renderer.isShowYLabels()) {
			paint.setTextAlign(Paint.Align.RIGHT);
			for (double t : ticks) {
				canvas.drawLine(plot.left - 5, py(t), plot.left, py(t), paint);
				canvas.drawText(format(t), plot.left - 8, py(t) + labelSize / 3, paint);
			}
		}
		paint.setTextAlign(Paint.Align.CENTER);
		if (renderer.isShowXLabels())
			for (Map.Entry<Double, String> label : renderer.getXTextLabels().entrySet()) {
				if (label.getKey() < xMin || label.getKey() > xMax)
					continue;
				String[] text = label.getValue().split("\n");
				for (int j = 0; j < text.length; j++)
					canvas.drawText(text[j], px(label.getKey()), plot.bottom + 5 + (j + 1) * labelSize * 1.2f, paint);
			}

		paint.setTextSize(renderer.getChartTitleTextSize());
		canvas.drawText(renderer.getChartTitle(), width / 2f, (margins[0] + paint.getTextSize()) / 2, paint);
		paint.setTextSize(titleSize);
		canvas.drawText(renderer.getXTitle(), plot.centerX(), height - margins[2] - titleSize * 0.4f, paint);
		canvas.save();
		canvas.rotate(-90, margins[1] + titleSize, plot.centerY());
		canvas.drawText(renderer.getYTitle(), margins[1] + titleSize, plot.centerY(), paint);
		canvas.restore();
	}

	/** The bar within buffer pixels of the point (x, y) in the last drawing, or null. */
	public SeriesSelection getSeriesAndPointAt(float x, float y, float buffer) {
		for (int s = 0; s < dataset.getSeriesCount(); s++) {
			XYSeries series = dataset.getSeriesAt(s);
			for (int i = 0; i < series.getItemCount(); i++) {
				RectF b = bar(s, i);
				b.inset(-buffer, -buffer);
				if (b.contains(x, y))
					return new SeriesSelection(s, i, series.getX(i), series.getY(i));
			}
		}
		return null;
	}

	/** Series s's bar for point i: the series' bars stand side by side around the point's x. */
	private RectF bar(int s, int i) {
		XYSeries series = dataset.getSeriesAt(s);
		float left = px(series.getX(i)) - barWidth * dataset.getSeriesCount() / 2 + s * barWidth;
		float base = py(Math.max(yMin, Math.min(yMax, 0))), top = py(series.getY(i));
		return new RectF(left, Math.min(base, top), left + barWidth, Math.max(base, top));
	}

	private float px(double x) {
		return plot.left + (float) ((x - xMin) / (xMax - xMin) * plot.width());
	}

	private float py(double y) {
		return plot.bottom - (float) ((y - yMin) / (yMax - yMin) * plot.height());
	}

	/** About five round values from min to max: steps of 1, 2 or 5 times a power of ten. */
	private static List<Double> ticks(double min, double max) {
		double raw = (max - min) / 5, power = Math.pow(10, Math.floor(Math.log10(raw))), r = raw / power;
		double step = (r < 1.5 ? 1 : r < 3 ? 2 : r < 7 ? 5 : 10) * power;
		List<Double> ticks = new ArrayList<>();
		for (double t = Math.ceil(min / step) * step; t <= max + step / 1e6; t += step)
			ticks.add(Math.abs(t) < step / 1e6 ? 0 : t);
		return ticks;
	}

	/** Up to two decimals, and none for whole numbers: 3.0 is "3", 2.345 is "2.35". */
	private static String format(double v) {
		double rounded = Math.round(v * 100) / 100.0;
		return rounded == Math.rint(rounded) ? String.valueOf((long) rounded) : String.valueOf(rounded);
	}
}
