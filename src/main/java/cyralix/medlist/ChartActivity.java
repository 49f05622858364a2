/*
 * Draws either a bar chart or a pie chart with AChartEngine from the static fields chartValues,
 * labels and isPieChart, which must be set before the activity starts. onCreate builds the dataset
 * and renderers. onResume creates the GraphicalView once and adds it to the layout, and later
 * resumes only repaint it. In bar mode, series 0 and 1 are two measurements and series 2 holds
 * their timestamps, index by index. The menu opens DiaryActivity for the charted drug, and a
 * one-time tooltip is tracked in SharedPreferences.
 */
package cyralix.medlist;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class ChartActivity extends AppCompatActivity {

	private static int[] SERIES_COLORS = new int[] { 
		Color.RED, 
		Color.GREEN, 
		Color.BLUE, 
		Color.MAGENTA, 
		Color.YELLOW,
		Color.CYAN
	};
	private AccountsActivity.Patient patient;
	public static Map<Integer, List<Double>> chartValues; // Values per series; index 2 holds timestamps
	public static List<String> labels; // The first entry is the chart title
	/**
	 * Chooses the pie or bar branch in both onCreate and onResume.
	 */
	public static boolean isPieChart;
	private XYMultipleSeriesDataset barDataset;			// this is a set of data sets
	private XYMultipleSeriesRenderer barRenderer;			// this is renderer for data sets
	/**
	 * Reassigned on each onCreate. It is used only for the first-time tooltip flag.
	 */
	private static SharedPreferences prefs;
	private static SharedPreferences.Editor prefsEditor;
	private CategorySeries pieSeries;
	private DefaultRenderer pieRenderer;
	private GraphicalView chartView;
	private androidx.appcompat.app.AppCompatDialog dialog = null;
	private Activity activity;
	
	/**
	 * Opens the diary for the charted drug
	 */
	private void openDiary() {
		// Only logs; the diary opens either way.
		if (AccountsActivity.isDiaryOpen == true) {
			Log.e("Rou", "mDiaryDialog is Open!");
		}
		Intent i = new Intent(this, DiaryActivity.class);
		// The two flags are separate bits, so adding them equals OR-ing them. Together they reuse
		// an existing DiaryActivity in the task through onNewIntent instead of stacking a new one.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP+Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.putExtra("Patient", patient);
		i.putExtra("TookMissed", 0);
		// The chart title is passed on as the drug to show.
		i.putExtra("OnlyOneDrug", labels.get(0));
		startActivity(i);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chart);

		activity = this;
		
		prefs = getSharedPreferences("user_input", 0);
		prefsEditor = prefs.edit();
		
		patient = (AccountsActivity.Patient) getIntent().getSerializableExtra("Patient");
	    
		ActionBar ab = getSupportActionBar();
		ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00006A"))); //set custom background drawable for title bar
		
		if (!isPieChart) {
			barDataset = new XYMultipleSeriesDataset();		// this is a set of data sets
			barRenderer = new XYMultipleSeriesRenderer();		// this is renderer for data sets
			String[] titles = new String[] { "Measurement1", "Measurement2" };
			// Bar mode needs chartValues. Without it the activity closes at once.
			if (chartValues == null) {
				finish();
				return;
			}
			XYSeriesRenderer r = new XYSeriesRenderer();
			r.setColor(Color.WHITE);
			r.setGradientEnabled(true);
			// The gradient runs from min(0, lowest value) to max(0, highest value). For example,
			// values {-2, 5} give -2 to 5, and {3, 5} give 0 to 5.
			r.setGradientStart(Math.min(0.0, Collections.min(chartValues.get(0)).doubleValue()), Color.BLUE);
			r.setGradientStop(Math.max(0.0, Collections.max(chartValues.get(0)).doubleValue()), Color.CYAN);
			r.setShowLegendItem(false);
			r.setChartValuesTextSize(30.0f);
			r.setDisplayBoundingPoints(true);
			r.setDisplayChartValues(true);
			barRenderer.addSeriesRenderer(r);
			r = new XYSeriesRenderer();
			r.setColor(Color.WHITE);
			r.setGradientEnabled(true);
			r.setGradientStart(Math.min(0.0, Collections.min(chartValues.get(1)).doubleValue()), Color.MAGENTA);
			r.setGradientStop(Math.max(0.0, Collections.max(chartValues.get(1)).doubleValue()), Color.RED);
			r.setShowLegendItem(false);
			r.setChartValuesTextSize(30.0f);
			r.setDisplayBoundingPoints(true);
			r.setDisplayChartValues(true);
			boolean secondMeasurement = true;
			// Sums the absolute minimum and maximum of series 1. If both are near zero (a sum of
			// 0.001 or less), the second renderer and series are left out. Series 1 still counts
			// toward the Y range below.
			double absMeasurementSum = Math.abs(Collections.min(chartValues.get(1)).doubleValue());
			absMeasurementSum += Math.abs(Collections.max(chartValues.get(1)).doubleValue());
            if (absMeasurementSum > 0.001) {
				secondMeasurement = true;
			} else {
				secondMeasurement = false;
			}
			if (secondMeasurement == true) {
			    barRenderer.addSeriesRenderer(r);
			}
			// Bars get thinner as their number grows; for example, 7 bars give a width of 50.
			barRenderer.setBarWidth(350.0f / chartValues.get(0).size());
			barRenderer.setApplyBackgroundColor(true);
			barRenderer.setBackgroundColor(Color.BLACK);
			barRenderer.setAxisTitleTextSize(30.0f);
			barRenderer.setChartTitleTextSize(40.0f);
			barRenderer.setLabelsTextSize(30.0f);
			barRenderer.setLegendTextSize(30.0f);
			// AChartEngine margins are ordered top, left, bottom, right.
			barRenderer.setMargins(new int[] {200, 60, 0, 60});
			barRenderer.setZoomButtonsVisible(true);
			barRenderer.setPanEnabled(true, false);
			barRenderer.setZoomEnabled(true, false);
			barRenderer.setChartTitle(labels.get(0));
			barRenderer.setXTitle(getString(R.string.date));
			barRenderer.setYTitle(getString(R.string.unit));
			// A range of 0.5 to n+0.5 centres bars 1 to n with half a slot to spare at each end.
			barRenderer.setXAxisMin(0.5);
			barRenderer.setXAxisMax(chartValues.get(0).size()+0.5);
			// Both Y limits include 0 and are widened by 10%. For example, minimums -2 and 1 give
			// -2.2, and maximums 5 and 3 give 5.5 (with an all-positive minimum of 0).
			barRenderer.setYAxisMin(Math.min(0.0, 
										Math.min(Collections.min(chartValues.get(0)).doubleValue(),
								     					Collections.min(chartValues.get(1)).doubleValue()))*1.1);
			barRenderer.setYAxisMax(Math.max(0.0, 
										Math.max(Collections.max(chartValues.get(0)).doubleValue(),
								     					Collections.max(chartValues.get(1)).doubleValue()))*1.1);
			barRenderer.setAxesColor(Color.GRAY);
			barRenderer.setLabelsColor(Color.LTGRAY);
			barRenderer.setShowCustomTextGridX(false);
			barRenderer.setShowGridX(false);
			barRenderer.setShowLabels(true, true);
			// Zero numeric X labels, so only the date labels added per bar appear.
			barRenderer.setXLabels(0);
			System.out.println("Number of bars = " + chartValues.get(0).size());
			for (int i = 0; i < titles.length; i++) { // For each data set
				if (i != 1 || secondMeasurement == true) {
					CategorySeries series = new CategorySeries(titles[i]);
					// Walks backwards, so entry k sits at x = n - k. The last entry is drawn at x
					// = 1 and the first at x = n, which keeps each value aligned with its date
					// label. The bound uses the size of series 0, so series 1 and the timestamps
					// must be at least that long.
					for (int k = chartValues.get(0).size()-1; k >=0 ; k--) { // For each value
						// Rounds to two decimals in place, which changes the static chartValues.
						// For example, 3.14159 becomes 314, then 3.14.
						long v = Math.round(chartValues.get(i).get(k) * 100.0);
						chartValues.get(i).set(k, v / 100.0);
						Log.i("Rou", "VALUES: " + String.valueOf(chartValues.get(i).get(k)));
						series.add(chartValues.get(i).get(k));
						// Label each bar with its date
						barRenderer.addXTextLabel(chartValues.get(0).size() - k, DateFormatter.format(this, chartValues.get(2).get(k).longValue(), true, false, false, false).replace(", ","\n"));
					}
					// The XY series numbers its points 1 to n, matching the X positions of the
					// text labels.
					barDataset.addSeries(series.toXYSeries());
				}
			}
			// Right-aligns the value text for every renderer that was added, one or two.
			int length = barRenderer.getSeriesRendererCount();
			for (int i = 0; i < length; i++) {
				XYSeriesRenderer seriesRenderer = (XYSeriesRenderer) barRenderer.getSeriesRendererAt(i);
				seriesRenderer.setDisplayChartValues(true);
				seriesRenderer.setChartValuesTextAlign(Paint.Align.RIGHT);
			}
		} else {
			// A pie chart uses only series 0, titled with labels.get(0).
			pieSeries = new CategorySeries(labels.get(0));
			for (double value : chartValues.get(0))
				pieSeries.add(value);
			pieRenderer = new DefaultRenderer();
		}
		if (chartView != null) chartView.repaint();
	}
	
	/** Called to create the activity menu */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) { 
		//use xml file to create items in menu
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.activity_chart, menu);
		MenuItem item = menu.findItem(R.id.menuDummy);
		// Defaults to true. It is set to false after the first menu creation, whether or not the
		// tooltip could be shown.
		boolean firstTime = prefs.getBoolean("is_first_time_chart", true);
        if (firstTime == true) {
    		Log.e("Rou", "Menu view is null? " + item.getActionView());
        	if (item.getActionView() != null) {
		    	// The tooltip is anchored to the dummy item's action view. That view is then
		    	// shrunk to zero size so it takes no space in the bar.
		    	new SimpleTooltip.Builder(activity).anchorView(item.getActionView()).text("See Its Diary").backgroundColor(Color.BLUE).textColor(Color.WHITE).arrowColor(Color.BLUE).gravity(Gravity.BOTTOM).animated(true).transparentOverlay(true).build().show();
		        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
	        	item.getActionView().setLayoutParams(params);
        	}
        	prefsEditor.putBoolean("is_first_time_chart", false);
        	// commit writes the flag synchronously.
        	prefsEditor.commit();
        }
		return true;
	}
	
	/** Called right before Android displays the menu */
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
    protected void onResume() {
        super.onResume();

        View chart;
        // Builds the chart view once per activity instance; later resumes only repaint it.
        if (chartView == null) {
		    LinearLayout layout = (LinearLayout) findViewById(R.id.chart);
		    if (isPieChart == true) {
				chart = ChartFactory.getPieChartView(this, pieSeries, pieRenderer);
				chartView = (GraphicalView) chart;
				pieRenderer.setClickEnabled(true);
				pieRenderer.setSelectableBuffer(10);
		    } else {				
				chart = null;
				// A failure building the bar chart is logged and leaves chart null.
				try {
					chart = ChartFactory.getBarChartView(this, barDataset, barRenderer, BarChart.Type.DEFAULT);
				} catch (Throwable e) {
					Log.e("Rou", e.toString(), e);
				}
				chartView = (GraphicalView) chart;
				barRenderer.setClickEnabled(false); // Clicking isn't possible for bar charts
				barRenderer.setSelectableBuffer(10);
		    }

		    chartView.setOnClickListener(new View.OnClickListener() {
		    	@Override
		    	public void onClick(View v) {
		    		chartView.getCurrentSeriesAndPoint();
		    	}
			});
		    chartView.setOnLongClickListener(new View.OnLongClickListener() {
		    	@Override
		        public boolean onLongClick(View v) {
			    	// A long press is consumed only when a bar or slice lies under the touch.
			    	SeriesSelection seriesSelection = chartView.getCurrentSeriesAndPoint();
			        return seriesSelection != null;
			    }
			});
		    // The chart fills the chart container.
		    layout.addView(chart, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    	} else {
   			chartView.repaint();
    	}
    }
	
	/** Called when a menu item is selected */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// This item opens the diary instead of sending anything.
			case R.id.menuSendEmail: {
				// Open the diary
	    		openDiary();
	    		return true;
			}
			case android.R.id.home:
				// The home button closes the chart and returns to the previous screen.
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
