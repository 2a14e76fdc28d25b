package com.bribero.view.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.bribero.core.canvas.CanvasUtil;

import java.util.ArrayList;

/**
 * A canvas view on which a line chart is drawn
 */
public class LineChart extends View {

	/**
	 * Each x-axis interval gets this fixed width, so the chart's natural width grows with the
	 * number of x intervals.
	 */
	private final static float INTERVAL_WIDTH_DIP = 75F;
	private final static float DEFAULT_INTERVAL_HEIGHT_DIP = 30F;
	private final static float X_AXIS_HEIGHT_DIP = 25F;
	private final static float X_AXIS_MARGIN_BOTTOM_DIP = 5F;

	private Axis mAxisX;
	private Axis mAxisY;
	private ArrayList<DataPoint> mValues;

	/**
	 * Initializes a new instance of the <code>LineChart</code> class.
	 * @param context The context view references.
	 */
	public LineChart(Context context) {
		super(context);
		init();
	}

	/**
	 * Initializes a new instance of the <code>LineChart</code> class with attributes applied to the view as inflated from an declarative view element.
	 * @param context The context view references.
	 * @param attrs The attributes applied to the view.
	 */
	public LineChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Initializes a new instance of the <code>LineChart</code> class.
	 * @param context The context view references.
	 * @param attrs The attributes applied to the view as inflated from an declarative view element.
	 * @param defStyle The optional style to apply to the view originating from either an explicit or default style resource.
	 */
	public LineChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Gets the collection of data values to plot on the line chart.
	 * @return The line chart data values.
	 */
	public ArrayList<DataPoint> getValues() {
		return mValues;
	}

	/**
	 * Sets the collection of data values to plot on the line chart.
	 * @param values The line chart data values.
	 */
	public void setValues(ArrayList<DataPoint> values) {
		mValues = values;
	}

	/**
	 * Gets the configuration of the chart's x-axis (i.e. horizontal axis along the bottom of the chart)
	 * @return The x-axis configuration.
	 */
	public Axis getAxisX() {
		return mAxisX;
	}

	/**
	 * Sets the configuration of the chart's x-axis (i.e. horizontal axis along the bottom of the chart).
	 * @param axisX The x-axis configuration.
	 */
	public void setAxisX(Axis axisX) {
		mAxisX = axisX;
	}

	/**
	 * Gets the configuration of the chart's y-axis (i.e. vertical axis along the left side of the chart).
	 * @return The y-axis configuration.
	 */
	public Axis getAxisY() {
		return mAxisY;
	}

	/**
	 * Sets the configuration of the chart's y-axis (i.e. vertical axis along the left side of the chart).
	 * @param axisY The y-axis configuration.
	 */
	public void setAxisY(Axis axisY) {
		mAxisY = axisY;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
	}

	private void init() {
		mAxisX = new Axis();
		mAxisY = new Axis();
		mValues = new ArrayList<DataPoint>();
	}

	private int measureWidth(int measureSpec) {
		int size = 0;
		int mode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		// When not EXACTLY, the width is one interval width per x interval plus two. For example,
		// x from 0 to 10 with interval 2 gives round(5) + 2 = 7 intervals, or 525dip.
		if (mode == MeasureSpec.EXACTLY) {
			size = specSize;
		} else {
			// Calculate the needed dimensions.

			size = Math.round(dip2px(INTERVAL_WIDTH_DIP) * (((int)Math.round((mAxisX.getValueHigh() - mAxisX.getValueLow()) / mAxisX.getInterval()) + 2)));

			// Use the dimension specified in the layout, if specified.

			LayoutParams layout = this.getLayoutParams();
			// Layout params must exist here. A pixel width given in the layout replaces the
			// computed width.
			if (layout.width != LayoutParams.WRAP_CONTENT && layout.width != LayoutParams.FILL_PARENT) {
				size = layout.width;
			}

			// If unspecified, use the background minimum width.

			size = Math.max(size, this.getSuggestedMinimumWidth());

			// If at most, shrink down to specified size.

			if (mode == MeasureSpec.AT_MOST) {
				// Under AT_MOST, a FILL_PARENT layout grows to the full offered size, and any
				// other layout is capped to it.
				if (layout.width == LayoutParams.FILL_PARENT)
					size = Math.max(size, specSize);
				else
					size = Math.min(size, specSize);
			}
		}

		return size;
	}

