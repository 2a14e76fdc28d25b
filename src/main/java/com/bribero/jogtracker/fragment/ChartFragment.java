/*
 * Draws one measure of a jog as a horizontally scrolling line chart, with a separate vertical axis
 * view and a single statistic line. The host drives it through the JogTrackerFragment callbacks.
 * displayJog rebuilds every point and the axes, while onJogLogAdded and onBioLogAdded append
 * single points during a run. onTick refreshes the statistic and hides idle zoom controls.
 * Touching the chart shows zoom controls that step the X interval through six levels.
 * updateChartAxes gives the chart and the vertical axis the same Y range. The host hears through
 * onFragmentViewCreated once every view field is set.
 */
package com.bribero.jogtracker.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;
import android.widget.ZoomControls;

import androidx.fragment.app.Fragment;

import com.bribero.core.text.StringUtil;
import com.bribero.jogtracker.R;
import com.bribero.jogtracker.core.JogChartToolkit;
import com.bribero.jogtracker.core.JogTrackerToolkit;
import com.bribero.jogtracker.model.BioLog;
import com.bribero.jogtracker.model.Jog;
import com.bribero.jogtracker.model.JogLog;
import com.bribero.jogtracker.model.Preferences;
import com.bribero.jogtracker.service.JogTrackerServiceBinder;
import com.bribero.view.chart.Axis;
import com.bribero.view.chart.DataPoint;
import com.bribero.view.chart.DataPointStats;
import com.bribero.view.chart.LineChart;
import com.bribero.view.chart.LineChartVerticalAxis;
import com.bribero.view.formatter.IntegerFormatter;
import com.bribero.view.formatter.MinutesFormatter;

import java.util.ArrayList;

/**
 * A {@link Fragment} which displays a chart and a statistic.
 * <p>Chart types: 0 speed, 1 pace, 2 elevation, 3 heart rate.</p>
 * <p>While the timer runs the statistic shows the current value for the chart type,
 * otherwise it shows the average of the displayed jog.</p>
 * <p>The current chart type is persisted over configuration changes.</p>
 */
public class ChartFragment extends Fragment implements JogTrackerFragment {

	/**
	 * Zoom runs from level 1, the finest X interval, to level 6, the coarsest.
	 */
	private static final int CHART_MAX_ZOOM = 6;
	private static final int CHART_MIN_ZOOM = 1;
	
	private LineChart lineChart;
	private LineChartVerticalAxis lineChartVerticalAxis;
	private ZoomControls lineChartZoomControls;
	private HorizontalScrollView lineChartLayout;
	private TextView statPromptTextView;
	private TextView statTextView;
	
	private OnFragmentInteractionListener listener;
	
	/**
	 * Reset to 4 whenever a view is created or a jog is displayed.
	 */
	private int lineChartZoomLevel = 4;
	
	/**
	 * Elapsed-realtime of the last touch or zoom click; onTick hides the zoom controls once this
	 * is more than 3000 ms old.
	 */
	private long lastChartTouchTime = 0;
	
	private int chartType = 0;
	
	public int getChartType() {
		return chartType;
	}

	public void setChartType(int chartType) {
		this.chartType = chartType;
	}

	/**
	 * The type goes into a field, not into arguments, so recreation depends on onSaveInstanceState
	 * and onCreate to bring it back.
	 */
	public static ChartFragment newInstance(int chartType) {
		
		ChartFragment fragment = new ChartFragment();
        fragment.setChartType(chartType);
       
        return fragment;
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
        	// A restored value replaces whatever newInstance set.
        	chartType = savedInstanceState.getInt("chartType");
        }
        getArguments();
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
		View view = inflater.inflate(R.layout.chart_fragment, container, false);
		
		lineChart = (LineChart)view.findViewById(R.id.chart_line_chart);
		lineChartVerticalAxis = (LineChartVerticalAxis)view.findViewById(R.id.chart_line_chart_vertical_axis);
		lineChartZoomControls = (ZoomControls)view.findViewById(R.id.chart_line_chart_zoom_controls);
		lineChartLayout = (HorizontalScrollView)view.findViewById(R.id.chart_line_chart_layout);
		statPromptTextView = (TextView)view.findViewById(R.id.chart_stat_prompt_text_view);
		statTextView = (TextView)view.findViewById(R.id.chart_stat_text_view);
		
