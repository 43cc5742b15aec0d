/*
 * Reads layout settings for grids from the app's resources and display metrics.
 */
package com.Obnetec.Sebastien;

import android.content.Context;
import android.util.DisplayMetrics;

public final class DisplayUtils
{
	/**
	 * Whether grids adapt their column count to their width (the bool resource adaptive_columns).
	 */
	public static boolean hasAdaptiveColumns(Context context)
	{
		return context.getResources().getBoolean(R.bool.adaptive_columns);
	}

	/**
	 * The width that a grid's span group count is laid out for: the screen's shorter side in
	 * pixels, so that a wider view, such as in landscape, gets more columns.
	 */
	public static int getGridWidth(Context context)
	{
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// The smaller side is used, so the result is the same in portrait and landscape: 1080×1920
		// gives 1080 either way.
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}
}