	private int measureHeight(int measureSpec) {
		int size = 0;
		int mode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		// When not EXACTLY, the height is 30dip per y interval plus the 25dip x-axis label strip.
		// For example, y from 0 to 100 with interval 20 gives 5 * 30 + 25 = 175dip.
		if (mode == MeasureSpec.EXACTLY) {
			size = specSize;
		} else {
			// Calculate the needed dimensions.

			size = Math.round((dip2px(DEFAULT_INTERVAL_HEIGHT_DIP) * (int)Math.round((mAxisY.getValueHigh() - mAxisY.getValueLow()) / mAxisY.getInterval())) + dip2px(X_AXIS_HEIGHT_DIP));

			// Use the dimension specified in the layout, if specified.

			LayoutParams layout = this.getLayoutParams();
			if (layout.height != LayoutParams.WRAP_CONTENT && layout.height != LayoutParams.FILL_PARENT) {
				size = layout.height;
			}

			// If unspecified, use the background minimum height.

			size = Math.max(size, this.getSuggestedMinimumHeight());

			// If at most, shrink down to specified size.

			if (mode == MeasureSpec.AT_MOST) {
				if (layout.height == LayoutParams.FILL_PARENT)
					size = Math.max(size, specSize);
				else
					size = Math.min(size, specSize);
			}
		}

		return size;
	}

	@Override
	protected void dispatchDraw(Canvas c)
	{
		super.dispatchDraw(c);

		// Number of intervals on vertical (y-axis).

		float yIntervals = mAxisY.getInterval() > 0 ? (float)Math.ceil((mAxisY.getValueHigh() - mAxisY.getValueLow()) / mAxisY.getInterval()) : 0;
		float yPartialIntervalAdjust;

		// Height of each interval on the y-axis.

		float intervalPixelsY = (this.getHeight() - dip2px(X_AXIS_HEIGHT_DIP)) / yIntervals;

		// Get the current visible rectangle and see what range of the x-axis it maps to.

		Rect r = new Rect();
		// The visible rectangle is in this view's own coordinates, so a chart scrolled inside a
		// container reports a nonzero left edge.
		this.getLocalVisibleRect(r);

		Log.d(LineChart.class.getName(), "localVisibleRect {" + r.left + ", " + r.top + ", " + r.right + ", " + r.bottom + "}");

		// Map the visible rectangle on x axis to values.

		double xValueMin = getVisibleValueLowX(r);
		// The high end is pushed one interval past the right edge, so a point just off screen
		// still counts as in range.
		double xValueMax = getVisibleValueHighX(r);

		// Draw border.

		Paint paint = new Paint();
		paint.setColor(Color.argb(255, 155, 174, 206));
		paint.setStyle(Paint.Style.STROKE);
		// Right and bottom are size - 1 so the stroke stays inside the view's pixels.
		c.drawRect(new RectF(0, 0, (this.getWidth() - 1), (this.getHeight() - 1)), paint);

		// Draw horizontal axis line based on y-axis interval.

		double x = mAxisY.getValueLow();
		while (mAxisY.getInterval() > 0 && x <= mAxisY.getValueHigh()) {
			float x1 = 0;
			float x2 = (this.getWidth() - 1);

			yPartialIntervalAdjust = mapValueToCoordinate(mAxisY, x, mAxisY.getValueLow(), intervalPixelsY);
			// Canvas y grows downward, so the value offset is subtracted from the bottom of the
			// plot area, which sits above the x-axis label strip.
			float y = (this.getHeight() - 1) - dip2px(X_AXIS_HEIGHT_DIP) - yPartialIntervalAdjust;
			c.drawLine(x1, y, x2, y, paint);

			x += mAxisY.getInterval();
		}

		// Draw vertical axis line based on x-axis interval.

		double y = 0;
		while (mAxisX.getInterval() > 0 && y <= mAxisX.getValueHigh()) {
			float x1 = mapValueToCoordinate(mAxisX, y, 0, dip2px(INTERVAL_WIDTH_DIP));
			float y1 = 0;
			float y2 = (this.getHeight() - 1) - dip2px(X_AXIS_HEIGHT_DIP);
			c.drawLine(x1, y1, x1, y2, paint);

			y += mAxisX.getInterval();
		}

		// Draw the line chart plot.

		Paint plotDotPaint = new Paint();
		plotDotPaint.setColor(Color.argb(255, 21, 53, 76));
		plotDotPaint.setStyle(Paint.Style.FILL);

		Paint plotPaint = new Paint();
		plotPaint.setColor(Color.argb(255, 21, 53, 76));
		plotPaint.setStrokeWidth(dip2px(3));
		plotPaint.setAntiAlias(true);

		DataPoint valueFrom = null;
		DataPoint valueTo = null;
		DataPoint valueAfter = null;
		for (int i = 0; i < mValues.size(); i++)
		{
			valueAfter = null;
			// This is a sliding window: valueTo is the previous entry, valueFrom the current one
			// and valueAfter the next. On the first pass valueTo is null, so no segment is drawn.
			valueTo = valueFrom;
			valueFrom = mValues.get(i);

			if (i < mValues.size() - 1)
				valueAfter = mValues.get(i + 1);

			// Check where the neighbouring values lie relative to the visible range.

			if (valueTo != null && valueTo.getX() >= xValueMin) {
				if (valueTo.getX() < xValueMax) {
				} else if (valueTo.getX() == xValueMax) {
				}
			}

			if (valueFrom != null && valueFrom.getX() >= xValueMin) {
				if (valueFrom.getX() < xValueMax) {
				} else if (valueFrom.getX() == xValueMax) {
				}
			}

			if (valueAfter != null && valueAfter.getX() >= xValueMin) {
				if (valueAfter.getX() < xValueMax) {
				} else if (valueAfter.getX() == xValueMax) {
				}
			}

			// Segments join consecutive list entries, so the line follows list order, not x order.
			float x1 = mapValueToCoordinate(mAxisX, valueFrom.getX(), 0, dip2px(INTERVAL_WIDTH_DIP));
			float y1 = mapValueToCoordinate(mAxisY, valueFrom.getY(), mAxisY.getValueLow(), intervalPixelsY);
			float dy1 = (this.getHeight() - 1) - dip2px(X_AXIS_HEIGHT_DIP) - y1;

			if (valueTo != null) {
				float x2 = mapValueToCoordinate(mAxisX, valueTo.getX(), 0, dip2px(INTERVAL_WIDTH_DIP));
				float y2 = mapValueToCoordinate(mAxisY, valueTo.getY(), mAxisY.getValueLow(), intervalPixelsY);
				float dy2 = (this.getHeight() - 1) - dip2px(X_AXIS_HEIGHT_DIP) - y2;

				c.drawLine(x2, dy2, x1, dy1, plotPaint);
			}
		}

		// Draw horizontal axis values.

		paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(sp2px(16));
		paint.setAntiAlias(true);

		x = 0;
		while (mAxisX.getInterval() > 0 && x <= mAxisX.getValueHigh()) {
			float x1 = mapValueToCoordinate(mAxisX, x, 0, dip2px(INTERVAL_WIDTH_DIP));
			// The label baseline sits 5dip above the bottom, inside the x-axis strip.
			float y1 = (this.getHeight() - 1) - dip2px(X_AXIS_MARGIN_BOTTOM_DIP);
			// The axis formatter is used when set; otherwise Double.toString is used.
			c.drawText(mAxisX.getValueFormatter() != null ? mAxisX.getValueFormatter().format(x) : Double.toString(x), x1, y1, paint);

			x += this.mAxisX.getInterval();
		}
	}