		// The controls start hidden; the touch listener shows them and onTick hides them again.
		lineChartZoomControls.hide();
		lineChartZoomControls.setOnZoomOutClickListener(lineChartZoomOutListener);
		lineChartZoomControls.setOnZoomInClickListener(lineChartZoomInListener);
		lineChartLayout.setOnTouchListener(lineChartTouchListener);
		Axis lineChartAxisX = lineChart.getAxisX();
		lineChartAxisX.setInterval(mapLineChartZoomLevelToIntervalX());
		lineChartAxisX.setValueFormatter(new MinutesFormatter());
		
		Axis lineChartAxisY = lineChart.getAxisY();
		lineChartAxisY.setValueFormatter(new IntegerFormatter());
		
		Axis lineChartVerticalAxisAxisY = lineChartVerticalAxis.getAxisY();
		lineChartVerticalAxisAxisY.setValueFormatter(new IntegerFormatter());
		
		// Resets to level 4, which also sets the zoom buttons' enabled state and the matching
		// 60000 interval.
		setChartZoomLevel(4);
		
		// The host may push a jog from inside this callback; the methods here use the view fields,
		// which are already set, not getView.
		if (listener != null) {
			listener.onFragmentViewCreated(this);
		}
		
		return view;
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		outState.putInt("chartType", chartType);
		
