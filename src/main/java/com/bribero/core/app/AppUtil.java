package com.bribero.core.app;

import android.content.Context;
import android.os.Build;
import android.widget.Toast;

public class AppUtil {

	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Shows a short toast. Call on the UI thread.
	 */
	public static void toast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