	private float mapValueToCoordinate(Axis axis, double valueTo,
			double valueFrom, float intervalPixels)
	{
		valueFrom = valueTo - (double)valueFrom;
		// The offset is rounded to a whole value before mapping, so fractional values snap to the
		// nearest whole unit. For example, 40 with low 0, interval 10 and 30px per interval maps
		// to 4 * 30 = 120px.
		valueFrom = Math.round(valueFrom);
		int intervals = (int)(valueFrom / (double)axis.getInterval());
		double mod = (valueFrom % axis.getInterval());
		return ((float)intervals * intervalPixels) + ((float)((int)mod / axis.getInterval()) * intervalPixels);
	}

	private double getVisibleValueLowX(Rect r) {
		// This is the number of interval widths scrolled past the left edge, converted to an x
		// value. For example, left 150px, interval width 75px and interval 5 give 2 * 5 = 10.
		float intervals = r.left / dip2px(INTERVAL_WIDTH_DIP);
		return (intervals * (double)this.mAxisX.getInterval());
	}

	private double getVisibleValueHighX(Rect r) {
		float intervals = (r.right / dip2px(INTERVAL_WIDTH_DIP)) + 1;
		return (intervals * (double)this.mAxisX.getInterval());
	}

	private float dip2px(float dp) {
		return CanvasUtil.dp2px(getContext(), dp);
	}

	private float sp2px(float sp) {
		return CanvasUtil.sp2px(getContext(), sp);
	}
}
