/*
 * Draws a left-aligned row of fixed-size rectangles and fills a count in proportion to position
 * over maxValue. The bar count comes from the measured width, so the result of onMeasure decides
 * how many bars dispatchDraw lays out. Colours go by thirds of the bar count until
 * setMultiColorThreshold supplies absolute thresholds, and isSingleColor makes all three colours
 * the same. Only setMaxValue and setPosition call invalidate.
 */
package com.bribero.view.strengthbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Implements a horizontal bar graph giving indication of strength such as heart pulse, position in trip,
 * etc.  The bar fills in a proportion based on the current position and max value.
 */
public class StrengthBar extends View {
    /**
     * Pixel size of each rectangle and of the gap after it; one bar plus its gap is the unit used
     * to count bars.
     */
    private int barWidth = 8;
    private int barHeight = 18;
    private int barSeparation = 4;

    private int maxValue = 100;
    private int position = 100;
    private boolean isSingleColor = false;
    private int singleColor = Color.MAGENTA;
    private boolean drawBackground = false;
    private int backgroundColor = Color.DKGRAY;
    /**
     * -1 means unset; while either is not positive, bars are coloured by thirds instead.
     */
    private int yellowThreshold = -1;
    private int greenThreshold = -1;

    public StrengthBar(Context ctx, AttributeSet ats, int defaultStyle) {
        super(ctx, ats, defaultStyle);
        init();
    }

    public StrengthBar(Context ctx, AttributeSet ats) {
        super(ctx, ats);
        init();
    }

    public StrengthBar(Context context) {
        super(context);
        init();
    }
    public int getMaxValue() { return maxValue; }
    public void setMaxValue(int maxValue)  { this.maxValue = maxValue; invalidate(); }

    public int getPosition()  { return position; }
    /**
     * Not clamped: a position above maxValue fills every bar, and zero or below fills none.
     */
    public void setPosition(int position)  {
        this.position = position;
        invalidate();
    }

    public boolean isSingleColor() { return isSingleColor; }
    /**
     * Like the colour, background and size setters below, this does not invalidate, so the change
     * shows on the next redraw.
     */
    public void setIsSingleColor(boolean isSingleColor) { this.isSingleColor = isSingleColor; }

    public int getSingleColor() { return singleColor; }
    public void setSingleColor(int singleColor) { this.singleColor = singleColor; }

    public boolean isDrawBackground() { return drawBackground; }
    public void setDrawBackground(Boolean enabled) { drawBackground = enabled; }

    public int getBackgroundColor() { return backgroundColor; }
    public void setBackgroundColor(int backgroundColor) { this.backgroundColor = backgroundColor; }

    /**
     * Sets thresholds for the colour of the bars.  Bars below the yellow threshold are red, bars from the
     * yellow threshold are yellow and bars from the green threshold are green.  The values should
     * be absolute in the units for the bar plot (eg bpm).
     *
     * @param yellowThreshold Position at which bars start to be yellow.  Raised to 1 if smaller.
     * @param greenThreshold Position at which bars start to be green.  Raised above the yellow threshold if not greater.
     */
    public void setMultiColorThreshold(int yellowThreshold, int greenThreshold) {
        // Example: (0, 0) becomes yellow 1 and green 2, both positive, so dispatchDraw then
        // colours by threshold rather than by thirds.
        int yellowThresholdToSet = yellowThreshold > 0 ? yellowThreshold : 1;
        int greenThresholdToSet = greenThreshold > yellowThresholdToSet ? greenThreshold : (yellowThresholdToSet + 1);
        this.yellowThreshold = yellowThresholdToSet;
        this.greenThreshold = greenThresholdToSet;
    }

    public int getBarWidth() { return barWidth; }
    public void setBarWidth(int barWidth) { this.barWidth = barWidth; }

    public int getBarHeight() { return barHeight; }
    public void setBarHeight(int barHeight) { this.barHeight = barHeight; }

