/*
 * Returns the default display's size as a Rect, shrunk by dividing its right and bottom edges, so
 * a divider of 2 turns 1080x1920 into 540x960.
 */
package com.bribero.core.display;

import android.app.Activity;
import android.graphics.Rect;

public class DisplayUtil {

	public static Rect getDefaultDisplayRect(Activity activity, int marginDivider) {
		Rect size = new Rect();
		activity.getWindowManager().getDefaultDisplay().getRectSize(size);
		size.bottom /= marginDivider;
		size.right /= marginDivider;
		return size;
	}
	
	public static Rect getDefaultDisplayRect(Activity activity) {
		return getDefaultDisplayRect(activity, 1);
	}
}
