package com.GaltaRen;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * A plain stand-in for the ad and analytics session that the screens report to, which is not
 * rebuilt here: its calls do nothing, and no ad view is added.
 */
public class ActivityTracker
{
	public static void onActivityStarted(Activity activity)
	{
	}

	public static void onActivityResumed(Activity activity)
	{
	}

	public static void onActivityPaused(Activity activity)
	{
	}

	public static void onActivityBackPressed(Activity activity)
	{
	}

	public static void onActivityDestroyed(Activity activity)
	{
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
