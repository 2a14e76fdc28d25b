package com.bribero.view.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.bribero.core.canvas.CanvasUtil;

/**
 * A canvas view on which a vertical axis for a line chart is drawn.
 * @see LineChart
 */
public class LineChartVerticalAxis extends View {

	/**
	 * The column width is picked by whether valueHigh is below 1000, to give room for a fourth
	 * digit.
	 */
	private final static float DEFAULT_WIDTH_3_DIGIT_DIP = 45F;
	private final static float DEFAULT_WIDTH_4_DIGIT_DIP = 60F;
	private final static float DEFAULT_INTERVAL_HEIGHT_DIP = 30F;
	/**
	 * This must match LineChart's x-axis strip height so labels line up with the chart's
	 * horizontal gridlines.
	 */
	private final static float X_AXIS_HEIGHT_DIP = 25F;
	private final static float DISPLAY_UNITS_PADDING_BOTTOM_DIP = 5F;
	private final static float Y_AXIS_PADDING_RIGHT_DIP = 5F;

	private Axis mAxisY;
	private String mDisplayUnits;

	/**
	 * Initializes a new instance of the <code>LineChartVerticalAxis</code> class.
	 * @param context The context view references.
	 */
	public LineChartVerticalAxis(Context context) {
		super(context);
		init();
	}

	/**
	 * Initializes a new instance of the <code>LineChartVerticalAxis</code> class with attributes applied to the view as inflated from an declarative view element.
	 * @param context The context view references.
	 * @param attrs The attributes applied to the view.
	 */
	public LineChartVerticalAxis(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Initializes a new instance of the <code>LineChartVerticalAxis</code> class.
	 * @param context The context view references.
	 * @param attrs The attributes applied to the view as inflated from an declarative view element.
	 * @param defStyle The optional style to apply to the view originating from either an explicit or default style resource.
	 */
	public LineChartVerticalAxis(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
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

	/**
	 * Gets the display units to display next to the y-axis value labels.
	 * @return The y-axis display units.
	 */
	public String getDisplayUnits() { return mDisplayUnits; }

	/**
	 * Sets the display units to display next to the y-axis value labels.
	 * @param units The y-axis display units.
	 */
	public void setDisplayUnits(String units) { mDisplayUnits = units; }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
	}

	private void init() {
		mAxisY = new Axis();
		mDisplayUnits = "";
	}

	private int measureWidth(int measureSpec) {
		int size = 0;
		int mode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (mode == MeasureSpec.EXACTLY) {
			size = specSize;
		} else {
			// Calculate needed dimensions.

			if (mAxisY.getValueHigh() < 1000)
				size = Math.round(dip2px(DEFAULT_WIDTH_3_DIGIT_DIP));
			else
				size = Math.round(dip2px(DEFAULT_WIDTH_4_DIGIT_DIP));

			// Use the dimension specified in the layout, if specified.

			LayoutParams layout = this.getLayoutParams();
			// A pixel width given in the layout replaces the computed width. Unlike LineChart, no
			// background minimum width is applied.
			if (layout.width != LayoutParams.WRAP_CONTENT && layout.width != LayoutParams.FILL_PARENT) {
				size = layout.width;
			}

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

		// When not EXACTLY, the height is 30dip per y interval with no x-axis strip added, unlike
		// LineChart. For example, 0 to 100 with interval 20 gives 150dip.
		if (mode == MeasureSpec.EXACTLY) {
			size = specSize;
		} else {
			// Calculate needed dimensions.

			size = Math.round(dip2px(DEFAULT_INTERVAL_HEIGHT_DIP) * (int)Math.round((mAxisY.getValueHigh() - mAxisY.getValueLow()) / mAxisY.getInterval()));

			// Use the dimension specified in the layout, if specified.

			LayoutParams layout = this.getLayoutParams();
			if (layout.height != LayoutParams.WRAP_CONTENT && layout.height != LayoutParams.FILL_PARENT) {
				size = layout.height;
			}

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

		// Draw vertical axis values.

		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setTextSize(sp2px(16));
		paint.setTextAlign(Paint.Align.RIGHT);
		paint.setAntiAlias(true);

		float x;
		float y;
		double ylabel = mAxisY.getValueLow();

		// Labels run from valueLow up to and including valueHigh. The loop only ends when the
		// interval is positive.
		while (ylabel <= mAxisY.getValueHigh()) {
			// With right alignment, x is the right edge of the text, 5dip in from the view's right
			// side.
			x = this.getWidth() - dip2px(Y_AXIS_PADDING_RIGHT_DIP);
			yPartialIntervalAdjust = mapValueToCoordinate(mAxisY, ylabel, mAxisY.getValueLow(), intervalPixelsY);
			// The baseline sits at the gridline's height, so each label is drawn just above the
			// line it names.
			y = this.getHeight() - dip2px(X_AXIS_HEIGHT_DIP) - yPartialIntervalAdjust;
			c.drawText(mAxisY.getValueFormatter() != null ? mAxisY.getValueFormatter().format(ylabel) : Double.toString(ylabel), x, y, paint);

			ylabel += mAxisY.getInterval();
		}

		// Draw vertical axis display units.

		paint.setTextSize(sp2px((float)10.5));
		x = this.getWidth() - dip2px(Y_AXIS_PADDING_RIGHT_DIP);
		y = this.getHeight() - dip2px(DISPLAY_UNITS_PADDING_BOTTOM_DIP);
		c.drawText(mDisplayUnits, x, y, paint);
	}

	/**
	 * This must stay identical to LineChart's mapping, or the labels drift from the gridlines.
	 */
	private float mapValueToCoordinate(Axis axis, double valueTo,
			double valueFrom, float intervalPixels)
	{
		valueFrom = valueTo - (double)valueFrom;
		valueFrom = Math.round(valueFrom);
		int intervals = (int)(valueFrom / (double)axis.getInterval());
		double mod = (valueFrom % axis.getInterval());
		return ((float)intervals * intervalPixels) + ((float)((int)mod / axis.getInterval()) * intervalPixels);
	}

	private float dip2px(float dp) {
		return CanvasUtil.dp2px(getContext(), dp);
	}

	private float sp2px(float sp) {
		return CanvasUtil.sp2px(getContext(), sp);
	}
}