		super.onSaveInstanceState(outState);
	}
		
	@Override
	public void onAttach(Activity activity) {
		
        super.onAttach(activity);
        try {
            listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }
	
	@Override
	public void onDetach() {
		
        super.onDetach();
        listener = null;
    }
	
	@Override
	public void onTick(JogTrackerServiceBinder service, Preferences prefs, long ticks) {
		
		// Example: with a touch at time 10000, a tick at 13500 hides the controls and a tick at
		// 12000 does not.
		long now = SystemClock.elapsedRealtime();
		if (lineChartZoomControls.isShown() 
				&& now - lastChartTouchTime > 3000) {
			// hide the zoom controls after a timeout
			lineChartZoomControls.hide();
		}
		
		// The statistic only follows the service while a jog is timed; otherwise the value from
		// the last displayJog stays on screen.
		if (service.isTimerStarted() || service.isTimerPaused()) {
			displayStat(service, service.getCurrentJog(), prefs, ticks);
		}
	}
	
	@Override
	public void updateCurrentLocation(JogTrackerServiceBinder service) {
		// no response required
	}
	
	@Override
	public void displayJog(JogTrackerServiceBinder service, Jog jog, Preferences prefs) {
		
		// recalculate the chart and display it
		setChartZoomLevel(4);
		
		// The list stays empty when there is no jog, no log lists, or a chart type outside 0 to 3,
		// which clears the chart.
		ArrayList<DataPoint> dataPoints = new ArrayList<DataPoint>();
		if (jog != null && jog.getJogLogs() != null && jog.getBioLogs() != null) {
			if (getChartType() == 0) {
				
				dataPoints = JogChartToolkit.getChartDataPoints(jog, 0, prefs.isDisplayKm());
			} else if (getChartType() == 1) {
				
				dataPoints = JogChartToolkit.getChartDataPoints(jog, 1, prefs.isDisplayKm());
			} else if (getChartType() == 2) {
				
				dataPoints = JogChartToolkit.getChartDataPoints(jog, 2, prefs.isDisplayKm());
			} else if (getChartType() == 3) {
				
				dataPoints = JogChartToolkit.getChartDataPoints(jog, 3, prefs.isDisplayKm());
			}
		}
			
		// All old points are dropped and the new ones copied one by one into the chart's own list.
		lineChart.getValues().clear();
		for (int ii = 0; ii < dataPoints.size(); ++ii) {
			DataPoint dataPoint = dataPoints.get(ii);
			lineChart.getValues().add(dataPoint);
		}
		double maximumX = 0;
		if (dataPoints.size() > 0) {
			// The X axis ends at the last point's x, or at 0 for an empty chart.
			maximumX = dataPoints.get(dataPoints.size() - 1).getX();
		}
		updateChartAxes(maximumX, getDisplayUnits(prefs));
		
		// requestLayout lets the scroll view remeasure the chart after the range changes, instead
		// of only redrawing it.
		lineChart.invalidate();
		lineChart.requestLayout();
		lineChartVerticalAxis.invalidate();
		
		// Passing ticks as 1 gets past the tick filter in displayStat, so the statistic always
		// refreshes here.
		this.displayStat(service, jog, prefs, 1);
	}
	
	@Override
	public void onJogLogAdded(JogTrackerServiceBinder service, JogLog jogLog, Preferences prefs) {
		
		// add the new jog log to the graph
		DataPoint jogLogChartDataPoint = null;
		Jog jog = service.getCurrentJog();
		if (jog != null && jog.getJogLogs() != null && jog.getBioLogs() != null) {
			// Jog logs only produce points for types 0 to 2; for heart rate the point stays null
			// and nothing is added.
			if (getChartType() == 0) {
				
				jogLogChartDataPoint = JogChartToolkit.getJogLogChartDataPoint(jog, jogLog, 0, prefs.isDisplayKm());
			} else if (getChartType() == 1) {
				
				jogLogChartDataPoint = JogChartToolkit.getJogLogChartDataPoint(jog, jogLog, 1, prefs.isDisplayKm());
			} else if (getChartType() == 2) {
				
				jogLogChartDataPoint = JogChartToolkit.getJogLogChartDataPoint(jog, jogLog, 2, prefs.isDisplayKm());
			}
		}
		
		addDataPointToChart(jogLogChartDataPoint, getDisplayUnits(prefs));
	}
	
	@Override
	public void onBioLogAdded(JogTrackerServiceBinder service, BioLog bioLog, Preferences prefs) {
		
		// add the new bio log to the heart rate graph
		DataPoint bioLogChartDataPoint = null;
		Jog jog = service.getCurrentJog();
		if (jog != null && jog.getJogLogs() != null && jog.getBioLogs() != null) {
			// Heart rate points come only from bio logs; for other types the point stays null.
			if (getChartType() == 3) {
				
				bioLogChartDataPoint = JogChartToolkit.getBioLogChartDataPoint(jog, bioLog, 3);
			}
		}
		
		addDataPointToChart(bioLogChartDataPoint, getDisplayUnits(prefs));		
	}
	
	@Override
	public void onLocationPermissionGranted() {
		// no response required
	}
	
	@Override
	public void onSyncStatusChanged(Jog jog) {
		// no response
	}
	
	@Override
	public void showMessage(String message) {
		// no response
	}
	
	@Override
	public void hideMessage() {
		// no response
	}
	
	/**
	 * Appends one point, stretches the X axis to its x, recomputes the Y range over all values,
	 * and scrolls to the right end so the newest point is in view; a null point changes nothing.
	 */
	public void addDataPointToChart(DataPoint dataPoint, String displayUnits) {
		
		if (dataPoint != null) {
			lineChart.getValues().add(dataPoint);
			updateChartAxes(dataPoint.getX(), displayUnits);
			lineChart.invalidate();
			lineChart.requestLayout();
			lineChartVerticalAxis.invalidate();
			lineChartLayout.fullScroll(View.FOCUS_RIGHT);
		}
	}
	
	private View.OnTouchListener lineChartTouchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			lastChartTouchTime = SystemClock.elapsedRealtime();
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (!lineChartZoomControls.isShown()) {
					lineChartZoomControls.show();
				}
			}
			
			// Returning false leaves the event to the scroll view, so scrolling still works; every
			// event, not only a press, restarts the hide timeout.
			return false;
		}
	};
	
	private View.OnClickListener lineChartZoomOutListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {

			lastChartTouchTime = SystemClock.elapsedRealtime();
			// Zooming out raises the level and widens the interval; for example, going from 4 to 5
			// changes it from 60000 to 300000. Level 6 is the cap.
			if (lineChartZoomLevel < CHART_MAX_ZOOM) {
				setChartZoomLevel(++lineChartZoomLevel);
			}
		}
	};
	
	private View.OnClickListener lineChartZoomInListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {

			lastChartTouchTime = SystemClock.elapsedRealtime();
			// Zooming in lowers the level; for example, going from 4 to 3 gives 30000. Level 1 is
			// the floor.
			if (lineChartZoomLevel > CHART_MIN_ZOOM) {
				setChartZoomLevel(--lineChartZoomLevel);
			}
		}
	};
	
	private double mapLineChartZoomLevelToIntervalX() {
		
		// Levels 1 to 5 give 5000, 15000, 30000, 60000 and 300000. Any other level, including 6,
		// gives 900000, so the starting value is always overwritten.
		double intervalX = 60000;
		if (lineChartZoomLevel == 1) {
			intervalX = 5000;
		} else if (lineChartZoomLevel == 2) {
			intervalX = 15000;
		} else if (lineChartZoomLevel == 3) {
			intervalX = 30000;
		} else if (lineChartZoomLevel == 4) {
			intervalX = 60000;
		} else if (lineChartZoomLevel == 5) {
			intervalX = 300000;
		} else {
			intervalX = 900000;
		}
		return intervalX;
	}
	
	@SuppressWarnings("deprecation")
	private void enableChartZoomButtons() {
		
		// At level 1 zoom in is disabled, and at level 6 zoom out is disabled.
		lineChartZoomControls.setIsZoomInEnabled(lineChartZoomLevel > CHART_MIN_ZOOM);
		lineChartZoomControls.setIsZoomOutEnabled(lineChartZoomLevel < CHART_MAX_ZOOM);
	}
	
	private void setChartZoomLevel(int lineChartZoomLevel) {
		
		// The level is stored first because the mapping reads the field, not the parameter.
		this.lineChartZoomLevel = lineChartZoomLevel;
		enableChartZoomButtons();
		
		Axis axisX = lineChart.getAxisX();
		axisX.setInterval(mapLineChartZoomLevelToIntervalX());
		
		lineChart.invalidate();
		lineChart.requestLayout();
	}
	
	private void updateChartAxes(double maximumX, String displayUnits) {
	
		Axis axisX = lineChart.getAxisX();
		// X always starts at 0.
		axisX.setValueLow(0);
		axisX.setValueHigh(maximumX);
		
		DataPointStats dataPointStats = DataPointStats.computeStats(lineChart.getValues(), 1, 40);
		dataPointStats.getStandardDeviation();
		
		// axis will also have some margin
		double lowerLimit = dataPointStats.getMinimum() - dataPointStats.getMinimum() * .1;
		// The lower edge is 90 percent of the minimum, clamped at 0 so a negative minimum never
		// takes the axis below zero.
		if (lowerLimit < 0) {
			lowerLimit = 0;
		}
		double upperLimit = dataPointStats.getMaximum() + dataPointStats.getMaximum() * .1;
		lowerLimit = Math.floor(lowerLimit);
		upperLimit = Math.ceil(upperLimit);
		// The span is split into six whole steps, and the upper edge is moved so exactly six fit.
		// Example: minimum 50 and maximum 100 give limits 45 and 110 and a step of ceil(65 / 6) =
		// 11, so the axis runs from 45 to 111.
		double intervalY = Math.ceil((upperLimit - lowerLimit) / 6);
		// For example, when both limits are 0 the step becomes 5, giving an axis from 0 to 30.
		if (intervalY == 0) {
			intervalY = 5;
		}
		upperLimit = lowerLimit + 6 * intervalY;
		
		Axis axisY = lineChart.getAxisY();
		axisY.setValueLow(lowerLimit);
		axisY.setValueHigh(upperLimit);
		axisY.setInterval(intervalY);
		
		// The separate vertical axis view gets the same range and step as the chart's Y axis.
		Axis axisVerticalY = lineChartVerticalAxis.getAxisY();
		axisVerticalY.setValueLow(lowerLimit);
		axisVerticalY.setValueHigh(upperLimit);
		axisVerticalY.setInterval(intervalY);
		
		lineChartVerticalAxis.setDisplayUnits(displayUnits);
	}
	
	private String getDisplayUnits(Preferences prefs) {
		
		String displayUnits = "";
		if (getChartType() == 0) {
			// Only an exact km preference picks metric units; any other value gives imperial.
			if (StringUtil.stringEquals(prefs.getDisplayUnits(), "km")) {
				displayUnits = "km/h";
			} else {
				displayUnits = "mph";
			}
		} else if (getChartType() == 1) {
			if (StringUtil.stringEquals(prefs.getDisplayUnits(), "km")) {
				displayUnits = "min/km";
			} else {
				displayUnits = "min/mi";
			}
		} else if (getChartType() == 2) {
			if (StringUtil.stringEquals(prefs.getDisplayUnits(), "km")) {
				displayUnits = "m";
			} else {
				displayUnits = "ft";
			}
		} else if (getChartType() == 3) {
			// Heart rate ignores the preference, and an unknown chart type yields an empty string.
			displayUnits = "bpm";
		}
		
		return displayUnits;
	}
	
	private void displayStat(JogTrackerServiceBinder service, Jog jog, Preferences prefs, long ticks) {
		
		TextView textView = statPromptTextView;
		TextView stat = statTextView;
		
		// Updates only when ticks is 1 or a multiple of 4. The views come from onCreateView, so
		// this also works while the host is told that the view is made, before getView is set.
		if (ticks != 1 && ticks % 4 != 0) {
			return;
		}
		
		// current stats while the timer runs, averages of the jog otherwise
		// Without a bound service no jog is being timed, so the displayed jog's average shows.
		if (service != null && service.isTimerStarted()) {
			if (getChartType() == 0) {
				textView.setText(getString(R.string.speedPrompt));
				stat.setText(JogTrackerToolkit.formatSpeed(service.getCurrentSpeedKmPerHour(), service.getCurrentSpeedMilesPerHour(), prefs.isDisplayKm()));
			} else if (getChartType() == 1) {
				textView.setText(getString(R.string.pacePrompt));
				stat.setText(JogTrackerToolkit.formatPace(service.getCurrentPaceMinutesPerKm(), service.getCurrentPaceMinutesPerMile(), prefs.isDisplayKm()));
			} else if (getChartType() == 2) {
				// Elevation has no statistic; INVISIBLE hides the prompt and value but keeps their
				// space in the layout.
				textView.setVisibility(View.INVISIBLE);
				stat.setVisibility(View.INVISIBLE);
			} else if (getChartType() == 3) {
				textView.setText(getString(R.string.heartRatePrompt));
				stat.setText(JogTrackerToolkit.formatHeartRate(service.getCurrentHeartRate()));
			}
		} else {
		
			if (getChartType() == 0) {
				textView.setText(getString(R.string.avgSpeedPrompt));
				if (jog != null) {
					stat.setText(JogTrackerToolkit.formatSpeed(jog.getCachedTotalSpeedKmPerHour(), jog.getCachedTotalSpeedMilesPerHour(), prefs.isDisplayKm()));
				} else {
					// Without a jog the value shows a dash.
					stat.setText("-");
				}
			} else if (getChartType() == 1) {
				textView.setText(getString(R.string.avgPacePrompt));
				if (jog != null) {
					stat.setText(JogTrackerToolkit.formatPace(jog.getCachedTotalPaceMinutesPerKm(), jog.getCachedTotalPaceMinutesPerMile(), prefs.isDisplayKm()));
				} else {
					stat.setText("-");
				}
			} else if (getChartType() == 2) {
				textView.setVisibility(View.INVISIBLE);
				stat.setVisibility(View.INVISIBLE);
			} else if (getChartType() == 3) {
				textView.setText(getString(R.string.avgHeartRatePrompt));
				if (jog != null) {
					stat.setText(JogTrackerToolkit.formatHeartRate(jog.getCachedAverageHeartRate()));
				} else {
					stat.setText("-");
				}
			}
		}
	}
	
	/**
	 * Called at the end of onCreateView, once every view field is set.
	 */
	public interface OnFragmentInteractionListener {
        void onFragmentViewCreated(Fragment fragment);
    }
}
