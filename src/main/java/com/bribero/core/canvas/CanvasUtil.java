/*
 * Converts dp and sp units to pixels from the display metrics, so 10dp at density 2.0 is 20px.
 */
package com.bribero.core.canvas;

import android.content.Context;

public class CanvasUtil {

	public static float dp2px(Context context, float dp) {
		return dp * context.getResources().getDisplayMetrics().density;  
	}
	
	public static float sp2px(Context context, float sp) {
		return sp * context.getResources().getDisplayMetrics().scaledDensity;
	}
}