    public int getBarSeparation() { return barSeparation;  }
    public void setBarSeparation(int barSeparation) { this.barSeparation = barSeparation; }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = measureWidth(widthMeasureSpec);
        int measuredHeight = measureHeight(heightMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }
    private int measureWidth(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        // Preferred width is one bar plus fifteen gaps: 68 pixels with the defaults, which
        // dispatchDraw divides into 5 bars.
        int result = barWidth + barSeparation * 15;
        // EXACTLY takes the parent's size, AT_MOST caps the preferred size by it, and any other
        // mode keeps the preferred size.
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            result = Math.min(result, specSize);
        }
        return result;
    }

    private int measureHeight(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        // Bars are drawn barHeight tall from the top, whatever height the view is granted.
        int result = barHeight;

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            result = Math.min(result, specSize);
        }
        return result;
    }

    /**
     * Draw the view - overridden from View class.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        Paint paintRed = new Paint();
        // With isSingleColor set, all three fill paints share singleColor, so the colour choice
        // below still runs but draws one colour.
        if (isSingleColor)
            paintRed.setColor(singleColor);
        else
            paintRed.setColor(Color.RED);
        paintRed.setStyle(Paint.Style.FILL);
        Paint paintYellow = new Paint();
        if (isSingleColor)
            paintYellow.setColor(singleColor);
        else
            paintYellow.setColor(Color.YELLOW);
        paintYellow.setStyle(Paint.Style.FILL);
        Paint paintGreen = new Paint();
        if (isSingleColor)
            paintGreen.setColor(singleColor);
        else
            paintGreen.setColor(Color.GREEN);
        paintGreen.setStyle(Paint.Style.FILL);
        Paint paintBackground = new Paint();
        paintBackground.setColor(backgroundColor);
        paintBackground.setStyle(Paint.Style.FILL);

        // Example: a measured width of 240 with the default 8 + 4 spacing gives 20 bars; position
        // 50 of 100 then fills round(0.5 × 20) = 10 of them.
        int numBars = getMeasuredWidth() / (barWidth + barSeparation);
        int barsFilled = Math.round( ((float) getPosition() / (float) getMaxValue()) * numBars);

        // Draw the bars one by one with the appropriate colors
        Paint paintToUse = paintRed;
        int leftTop = 0;
        int thirdOfBars = numBars / 3;

        // Value covered by each bar, used to place bars against the absolute thresholds; 100 over
        // 20 bars is 5 per bar.
        float valuePerBar = (float)getMaxValue() / (float)numBars;
        // Unfilled bars are drawn only when drawBackground is set; otherwise drawing stops after
        // the last filled bar.
        for (int barNum = 0; barNum < numBars && (barNum < barsFilled || drawBackground); barNum++) {
            if (yellowThreshold <= 0 || greenThreshold <= 0) {
                // With 20 bars thirdOfBars is 6, so bars 0–5 are red, 6–11 yellow and 12–19 green;
                // the remainder of the division goes to green.
                if (barNum >= thirdOfBars) {
                    paintToUse = barNum < thirdOfBars * 2 ? paintYellow : paintGreen;
                } else {
                    paintToUse = paintRed;
                }
            } else {
                // Each bar is coloured by the value at its left edge: with 5 per bar, yellow 60
                // and green 80, bar 12 (60) is yellow and bar 16 (80) is green.
                float barPos = barNum * valuePerBar;
                if (barPos >= greenThreshold) {
                    paintToUse = paintGreen;
                } else if (barPos >= yellowThreshold) {
                    paintToUse = paintYellow;
                } else {
                    paintToUse = paintRed;
                }
            }
            Rect rect = new Rect(leftTop, 0, leftTop + barWidth, barHeight);
            RectF rcF = new RectF(rect);
            // A colour is picked for every drawn bar, but only filled bars use it; the rest get
            // paintBackground.
            canvas.drawRect(rcF, barNum < barsFilled ? paintToUse : paintBackground);
            leftTop += (barWidth + barSeparation);
        }
    }

    /**
     * Initialise on startup
     */
    private void init() {

    }


}
