/*
 * Works out a power-of-two downsampling factor from an image's encoded size and a target
 * rectangle, then decodes a file or resource with that factor. Both decoders first read only the
 * bounds. They pass those bounds to calculateBitmapInSampleSize with the margin step always
 * enabled, then decode for real.
 */
package com.bribero.core.bitmap;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

public class BitmapUtil {

	public static long MAX_PIXELS_NO_LIMIT = Long.MAX_VALUE;
	public static long MAX_PIXELS_640x480 = 640*480;
	public static long MAX_PIXELS_800x1200 = 800*1200;
	public static long MAX_PIXELS_1024x768 = 1024*768;
	public static long MAX_PIXELS_1980x1020 = 1980*1020;
	
	/**
	 * Doubles the factor while both halved dimensions still exceed the request. Unless a margin is
	 * guaranteed and the factor already grew, it then repeats the doubling against the request
	 * scaled by marginPercentage. Example: 4000x3000 against 1000x800 gives 2; with a margin of
	 * 0.5 the target becomes 500x400 and the result is 4.
	 */
	public static int calculateBitmapInSampleSize(
		BitmapFactory.Options options,
		int requestedWidth,
		int requestedHeight,
		float marginPercentage,
		boolean guaranteeMargin
	) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		
		while ((height/(inSampleSize*2)) > requestedHeight
			&& (width/(inSampleSize*2)) > requestedWidth)
		{
			inSampleSize *= 2;
		}
		
		if (guaranteeMargin && inSampleSize == 1 || !guaranteeMargin) {
			requestedHeight = (int)((float)requestedHeight*marginPercentage);
			requestedWidth = (int)((float)requestedWidth*marginPercentage);
			
			while ((height/(inSampleSize*2)) > requestedHeight
				&& (width/(inSampleSize*2)) > requestedWidth)
			{
				inSampleSize *= 2;
			}
		}
		
		return inSampleSize;
	}
	
	public static Bitmap getScaledBitmapFromFile(
		String uri,
		Rect screenSize,
		float marginPercentage,
		boolean guaranteeMargin
	) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		
		if (screenSize != null) {
			// The bounds-only pass fills outWidth and outHeight without allocating pixels, so it
			// must be switched off again before the real decode.
			options.inJustDecodeBounds = true;
			
			BitmapFactory.decodeFile(uri, options);
			
			options.inSampleSize = calculateBitmapInSampleSize(
				options,
				screenSize.width(),
				screenSize.height(),
				marginPercentage,
				false
			);
			
			options.inJustDecodeBounds = false;
			
			// A guaranteed margin forces at least halving, even when the image already fits the
			// screen.
			if (guaranteeMargin && options.inSampleSize < 2) {
				options.inSampleSize = 2;
			}
		}
		
		return BitmapFactory.decodeFile(uri, options);
	}
	
	public static Bitmap getScaledBitmapFromResource(
		Resources resources,
		int resourceId,
		Rect screenSize,
		float marginPercentage,
		boolean guaranteeMargin
	) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		
		// A null screenSize skips sampling and decodes at full size.
		if (screenSize != null) {
			options.inJustDecodeBounds = true;
			
			BitmapFactory.decodeResource(resources, resourceId, options);
			
			options.inSampleSize = calculateBitmapInSampleSize(
				options,
				screenSize.width(),
				screenSize.height(),
				marginPercentage,
				false
			);
			
			options.inJustDecodeBounds = false;
			
			if (guaranteeMargin && options.inSampleSize < 2) {
				options.inSampleSize = 2;
			}
		}
		
		return BitmapFactory.decodeResource(resources, resourceId, options);
	}
}
