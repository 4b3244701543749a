package com.GaltaRen;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Keeps the screen that is on top. The ad and analytics session that the screens report to
 * is not rebuilt: its calls do nothing, and no ad view is added.
 */
public class ActivityTracker
{
	private static Activity topActivity;

	public static void onActivityStarted(Activity activity)
	{
		topActivity = activity;
	}

	public static void onActivityResumed(Activity activity)
	{
		topActivity = activity;
	}

	public static void onActivityPaused(Activity activity)
	{
	}

	public static void onActivityBackPressed(Activity activity)
	{
	}

	public static void onActivityDestroyed(Activity activity)
	{
		if (topActivity == activity) topActivity = null;
	}

	public static void onRestart()
	{
	}

	public static void pauseSession()
	{
	}

	public static void stopSession()
	{
	}

	/**
	 * Only AdPosition.NONE exists, so the layout is left as it is.
	 */
	public static void setupAdLayout(Activity activity, LinearLayout layout, AdPosition position)
	{
	}
}
